package com.cyrarex.musecarplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Stop photos: one JPEG per stop address in the app's files, uploaded to the server off the UI
 * thread. Paths waiting for an upload are kept with their address, so a failed upload is tried
 * again when the app comes back online; paths the server took are recorded as uploaded.
 */
public final class PhotoManager {
    private static final String TAG = "MusePhoto";
    private static final String DIR = "stop-photos";
    private static final String PENDING = "muse_photo_pending";   // path -> address
    private static final String UPLOADED = "muse_photo_uploaded"; // path -> true

    private PhotoManager() {}

    /** Path of the photo kept for this address, or null when there is none. */
    public static String photoFor(Context ctx, String address) {
        if (address == null || address.trim().isEmpty()) return null;
        File f = fileFor(ctx, address);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    /** True when the server took the photo at this path. */
    public static boolean isUploaded(Context ctx, String path) {
        return prefs(ctx, UPLOADED).getBoolean(path, false);
    }

    /** Keeps the camera's picture as this address's photo and uploads it. */
    public static void save(Context ctx, String address, Bitmap picture) {
        try {
            File f = fileFor(ctx, address);
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            String path = f.getAbsolutePath();
            prefs(ctx, UPLOADED).edit().remove(path).commit();
            prefs(ctx, PENDING).edit().putString(path, address).commit();
            Log.i(TAG, "photo kept: " + path);
        } catch (Exception e) {
            Log.w(TAG, "photo save failed", e);
        }
        retryPending(ctx);
    }

    /** Uploads every photo the server hasn't taken yet, on a background thread. */
    public static void retryPending(final Context ctx) {
        new Thread(new Runnable() {
            @Override public void run() { uploadPending(ctx); }
        }, "muse-photo-upload").start();
    }

    /** One uploader at a time, so a photo is sent once even when retries overlap. */
    private static synchronized void uploadPending(Context ctx) {
        for (Map.Entry<String, ?> e : prefs(ctx, PENDING).getAll().entrySet()) {
            if (upload(e.getKey(), String.valueOf(e.getValue()))) {
                prefs(ctx, UPLOADED).edit().putBoolean(e.getKey(), true).commit();
                prefs(ctx, PENDING).edit().remove(e.getKey()).commit();
            }
        }
    }

    private static boolean upload(String path, String address) {
        HttpURLConnection conn = null;
        try {
            byte[] body = SyncManager.readAll(new FileInputStream(path));
            conn = (HttpURLConnection) new URL(EventManager.serverUrl(
                    "/photos?address=" + URLEncoder.encode(address, "UTF-8"))).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "image/jpeg");
            conn.setRequestProperty("User-Agent", "MuseCarPlay/1.7");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code / 100 == 2) {
                Log.i(TAG, "photo uploaded: " + path);
                return true;
            }
            Log.w(TAG, "photo upload HTTP " + code);
        } catch (Exception e) {
            Log.w(TAG, "photo upload failed: " + e);
            if (conn != null) conn.disconnect();
        }
        return false;
    }

    private static File fileFor(Context ctx, String address) {
        String a = address.trim();
        String name = a.replaceAll("[^A-Za-z0-9]+", "_");
        if (name.length() > 60) name = name.substring(0, 60);
        return new File(new File(ctx.getFilesDir(), DIR),
                name + "-" + Integer.toHexString(a.hashCode()) + ".jpg");
    }

    private static SharedPreferences prefs(Context ctx, String name) {
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
