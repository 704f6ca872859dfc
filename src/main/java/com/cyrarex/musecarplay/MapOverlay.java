package com.cyrarex.musecarplay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Native tile map overlay (OpenStreetMap tiles via osmdroid).
 *
 * An osmdroid MapView is added to the WebView's parent FrameLayout and positioned over the
 * page's #mapFullCanvas / #mapSplitCanvas element for the active mode. osmdroid caches tiles;
 * a bundled pack (assets/osmdroid/metro.zip) is copied into the tile cache when present.
 *
 * Stops: reads the cached sync feed (SyncManager.readCache), geocodes each route stop's
 * "address"/"addr" with android.location.Geocoder and draws a polyline + numbered markers.
 * Without a geocodable route the overlay stays a plain map.
 *
 * Location: if ACCESS_FINE_LOCATION is granted, a "my location" dot is shown and used by
 * recenterGps().
 */
public class MapOverlay {
    /**
     * Default map center at zoom 12, used at setup, when no stop geocodes, and as the last
     * recenter fallback.
     */
    private static final GeoPoint ST_PAUL = new GeoPoint(44.9537, -93.0900); // default center
    private final Activity activity;
    private final WebView webView;
    private MapView map;
    private MyLocationNewOverlay locOverlay;
    private String mode = "";          // "full" | "split" | ""
    private volatile String state = "hidden";   // reported by getState()
    private volatile String lastSyncSeen = ""; // cache content last used for the route
    private volatile List<GeoPoint> routePts = new ArrayList<GeoPoint>();
    /**
     * Always -1 when there is no route, and also when every drawn stop is marked done.
     */
    private volatile int routeNextIndex = -1;  // index of first NOT-done stop (or -1)

    public MapOverlay(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** Status as a JSON string. Reads fields only, no I/O. */
    public String getState() {
        try {
            JSONObject o = new JSONObject();
            o.put("state", state);
            o.put("mode", mode);
            o.put("visible", map != null && map.getVisibility() == View.VISIBLE);
            o.put("stops", routePts.size());
            o.put("nextIndex", routeNextIndex);
            // Distance to the next route stop (if we have both a fix and a route). -1 = unknown.
            double nextDist = -1;
            try {
                // The route list and index are separate volatile fields replaced one after the
                // other from the UI thread, so the index is bounds-checked against the list
                // actually read.
                if (locOverlay != null && routeNextIndex >= 0 && routeNextIndex < routePts.size()) {
                    GeoPoint me = locOverlay.getMyLocation();
                    if (me != null) {
                        nextDist = me.distanceToAsDouble(routePts.get(routeNextIndex));
                    }
                }
            } catch (Exception ignored) {}
            o.put("nextDistM", nextDist);
            return o.toString();
        } catch (Exception e) {
            // Fallback when building the JSON fails, so callers still get a parseable object.
            return "{\"state\":\"" + state + "\"}";
        }
    }

    /**
     * Show the tile map, positioned over the active canvas, fed by the cached route. Safe to
     * call again — it re-positions the map and rebuilds the route.
     */
    public void show(String modeArg) {
        // Any value other than "split", including null, selects the full-screen canvas.
        mode = "split".equals(modeArg) ? "split" : "full";
        ensureMap();
        if (map == null) {
            state = "unavailable";
            return;
        }
        state = "loading";
        map.setVisibility(View.VISIBLE);
        positionOverPane();
        // Positioning needs the canvas rect, which JS only exposes after layout — retry shortly.
        map.postDelayed(new Runnable() { @Override public void run() { positionOverPane(); } }, 450);
        refreshRouteIfChanged();
    }

    public void hide() {
        if (map != null) map.setVisibility(View.GONE);
        // "unavailable" stays in place so getState keeps reporting a failed setup after hide().
        if (!"unavailable".equals(state)) state = "hidden";
    }

    /** Forwards the activity lifecycle to the map. */
    public void onPause() { if (map != null) map.onPause(); }
    public void onResume() { if (map != null) map.onResume(); }

    public void onDetach() {
        if (map != null) { map.onDetach(); }
    }

    // ── wiring ────────────────────────────────────────────────────────────────

    private void ensureMap() {
        if (map != null) return;
        try {
            Context app = activity.getApplicationContext();
            // osmdroid configuration is loaded and its paths are set before the MapView is
            // constructed, because the view reads them when it is created.
            Configuration.getInstance().load(app,
                PreferenceManager.getDefaultSharedPreferences(app));
            // Identify to the tile servers by package name.
            Configuration.getInstance().setUserAgentValue(activity.getPackageName());

            File base = new File(app.getFilesDir(), "osmdroid");
            //noinspection ResultOfMethodCallIgnored
            base.mkdirs();
            Configuration.getInstance().setOsmdroidBasePath(base);
            Configuration.getInstance().setOsmdroidTileCache(new File(base, "tiles"));
            // Copy the bundled offline pack (if present) into the tile cache.
            copyBundledPackIfPresent(app);

            map = new MapView(activity);
            map.setTileSource(TileSourceFactory.MAPNIK);
            map.setMultiTouchControls(true);
            map.setBuiltInZoomControls(false);
            map.getController().setZoom(12.0);
            map.getController().setCenter(ST_PAUL);
            map.setVisibility(View.GONE);
            map.setBackgroundColor(Color.BLACK);

            // Composite the MapView above the WebView inside the activity's host FrameLayout.
            FrameLayout parent = (FrameLayout) webView.getParent();
            // Starts at 0x0; positionOverPane gives it the canvas size once JS reports it.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
            parent.addView(map, lp);

            // Optional live GPS ("my location" dot). Only if permission already granted.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(app), map);
                locOverlay.enableMyLocation();
                map.getOverlays().add(locOverlay);
            }
        } catch (Exception ex) {
            // Treat any setup failure as "no map".
            map = null;
            state = "unavailable";
        }
    }

    private void copyBundledPackIfPresent(Context app) {
        // If the APK carries a pack, copy it into the tiles dir. If it's absent, nothing
        // happens and tiles are loaded on demand.
        File tiles = new File(new File(app.getFilesDir(), "osmdroid"), "tiles");
        File packIn = new File(tiles, "metro.zip");
        // The pack is copied only once. An existing file is never overwritten.
        if (packIn.exists()) return;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = app.getAssets().open("osmdroid/metro.zip");
            //noinspection ResultOfMethodCallIgnored
            tiles.mkdirs();
            out = new FileOutputStream(packIn);
            // 64 << 10 = 65536-byte copy buffer.
            byte[] buf = new byte[64 << 10]; int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            out.close(); in.close();
        } catch (Exception e) {
            // absent pack is fine — map still loads tiles on demand when online. A copy that
            // failed partway is removed, so the next start copies the pack again.
            try { if (out != null) out.close(); } catch (Exception ignored) { }
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            //noinspection ResultOfMethodCallIgnored
            packIn.delete();
        }
    }

    /** Move/size the MapView to sit exactly over the JS canvas rect for the active mode. */
    private void positionOverPane() {
        if (map == null || webView == null) return;
        String id = "split".equals(mode) ? "mapSplitCanvas" : "mapFullCanvas";
        // Ask JS for the canvas bounding rect as fractions of the window size.
        String js = "(function(){var e=document.getElementById('" + id + "');if(!e) return '';"
            + "var r=e.getBoundingClientRect();if(r.width<10||r.height<10) return '';"
            + "return JSON.stringify({l:r.left/window.innerWidth,t:r.top/window.innerHeight,"
            + "w:r.width/window.innerWidth,h:r.height/window.innerHeight});})()";
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override public void onReceiveValue(String raw) {
                // An empty JS string arrives as two quote characters and is dropped by the length
                // check.
                if (raw == null || raw.length() < 4 || map == null) return;
                // evaluateJavascript returns the JS string JSON-quoted; unwrap.
                try {
                    // Wrapping the quoted result as a JSON value lets the parser undo the string
                    // escaping. The inner text is then parsed as the rect object.
                    JSONObject wrap = new JSONObject("{\"v\":" + raw + "}");
                    String json = wrap.getString("v");
                    JSONObject r = new JSONObject(json);
                    // The fractions are of the window size and are scaled by the WebView's size,
                    // e.g. w 0.5 × 1080 px = 540 px wide.
                    int W = webView.getWidth(), H = webView.getHeight();
                    if (W <= 0 || H <= 0) return;
                    FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) map.getLayoutParams();
                    lp.width = (int) (r.getDouble("w") * W);
                    lp.height = (int) (r.getDouble("h") * H);
                    lp.leftMargin = (int) (r.getDouble("l") * W);
                    lp.topMargin = (int) (r.getDouble("t") * H);
                    map.setLayoutParams(lp);
                    // Raised again after each resize so the WebView never covers the map.
                    map.bringToFront();
                } catch (Exception ignored) { /* pane not laid out yet — next retry will catch it */ }
            }
        });
    }

    // ── route + stops ─────────────────────────────────────────────────────────

    /** Geocode (if we have Geocoder+network) the cached route's stops and draw polyline+markers. */
    private void refreshRouteIfChanged() {
        final String cache = SyncManager.readCache(activity);
        // If the cache hasn't changed since last draw, keep what's on screen.
        if (cache != null && cache.equals(lastSyncSeen) && !"loading".equals(state)) return;
        // A null cache is stored as "", which buildRoute later reports as "no-feed".
        lastSyncSeen = cache == null ? "" : cache;

        // Geocoder lookups block on I/O, so the route is built off the UI thread. Results are
        // applied through runOnUiThread.
        new Thread(new Runnable() {
            @Override public void run() { buildRoute(cache); }
        }, "muse-map-route").start();
    }

    private void buildRoute(String cache) {
        final List<GeoPoint> pts = new ArrayList<GeoPoint>();
        final List<String> labels = new ArrayList<String>();
        final List<Boolean> done = new ArrayList<Boolean>();
        boolean anyFail = false;
        try {
            // A missing feed or an absent Geocoder leaves the point list empty, which gives the
            // plain-map branch below.
            if (cache == null || cache.isEmpty() || !Geocoder.isPresent()) {
                anyFail = true;
            } else {
                JSONObject route = new JSONObject(cache);
                JSONArray stops = route.optJSONArray("route");
                if (stops != null) {
                    Geocoder gc = new Geocoder(activity, Locale.US);
                    for (int i = 0; i < stops.length(); i++) {
                        JSONObject s = stops.getJSONObject(i);
                        String addr = s.optString("address", "");
                        if (addr.isEmpty()) addr = s.optString("addr", "");
                        String name = s.optString("name", "");
                        // A stop without an address is skipped without counting as a failure. Its
                        // number is still used up, because labels use the feed index i + 1.
                        if (addr.isEmpty()) continue;
                        try {
                            List<Address> res = gc.getFromLocationName(addr, 1);
                            if (res == null || res.isEmpty()) { anyFail = true; continue; }
                            Address a = res.get(0);
                            pts.add(new GeoPoint(a.getLatitude(), a.getLongitude()));
                            labels.add((i + 1) + ". " + (name.isEmpty() ? addr : name));
                            // pts, labels and done grow together, so index k refers to the same
                            // stop in all three.
                            done.add(s.optBoolean("done", false));
                        } catch (Exception geocode) {
                            anyFail = true; // offline or unknown address
                        }
                    }
                }
            }
        } catch (Exception parse) {
            anyFail = true;
        }

        final boolean failed = anyFail;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // If map setup failed, the results are dropped.
                if (map == null) return;
                // Replace previous pins AND path, but keep the my-location overlay.
                List<Overlay> ovs = new ArrayList<Overlay>();
                for (Overlay o : map.getOverlays()) {
                    if (o instanceof MyLocationNewOverlay) ovs.add(o);
                }
                map.getOverlays().clear();
                for (Overlay o : ovs) map.getOverlays().add(o);

                if (!pts.isEmpty()) {
                    // A fresh list is published through the volatile field, so readers on other
                    // threads never see one being filled.
                    routePts = new ArrayList<GeoPoint>(pts);
                    int nextIdx = -1;
                    for (int i = 0; i < done.size(); i++) {
                        if (!done.get(i)) { nextIdx = i; break; }
                    }
                    routeNextIndex = nextIdx;
                    Polyline line = new Polyline();
                    line.setPoints(pts);
                    // ARGB value, fully opaque.
                    line.setColor(0xFFFF2A4B);
                    line.setWidth(6f);
                    map.getOverlays().add(line);
                    for (int i = 0; i < pts.size(); i++) {
                        Marker m = new Marker(map);
                        m.setPosition(pts.get(i));
                        m.setTitle(labels.get(i));
                        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        map.getOverlays().add(m);
                    }
                    state = failed ? "partial-geocode" : "route";
                    final BoundingBox box = BoundingBox.fromGeoPointsSafe(pts);
                    // Posted because fitting the bounds needs the view's laid-out size. The box is
                    // padded by 80 px. If the map has no size yet (fitting a 0x0 view never
                    // returns) or fitting fails, the map centers on the first stop.
                    map.post(new Runnable() {
                        @Override public void run() {
                            try {
                                if (map.getWidth() == 0 || map.getHeight() == 0) throw new IllegalStateException();
                                map.zoomToBoundingBox(box, false, 80);
                            }
                            catch (Exception e) { map.getController().setCenter(pts.get(0)); }
                        }
                    });
                } else {
                    // No geocodable route: plain map at the default center.
                    routePts = new ArrayList<GeoPoint>();
                    routeNextIndex = -1;
                    map.getController().setZoom(12.0);
                    map.getController().setCenter(ST_PAUL);
                    // "no-geocoder" also covers a feed with no route array, or where every lookup
                    // failed or had no address.
                    state = (lastSyncSeen == null || lastSyncSeen.isEmpty())
                        ? "no-feed" : "no-geocoder";
                }
                map.invalidate();
            }
        });
    }

    /** Recenter on live GPS (or the route). Returns a short status token. */
    public String recenterGps() {
        if (map == null) return "unavailable";
        try {
            if (locOverlay != null) {
                GeoPoint me = locOverlay.getMyLocation();
                if (me != null) {
                    map.getController().setZoom(15.0);
                    map.getController().animateTo(me);
                    return "gps";
                }
            }
            // Fallback: center on the next route stop, else the default center.
            if (!routePts.isEmpty()) {
                // When all stops are done (index -1), the first stop is used.
                int idx = routeNextIndex >= 0 ? routeNextIndex : 0;
                map.getController().animateTo(routePts.get(idx));
                return "route";
            }
            map.getController().animateTo(ST_PAUL);
            // The default center is also reported as "route".
            return "route";
        } catch (Exception e) {
            return "unavailable";
        }
    }
}
