package com.cyrarex.musecarplay;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Locale;

/**
 * Bridge exposed to the page as a JavaScript interface.
 * Methods are called from a JS thread. Anything touching Android UI runs on
 * the UI thread via the Activity.
 */
public class MuseBridge {
    private static final String TAG = "MuseBridge";
    private final Activity activity;

    public MuseBridge(Activity activity) { this.activity = activity; }

    /** Dial a number with the native dialer. */
    @JavascriptInterface
    public void dial(final String number) {
        if (number == null || number.trim().isEmpty()) { toast("No number to dial"); return; }
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.trim())));
                activity.startActivity(i);
            } catch (Exception e) {
                Log.w(TAG, "dial failed", e);
                Toast.makeText(activity, "No dialer available on this unit", Toast.LENGTH_SHORT).show();
            }
        }});
    }

    /** Launch turn-by-turn navigation to an address (Google Maps / navigation intent). */
    @JavascriptInterface
    public void navigate(final String address) {
        if (address == null || address.trim().isEmpty()) { toast("No destination"); return; }
        activity.runOnUiThread(new Runnable() { public void run() {
            String enc = Uri.encode(address.trim());
            // Prefer the google.navigation intent; fall back to a maps view.
            Intent[] candidates = new Intent[] {
                new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + enc)),
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + enc)),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + enc))
            };
            for (Intent i : candidates) {
                try { activity.startActivity(i); return; } catch (Exception ignored) {}
            }
            Toast.makeText(activity, "No maps app available on this unit", Toast.LENGTH_SHORT).show();
        }});
    }

    /** True when this head unit has internet. */
    @JavascriptInterface
    public boolean isOnline() { return NetState.online; }

    /** True when a Bluetooth device is connected. */
    @JavascriptInterface
    public boolean isBluetoothConnected() { return NetState.bluetoothConnected; }

    /** Last successful Muse state, cached on the device. */
    @JavascriptInterface
    public String getSyncData() {
        return SyncManager.readCache(activity);
    }

    /** Short toast for confirmations. */
    @JavascriptInterface
    public void toast(final String msg) {
        activity.runOnUiThread(new Runnable() { public void run() {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }});
    }

    /** Console log from JS for debugging over adb. */
    @JavascriptInterface
    public void log(String msg) {
        Log.i("MusePage", String.valueOf(msg));
    }

    // ---- War drive ----------------------------------------------------------

    /** Request a war drive start (runs on the UI thread). */
    @JavascriptInterface
    public void warDriveStart() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).requestWarDriveStart();
        }});
    }

    /** Stop the war drive. */
    @JavascriptInterface
    public void warDriveStop() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).stopWarDrive();
        }});
    }

    /** Live status for the web UI (safe to call while not running). */
    @JavascriptInterface
    public String warDriveStatus() {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("running", WarDriveService.running);
            o.put("rowsLogged", WarDriveService.rowsLogged);
            o.put("scansCompleted", WarDriveService.scansCompleted);
            o.put("lastNetworkCount", WarDriveService.lastNetworkCount);
            o.put("sessionNewNetworks", WarDriveService.sessionNewCount);
            o.put("sessionFile", WarDriveService.sessionFileName);
            o.put("lastLat", WarDriveService.lastLat);
            o.put("lastLon", WarDriveService.lastLon);
            o.put("lastLocationSource", WarDriveService.lastSource);
            return o.toString();
        } catch (Exception e) {
            return "{\"running\":" + WarDriveService.running + "}";
        }
    }

    // ---- DSP engine -----------------------------------------------------------

    /** Set one EQ band gain in dB. */
    @JavascriptInterface
    public void dspSetBand(int band, double gainDb) {
        DspEngine.get().setBand(band, (float) gainDb);
    }

    /** Set a channel filter: which filter, cutoff Hz, enabled. */
    @JavascriptInterface
    public void dspSetFilter(String which, double freqHz, boolean enabled) {
        DspEngine.get().setFilter(which, (float) freqHz, enabled);
    }

    /** Set pre-amp / master gain in dB. */
    @JavascriptInterface
    public void dspSetMaster(double db) {
        DspEngine.get().setMaster((float) db);
    }

    @JavascriptInterface
    public void dspSetBass(int strength) {
        DspEngine.get().setBass(strength);
    }

    @JavascriptInterface
    public void dspSetLoudness(boolean on) {
        DspEngine.get().setLoudness(on);
    }

    @JavascriptInterface
    public void dspSetLimiter(boolean on) {
        DspEngine.get().setLimiter(on);
    }

    /** Apply a named preset; returns the engine's result. */
    @JavascriptInterface
    public boolean dspApplyPreset(String name) {
        return DspEngine.get().applyPreset(name);
    }

    /** Save the current settings as the custom preset. */
    @JavascriptInterface
    public void dspSaveCustom() {
        DspEngine.get().saveCustom();
    }

    /** Engine state as JSON. */
    @JavascriptInterface
    public String dspGetState() {
        return DspEngine.get().getStateJson();
    }

    /** Play whatever DspEngine.play resolves from the given spec or URL. */
    @JavascriptInterface
    public void dspPlay(String specOrUrl) {
        DspEngine.get().play(specOrUrl);
    }

    @JavascriptInterface
    public void dspStop() {
        DspEngine.get().stopPlayback();
    }

    // ---- War map --------------------------------------------------------------

    /** Show the native map overlay in the given mode. */
    @JavascriptInterface
    public void mapShow(final String mode) {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).getMapOverlay().show(mode);
        }});
    }

    /** Hide the map overlay. */
    @JavascriptInterface
    public void mapHide() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).getMapOverlay().hide();
        }});
    }

    /** Current overlay state as JSON for the web UI to mirror. */
    @JavascriptInterface
    public String mapGetState() {
        if (activity instanceof MainActivity)
            return ((MainActivity) activity).getMapOverlay().getState();
        return "{\"state\":\"unavailable\"}";
    }

    /** Geocode results by address. */
    private static final java.util.Map<String, double[]> GEO_CACHE =
        new java.util.concurrent.ConcurrentHashMap<String, double[]>();

    /** Route destinations geocoded to [lat,lon] for the native map. */
    @JavascriptInterface
    public String mapGetRoute() {
        org.json.JSONObject r = new org.json.JSONObject();
        org.json.JSONArray pts = new org.json.JSONArray();
        org.json.JSONArray addrs = new org.json.JSONArray();
        try {
            String data = SyncManager.readCache(activity);
            org.json.JSONObject j = (data == null || data.isEmpty()) ? null : new org.json.JSONObject(data);
            org.json.JSONArray route = (j == null) ? null : j.optJSONArray("route");
            if (route != null) {
                android.location.Geocoder gc = android.location.Geocoder.isPresent()
                    ? new android.location.Geocoder(activity, java.util.Locale.US) : null;
                for (int i = 0; i < route.length(); i++) {
                    org.json.JSONObject stop = route.getJSONObject(i);
                    String a = stop.optString("address", "");
                    if (a.isEmpty()) a = stop.optString("addr", "");
                    addrs.put(a);
                    double[] ll = a.isEmpty() ? null : GEO_CACHE.get(a);
                    if (ll == null && gc != null && !a.isEmpty()) {
                        try {
                            java.util.List<android.location.Address> res = gc.getFromLocationName(a, 1);
                            if (res != null && !res.isEmpty()) {
                                ll = new double[]{res.get(0).getLatitude(), res.get(0).getLongitude()};
                                try { GEO_CACHE.put(a, ll); } catch (Exception ig) {}
                            }
                        } catch (Exception ig) { }
                    }
                    if (ll != null) {
                        org.json.JSONArray ar = new org.json.JSONArray();
                        ar.put(ll[0]); ar.put(ll[1]); pts.put(ar);
                    } else {
                        pts.put(org.json.JSONObject.NULL);
                    }
                }
            }
            r.put("pts", pts);
            r.put("addrs", addrs);
        } catch (Exception e) { }
        return r.toString();
    }

    // ---- Rear camera override --------------------------------------------------
    // Valid view ids: "rear", "front", "trailer".
    private static volatile String selectedCamView = "rear";

    /**
     * Select a camera view and persist it:
     * - "rear"    : left to the firmware rear-cam path, nothing to launch.
     * - "front"   : launch the first installed known front-cam app.
     * - "trailer" : state only.
     * Returns a short route token: "firmware" | "launched:<pkg>" | "state_only".
     */
    @JavascriptInterface
    public String camSelect(String view) {
        if (view == null) return "state_only";
        String v = view.trim().toLowerCase();
        if (!v.equals("rear") && !v.equals("front") && !v.equals("trailer")) return "state_only";
        selectedCamView = v;
        activity.getSharedPreferences("muse_prefs", Context.MODE_PRIVATE)
            .edit().putString("cam_view", v).apply();
        if (v.equals("rear")) {
            return "firmware";
        }
        if (v.equals("front")) {
            // Known front-cam packages; every launch attempt is guarded.
            String[] pkgs = new String[] {
                "com.android.frontcamera",
                "com.syu.frontcamera",
                "com.microntek.frontcamera"
            };
            for (String pkg : pkgs) {
                try {
                    Intent in = activity.getPackageManager().getLaunchIntentForPackage(pkg);
                    if (in != null) {
                        activity.startActivity(in);
                        return "launched:" + pkg;
                    }
                } catch (Exception e) { }
            }
        }
        // state-only: either the trailer view, or no front-cam app installed.
        return "state_only";
    }

    /** Last camera view selected via camSelect (persisted), default "rear". */
    @JavascriptInterface
    public String camGetView() {
        String stored = activity.getSharedPreferences("muse_prefs", Context.MODE_PRIVATE)
            .getString("cam_view", selectedCamView);
        return (stored != null) ? stored : selectedCamView;
    }

    // ---- Events (reverse sync) -----------------------------------------------

    /** Page-side report of a completed stop, queued via EventManager. */
    @JavascriptInterface
    public void reportStopDone(String eventJson) {
        try {
            EventManager.enqueue(activity.getApplicationContext(), new org.json.JSONObject(eventJson));
        } catch (Exception e) {
            Log.w(TAG, "reportStopDone: bad event json", e);
        }
    }

    // ---- OTA updates ------------------------------------------------------------

    /** Current staged update state as JSON, for the page menu. */
    @JavascriptInterface
    public String getUpdateState() {
        return UpdateManager.getState(activity.getApplicationContext());
    }

    /** Install a staged update now. */
    @JavascriptInterface
    public void installUpdate() {
        activity.runOnUiThread(new Runnable() { public void run() {
            UpdateManager.install(activity);
        }});
    }

    /** Where the Muse dataset currently loaded in the WebView came from. */
    @JavascriptInterface
    public String getFeedSource() {
        return SyncManager.getFeedSourceInfo(activity.getApplicationContext());
    }

    // ---- Brightness / GPS / stop photo -------------------------------------------

    /** Installed app version, surfaced in the page's more menu. */
    @JavascriptInterface
    public String getAppVersion() {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            r.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode);
            r.put("versionName", pi.versionName);
        } catch (Exception e) { Log.w(TAG, "getAppVersion failed", e); }
        return r.toString();
    }

    /**
     * Window brightness override. A negative percent restores the system
     * default; anything else is clamped to 5..100.
     */
    @JavascriptInterface
    public void setBrightness(final int percent) {
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                if (percent < 0) {
                    lp.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                } else {
                    int p = Math.max(5, Math.min(100, percent));
                    lp.screenBrightness = p / 100f;
                }
                activity.getWindow().setAttributes(lp);
            } catch (Exception e) { Log.w(TAG, "setBrightness failed", e); }
        }});
    }

    /** Current GPS fix as JSON from the lightweight tracker. */
    @JavascriptInterface
    public String getGps() {
        // Make sure the tracker is running so there is something to read.
        GpsTracker.start(activity.getApplicationContext());
        return GpsTracker.fixJson();
    }

    /** Request a photo for the completed stop at `address` (runs on the UI thread). */
    @JavascriptInterface
    public void captureStopPhoto(final String address) {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).requestStopPhoto(address);
        }});
    }

    /** Local photo state for a completed stop: { photo: path or "", uploaded: bool }. */
    @JavascriptInterface
    public String getStopPhoto(String address) {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            Context ctx = activity.getApplicationContext();
            String path = PhotoManager.photoFor(ctx, address);
            r.put("photo", path == null ? "" : path);
            r.put("uploaded", path != null && PhotoManager.isUploaded(ctx, path));
        } catch (Exception e) { Log.w(TAG, "getStopPhoto failed", e); }
        return r.toString();
    }

    // ---- Rex assistant --------------------------------------------------------

    /** Request Rex listening (runs on the UI thread). */
    @JavascriptInterface
    public void rexListen() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).requestRexStart();
        }});
    }

    @JavascriptInterface
    public void rexStop() {
        RexManager rex = RexManager.get();
        if (rex != null) rex.stopListening();
    }

    /** Ask Rex a typed question; blank input is ignored. */
    @JavascriptInterface
    public void rexAsk(String question) {
        RexManager rex = RexManager.get();
        if (rex != null && question != null && !question.trim().isEmpty())
            rex.ask(question.trim());
    }

    @JavascriptInterface
    public String rexState() {
        RexManager rex = RexManager.get();
        if (rex != null) return rex.stateJson();
        return "{\"modelReady\":false}";
    }

    // ---- System controls tile -----------------------------------------------

    /** True when the given permission is granted. */
    private boolean hasPerm(String p) {
        return activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when SysAdminReceiver has active device-admin status. */
    private boolean adminActive() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isAdminActive(
                new ComponentName(activity, SysAdminReceiver.class));
        } catch (Exception e) { return false; }
    }

    /** True when the HOME role belongs to us (API 29+; false below). */
    private boolean homeRoleHeld() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        try {
            RoleManager rm = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
            return rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) &&
                rm.isRoleHeld(RoleManager.ROLE_HOME);
        } catch (Exception e) { return false; }
    }

    /** Bluetooth adapter on/off, falling back to the global setting when the adapter can't be read. */
    private boolean btState() {
        try {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a != null) return a.isEnabled();
        } catch (Exception ig) { }
        try {
            return Settings.Global.getInt(activity.getContentResolver(),
                Settings.Global.BLUETOOTH_ON, 0) == 1;
        } catch (Exception e) { return false; }
    }

    /**
     * Current state for the page's System-controls tile:
     * { vol: int, volMax: int, bt: bool, wifi: bool, admin: bool, home: bool }.
     * A failure stops filling in further fields and is logged.
     */
    @JavascriptInterface
    public String sysGetState() {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            r.put("vol", am.getStreamVolume(AudioManager.STREAM_MUSIC));
            r.put("volMax", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            r.put("bt", btState());
            WifiManager wm = (WifiManager)
                activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            r.put("wifi", wm != null && wm.isWifiEnabled());
            r.put("admin", adminActive());
            r.put("home", homeRoleHeld());
        } catch (Exception e) { Log.w(TAG, "sysGetState failed", e); }
        return r.toString();
    }

    /** Nudge the music stream volume one step up (dir>=0) or down, then return state. */
    @JavascriptInterface
    public String sysVolume(int dir) {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                dir >= 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        } catch (Exception e) { Log.w(TAG, "sysVolume failed", e); }
        return sysGetState();
    }

    /**
     * Lock the screen. Uses DevicePolicyManager.lockNow() once device-admin is
     * active; otherwise requests activation via the system admin dialog.
     * Returns:
     *  - "locked"          screen locked via the admin fast path,
     *  - "admin_requested" the activation dialog launch was posted.
     */
    @JavascriptInterface
    public String sysScreenOff() {
        if (adminActive()) {
            try {
                final DevicePolicyManager dpm = (DevicePolicyManager)
                    activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm != null) { dpm.lockNow(); return "locked"; }
            } catch (Exception e) { Log.w(TAG, "lockNow failed", e); }
        }
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    new ComponentName(activity, SysAdminReceiver.class));
                i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Screen Off button: lock the screen from the CarPlay side strip.");
                activity.startActivity(i);
            } catch (Exception e) { Log.w(TAG, "admin activation launch failed", e); }
        }});
        return "admin_requested";
    }

    /** Bluetooth tile: open the settings panel when BT is on, else try to enable it. */
    @JavascriptInterface
    public String sysBluetooth() {
        BluetoothAdapter adapter = null;
        try { adapter = BluetoothAdapter.getDefaultAdapter(); } catch (Exception ig) { }
        if (adapter == null) return "unavailable";
        if (btState()) {
            activity.runOnUiThread(new Runnable() { public void run() {
                try { activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
                catch (Exception e) { Log.w(TAG, "bt settings launch failed", e); }
            }});
            return "settings";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !hasPerm(Manifest.permission.BLUETOOTH_CONNECT)) {
            activity.runOnUiThread(new Runnable() { public void run() {
                activity.requestPermissions(
                    new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 4131);
            }});
            return "perm_requested";
        }
        activity.runOnUiThread(new Runnable() { public void run() {
            try { activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); }
            catch (Exception e) {
                Log.w(TAG, "bt enable request failed", e);
                try { activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
                catch (Exception ig) { }
            }
        }});
        return "enable_requested";
    }

    /** Wi-Fi tile: panel on 10+, Wi-Fi settings otherwise. Returns "panel". */
    @JavascriptInterface
    public String sysWifi() {
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    activity.startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                else
                    activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } catch (Exception e) {
                Log.w(TAG, "wifi panel launch failed", e);
                try { activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
                catch (Exception ig) { }
            }
        }});
        return "panel";
    }

    /** Launcher tile: open the HOME role request dialog if we don't hold it yet. */
    @JavascriptInterface
    public String sysRequestHome() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unavailable";
        final RoleManager rm = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
        if (rm == null || !rm.isRoleAvailable(RoleManager.ROLE_HOME)) return "unavailable";
        if (rm.isRoleHeld(RoleManager.ROLE_HOME)) return "held";
        activity.runOnUiThread(new Runnable() { public void run() {
            try { activity.startActivity(rm.createRequestRoleIntent(RoleManager.ROLE_HOME)); }
            catch (Exception e) { Log.w(TAG, "home role request failed", e); }
        }});
        return "requested";
    }

    /** Recentre the native map on the latest GPS fix. */
    @JavascriptInterface
    public void mapRecenter() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).getMapOverlay().recenterGps();
        }});
    }

    // ---- Phone lines ----------------------------------------------------------

    /**
     * Place a call. Direct CALL when CALL_PHONE is granted (checked up front),
     * native dialer otherwise. Returns "calling" or "dialer".
     */
    @JavascriptInterface
    public String callNumber(final String number) {
        if (number == null || number.trim().isEmpty()) return "dialer";
        final String target = number.trim();
        final boolean direct = hasPerm(Manifest.permission.CALL_PHONE);
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                Intent i = new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                    Uri.parse("tel:" + Uri.encode(target)));
                activity.startActivity(i);
            } catch (Exception e) {
                Log.w(TAG, "call launch failed", e);
                try { activity.startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + Uri.encode(target)))); }
                catch (Exception ig) { }
            }
        }});
        return direct ? "calling" : "dialer";
    }

    /** Request CALL_PHONE + READ_CALL_LOG + READ_SMS + SEND_SMS in one system prompt. */
    @JavascriptInterface
    public void requestPhonePerms() {
        activity.runOnUiThread(new Runnable() { public void run() {
            activity.requestPermissions(new String[] {
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS
            }, 4136);
        }});
    }

    /**
     * Recent calls (last 40, newest first) as { calls: [{name, number, type,
     * date, duration}] }. { error: "permission" } without READ_CALL_LOG.
     */
    @JavascriptInterface
    public String getCallLog() {
        org.json.JSONObject r = new org.json.JSONObject();
        if (!hasPerm(Manifest.permission.READ_CALL_LOG)) {
            try { r.put("error", "permission"); } catch (Exception ig) { }
            return r.toString();
        }
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "40").build(),
                new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION },
                null, null, CallLog.Calls.DATE + " DESC");
            if (c != null) while (c.moveToNext()) {
                org.json.JSONObject o = new org.json.JSONObject();
                String name = c.getString(0);
                o.put("name", name == null ? "" : name);
                o.put("number", c.getString(1));
                o.put("type", c.getInt(2));
                o.put("date", c.getLong(3));
                o.put("duration", c.getLong(4));
                arr.put(o);
            }
            r.put("calls", arr);
        } catch (Exception e) {
            Log.w(TAG, "getCallLog failed", e);
            try { r.put("error", "failed"); } catch (Exception ig) { }
        } finally { if (c != null) c.close(); }
        return r.toString();
    }

    /**
     * SMS threads as { threads: [{threadId, address, snippet, date}] }
     * (newest first, one per thread, max 30, snippets capped at 90 chars).
     * { error: "permission" } without READ_SMS.
     */
    @JavascriptInterface
    public String getSmsThreads() {
        org.json.JSONObject r = new org.json.JSONObject();
        if (!hasPerm(Manifest.permission.READ_SMS)) {
            try { r.put("error", "permission"); } catch (Exception ig) { }
            return r.toString();
        }
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] { Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
                    Telephony.Sms.BODY, Telephony.Sms.DATE },
                null, null, Telephony.Sms.DATE + " DESC");
            java.util.Set<Long> seen = new java.util.HashSet<Long>();
            if (c != null) while (c.moveToNext() && arr.length() < 30) {
                long tid = c.getLong(0);
                if (!seen.add(tid)) continue;
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("threadId", tid);
                String addr = c.getString(1);
                o.put("address", addr == null ? "" : addr);
                String body = c.getString(2);
                if (body != null && body.length() > 90) body = body.substring(0, 90);
                o.put("snippet", body == null ? "" : body);
                o.put("date", c.getLong(3));
                arr.put(o);
            }
            r.put("threads", arr);
        } catch (Exception e) {
            Log.w(TAG, "getSmsThreads failed", e);
            try { r.put("error", "failed"); } catch (Exception ig) { }
        } finally { if (c != null) c.close(); }
        return r.toString();
    }

    /**
     * One thread's messages oldest-first as { messages: [{body, type, date}] }
     * (type 1 = inbox, 2 = sent).
     */
    @JavascriptInterface
    public String getSmsThread(String threadId) {
        org.json.JSONObject r = new org.json.JSONObject();
        if (!hasPerm(Manifest.permission.READ_SMS)) {
            try { r.put("error", "permission"); } catch (Exception ig) { }
            return r.toString();
        }
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] { Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.DATE },
                Telephony.Sms.THREAD_ID + "=?", new String[] { threadId },
                Telephony.Sms.DATE + " ASC");
            if (c != null) while (c.moveToNext()) {
                org.json.JSONObject o = new org.json.JSONObject();
                String body = c.getString(0);
                o.put("body", body == null ? "" : body);
                o.put("type", c.getInt(1));
                o.put("date", c.getLong(2));
                arr.put(o);
            }
            r.put("messages", arr);
        } catch (Exception e) {
            Log.w(TAG, "getSmsThread failed", e);
            try { r.put("error", "failed"); } catch (Exception ig) { }
        } finally { if (c != null) c.close(); }
        return r.toString();
    }

    /**
     * Send a plain-text SMS ("sent" | "permission" | "failed"). Multipart
     * messages are split via divideMessage + sendMultipartTextMessage.
     */
    @JavascriptInterface
    public String sendSms(String address, String body) {
        if (!hasPerm(Manifest.permission.SEND_SMS)) return "permission";
        if (address == null || body == null ||
                address.trim().isEmpty() || body.trim().isEmpty()) return "failed";
        try {
            SmsManager sm = SmsManager.getDefault();
            if (sm == null) return "failed";
            java.util.ArrayList<String> parts = sm.divideMessage(body);
            if (parts.size() > 1) {
                sm.sendMultipartTextMessage(address.trim(), null, parts, null, null);
            } else {
                sm.sendTextMessage(address.trim(), null, body, null, null);
            }
            return "sent";
        } catch (Exception e) {
            Log.w(TAG, "sendSms failed", e);
            return "failed";
        }
    }

    /** Request voice composition from MainActivity (runs on the UI thread). */
    @JavascriptInterface
    public void voiceCompose() {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (activity instanceof MainActivity)
                ((MainActivity) activity).requestVoiceCompose();
        }});
    }

    /**
     * Speak text through Android TextToSpeech.
     * Returns "speaking" | "starting" | "unavailable". TTS init is async; text
     * spoken before init completes is held and spoken once the engine is ready.
     */
    @JavascriptInterface
    public synchronized String speakText(String text) {
        if (text == null || text.trim().isEmpty()) return "unavailable";
        if (ttsReady && tts != null) {
            try {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "muse-tts");
                return "speaking";
            } catch (Exception e) {
                Log.w(TAG, "speak failed", e);
                return "unavailable";
            }
        }
        pendingSpeak = text;
        if (tts == null) {
            final boolean[] failed = { false };
            try {
                tts = new TextToSpeech(activity.getApplicationContext(),
                    new TextToSpeech.OnInitListener() { public void onInit(int status) {
                        synchronized (MuseBridge.this) {
                            if (status == TextToSpeech.SUCCESS) {
                                try { tts.setLanguage(Locale.US); } catch (Exception ig) { }
                                ttsReady = true;
                                String t = pendingSpeak;
                                pendingSpeak = null;
                                if (t != null && tts != null)
                                    tts.speak(t, TextToSpeech.QUEUE_FLUSH, null, "muse-tts");
                            } else {
                                // A failed engine is let go; the next speakText starts a new one.
                                failed[0] = true;
                                shutdownSpeech();
                            }
                        }
                    }});
                // With no engine at all, the failure is reported inside the constructor.
                if (failed[0]) { shutdownSpeech(); return "unavailable"; }
            } catch (Exception e) {
                Log.w(TAG, "tts init failed", e);
                return "unavailable";
            }
        }
        return "starting";
    }

    /** Releases the speech engine; MainActivity calls it when it is destroyed. */
    synchronized void shutdownSpeech() {
        if (tts != null) { try { tts.shutdown(); } catch (Exception ig) { } }
        tts = null;
        ttsReady = false;
    }

    // ---- TTS ------------------------------------------------------------------
    private TextToSpeech tts;
    private volatile boolean ttsReady = false;
    private String pendingSpeak = null;
}
