package com.cyrarex.musecarplay;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Trip-event queue. Events are appended to a small JSONL file in the app's
 * private dir on the caller's thread and POSTed from a background thread.
 *
 * Anything not acknowledged stays in the queue and is retried (oldest-first,
 * stopping at the first failure) on every later flush.
 */
public final class EventManager {
    private static final String TAG = "MuseEvents";

    public static final String EVENTS_URL =
            "https://203.0.113.10:22027/YOUR_EVENTS_TOKEN/events";

    /**
     * The server's base address: the muse.server system property, else EVENTS_URL's folder.
     * Every server call of the app is made beside it.
     */
    public static String serverUrl(String path) {
        return System.getProperty("muse.server",
                EVENTS_URL.substring(0, EVENTS_URL.lastIndexOf('/'))) + path;
    }

    public static final String QUEUE_FILE = "pending-events.jsonl";

    private static final Object LOCK = new Object();
    private static volatile boolean flushing = false;

    private EventManager() {}

    public static void enqueue(Context ctx, JSONObject event) {
        try {
            if (!event.has("eventId")) {
                event.put("eventId", UUID.randomUUID().toString());
            }
            if (!event.has("ts")) {
                event.put("ts", System.currentTimeMillis());
            }
            // ── GPS annotation: stamp the current fix at the moment the
            //    event is queued; stop-done also carries the photo from
            //    PhotoManager. ──
            try {
                Location loc = GpsTracker.currentFix();
                if (loc != null && !event.has("gpsLat")) {
                    event.put("gpsLat", loc.getLatitude());
                    event.put("gpsLng", loc.getLongitude());
                    if (loc.hasAccuracy()) {
                        event.put("gpsAccuracyM", loc.getAccuracy());
                    }
                }
                if ("stop-done".equals(event.optString("type", ""))
                        && !event.has("photo")) {
                    String photo = PhotoManager.photoFor(
                            ctx, event.optString("address", ""));
                    if (photo != null) {
                        event.put("photo", photo);
                    }
                }
            } catch (Exception annotateErr) {
                // Annotation is best-effort — never let it block the queued line.
            }
            synchronized (LOCK) {
                File queue = new File(ctx.getFilesDir(), QUEUE_FILE);
                FileOutputStream out = new FileOutputStream(queue, true);
                out.write((event.toString() + "\n").getBytes("UTF-8"));
                out.close();
            }
            Log.i(TAG, "event queued: " + event.optString("type", "?"));
        } catch (Exception e) {
            Log.w(TAG, "event enqueue failed", e);
        }
        flush(ctx);
    }

    /** Background flush: POST queued events oldest-first, remove on 202. */
    public static void flush(final Context ctx) {
        synchronized (LOCK) {
            if (flushing) return;
            flushing = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> queued;
                    synchronized (LOCK) {
                        queued = readLines(ctx);
                    }
                    if (queued.isEmpty()) return;
                    List<String> remaining = new ArrayList<String>();
                    boolean stopped = false;
                    for (String line : queued) {
                        if (stopped) {
                            remaining.add(line);
                            continue;
                        }
                        if (postOne(line)) {
                            Log.i(TAG, "event delivered");
                        } else {
                            remaining.add(line);
                            stopped = true;
                        }
                    }
                    synchronized (LOCK) {
                        // keep events appended while this flush was posting
                        List<String> current = readLines(ctx);
                        for (int i = queued.size(); i < current.size(); i++) {
                            remaining.add(current.get(i));
                        }
                        writeLines(ctx, remaining);
                    }
                } finally {
                    flushing = false;
                }
            }
        }, "muse-events").start();
    }

    private static boolean postOne(String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)
                    new URL(serverUrl("/events")).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "MuseCarPlay/1.7");
            byte[] body = json.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code == 202) return true;
            Log.w(TAG, "event POST HTTP " + code);
            return false;
        } catch (Exception e) {
            Log.w(TAG, "event POST failed", e);
            if (conn != null) conn.disconnect();
            return false;
        }
    }

    private static List<String> readLines(Context ctx) {
        List<String> lines = new ArrayList<String>();
        File queue = new File(ctx.getFilesDir(), QUEUE_FILE);
        if (!queue.exists()) return lines;
        try {
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(queue), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
            r.close();
        } catch (Exception e) {
            Log.w(TAG, "queue read failed", e);
        }
        return lines;
    }

    private static void writeLines(Context ctx, List<String> lines) {
        File queue = new File(ctx.getFilesDir(), QUEUE_FILE);
        try {
            FileOutputStream out = new FileOutputStream(queue, false);
            for (String line : lines) {
                out.write((line + "\n").getBytes("UTF-8"));
            }
            out.close();
        } catch (Exception e) {
            Log.w(TAG, "queue rewrite failed", e);
        }
    }
}
