/*
 * Shared helpers for the Robolectric tests: starting MainActivity, reaching its WebView and
 * MuseBridge, driving the main looper, granting permissions, using the app's files and faking
 * network changes. Server is a JDK HttpServer on a free loopback port. Its constructor points the
 * muse.server system property at it, and stop() closes it and resets that property. Tests check
 * async work by polling with await, which idles the main looper between checks while background
 * threads keep running.
 */
package com.cyrarex.musecarplay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The app as Robolectric starts it, and an HTTP server on 127.0.0.1 set as the app's server. */
final class TestApp {
    private TestApp() {}

    /**
     * setupActivity takes the activity through create, start and resume before returning.
     */
    static MainActivity start() { return Robolectric.setupActivity(MainActivity.class); }

    static WebView web(MainActivity a) {
        FrameLayout content = a.findViewById(android.R.id.content);
        // Assumes the content frame holds a FrameLayout whose first child is the WebView; a layout
        // change breaks these casts.
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    static MuseBridge bridge(MainActivity a) {
        // Returns the object registered as the MuseBridge JavaScript interface, so tests call the
        // same methods the page does.
        return (MuseBridge) shadowOf(web(a)).getJavascriptInterface("MuseBridge");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds (background threads run meanwhile). */
    static void await(BooleanSupplier condition) {
        // At most 500 rounds with a 20 ms sleep, about ten seconds, before failing; an interrupt
        // also ends the wait and fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        fail("condition not reached");
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    static void writeCache(String json) throws Exception {
        SyncManager.writeFile(RuntimeEnvironment.getApplication(), SyncManager.CACHE_FILE, json.getBytes("UTF-8"));
    }

    /** Lines of the event queue file. */
    static List<String> queue() {
        File f = file(EventManager.QUEUE_FILE);
        List<String> lines = new ArrayList<>();
        try {
            // A missing file gives an empty list, and blank lines are skipped so a trailing
            // newline doesn't count as an event.
            if (f.exists()) for (String l : Files.readAllLines(f.toPath())) if (!l.isEmpty()) lines.add(l);
        } catch (java.io.IOException e) {
            // Wrapped as unchecked so queue() can be called inside await's BooleanSupplier
            // lambdas.
            throw new java.io.UncheckedIOException(e);
        }
        return lines;
    }

    /** The default network gains or loses Wi-Fi with internet; the watchdog's callbacks hear it. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network net = cm.getActiveNetwork();
        // When offline, the capabilities stay empty: no internet capability and no transport.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(net, caps);
        // The registered callbacks are invoked directly on the test thread rather than waiting for
        // a system event.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (online) cb.onAvailable(net); else cb.onLost(net);
        }
    }

    static final String ROUTE = "{\"route\":[{\"name\":\"Depot\",\"address\":\"1 Depot Rd\",\"done\":true},"
        + "{\"name\":\"Zoo\",\"address\":\"2 Zoo Dr\"},{\"name\":\"Park\",\"addr\":\"3 Park Ave\"}]}";

    /** Answers GETs from `files` by path (after the base), other requests with `status`. */
    static final class Server {
        /**
         * Keyed by the path after the /m base, such as "/state".
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /** Each request as "METHOD path?query", with its body. */
        final List<Map.Entry<String, byte[]>> requests = new CopyOnWriteArrayList<>();
        /**
         * Response code for every non-GET request; volatile because the server thread reads it
         * while the test changes it.
         */
        volatile int status = 202;
        final HttpServer http;

        /**
         * Only one server is running at a time; a new one first stops the previous one.
         */
        private static Server running;

        /** Stops the test's server; the app's setting points at a closed port again. */
        static void stop() {
            if (running != null) running.http.stop(0);
            running = null;
            // No test server listens on port 9, so the app's requests fail until a new Server
            // starts.
            System.setProperty("muse.server", "http://127.0.0.1:9/muse");
        }

        Server() throws Exception {
            stop();
            running = this;
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                // substring(2) strips the two-character /m base set below, so "/m/state" becomes
                // "/state".
                String path = ex.getRequestURI().getPath().substring(2);
                String key = ex.getRequestMethod() + " " + path
                    + (ex.getRequestURI().getQuery() == null ? "" : "?" + ex.getRequestURI().getQuery());
                requests.add(new AbstractMap.SimpleEntry<>(key, ex.getRequestBody().readAllBytes()));
                byte[] body = files.get(path);
                // GETs are served from files, with 404 when the path is absent; every other method
                // gets status and no body.
                int code = ex.getRequestMethod().equals("GET") ? (body == null ? 404 : 200) : status;
                // A length of -1 sends the headers with no body.
                ex.sendResponseHeaders(code, body == null || code != 200 ? -1 : body.length);
                if (body != null && code == 200) ex.getResponseBody().write(body);
                ex.close();
            });
            http.start();
            System.setProperty("muse.server", "http://127.0.0.1:" + http.getAddress().getPort() + "/m");
        }

        /** Bodies of the event POSTs, oldest first. */
        List<String> events() {
            // Built fresh on each call, so callers get a snapshot; bodies are decoded with the
            // platform charset.
            List<String> out = new CopyOnWriteArrayList<>();
            for (Map.Entry<String, byte[]> r : requests) {
                if (r.getKey().equals("POST /events")) out.add(new String(r.getValue()));
            }
            return out;
        }
    }
}
