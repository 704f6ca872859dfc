package com.cyrarex.musecarplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * War drive: a foreground location service that asks for a Wi-Fi scan at a fixed interval and
 * logs each network of each scan, with GpsTracker's current fix, as a CSV row in a session file
 * (files/wardrive/, named by the session's start time). The static fields are its live status.
 */
public class WarDriveService extends Service {
    private static final String TAG = "MuseWarDrive";
    private static final String CHANNEL = "muse_wardrive";
    private static final int NOTIFICATION_ID = 4150;
    static final long SCAN_INTERVAL_MS = 15_000L;
    static final String HEADER =
        "bssid,ssid,capabilities,frequency,rssi,time,lat,lon,accuracy";

    public static volatile boolean running = false;
    public static volatile int rowsLogged = 0;
    public static volatile int scansCompleted = 0;
    public static volatile int lastNetworkCount = 0;
    public static volatile int sessionNewCount = 0;
    public static volatile String sessionFileName = "";
    public static volatile double lastLat = 0;
    public static volatile double lastLon = 0;
    public static volatile String lastSource = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> seen = new HashSet<String>();
    private WifiManager wifi;
    private Writer out;
    private BroadcastReceiver receiver;

    private final Runnable scanTick = new Runnable() {
        @Override public void run() {
            try { wifi.startScan(); } catch (Exception e) { Log.w(TAG, "scan request failed: " + e); }
            handler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground();
        if (running) return START_STICKY;
        try {
            String name = "wardrive-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".csv";
            File dir = new File(getFilesDir(), "wardrive");
            dir.mkdirs();
            out = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8");
            out.write(HEADER + "\n");
            out.flush();
            sessionFileName = name;
        } catch (Exception e) {
            Log.e(TAG, "session file failed", e);
            stopSelf();
            return START_NOT_STICKY;
        }
        rowsLogged = 0;
        scansCompleted = 0;
        lastNetworkCount = 0;
        sessionNewCount = 0;
        seen.clear();
        GpsTracker.start(this);
        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { logScan(); }
        };
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        else registerReceiver(receiver, filter);
        running = true;
        handler.post(scanTick);
        Log.i(TAG, "war drive started: " + sessionFileName);
        return START_STICKY;
    }

    private void startInForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "War drive",
            NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("War drive")
            .setContentText("Logging Wi-Fi networks")
            .setOngoing(true)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    /** One CSV row per network of the latest scan results. */
    private void logScan() {
        if (out == null) return;
        try {
            List<ScanResult> results = wifi.getScanResults();
            Location fix = GpsTracker.currentFix();
            String where = fix == null ? ",,"
                : fix.getLatitude() + "," + fix.getLongitude() + "," + fix.getAccuracy();
            long now = System.currentTimeMillis();
            int n = 0;
            for (ScanResult r : results) {
                out.write(csv(r.BSSID) + "," + csv(r.SSID) + "," + csv(r.capabilities) + ","
                    + r.frequency + "," + r.level + "," + now + "," + where + "\n");
                n++;
                if (r.BSSID != null && seen.add(r.BSSID)) sessionNewCount++;
            }
            out.flush();
            rowsLogged += n;
            lastNetworkCount = n;
            scansCompleted++;
            if (fix != null) {
                lastLat = fix.getLatitude();
                lastLon = fix.getLongitude();
                lastSource = fix.getProvider();
            }
        } catch (Exception e) {
            Log.w(TAG, "scan log failed", e);
        }
    }

    /** A CSV field, quoted when it holds a comma, a quote or a line break. */
    private static String csv(String v) {
        if (v == null) return "";
        if (v.indexOf(',') < 0 && v.indexOf('"') < 0 && v.indexOf('\n') < 0) return v;
        return "\"" + v.replace("\"", "\"\"") + "\"";
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(scanTick);
        if (receiver != null) {
            try { unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiver = null;
        }
        if (out != null) {
            try { out.close(); } catch (Exception ignored) {}
            out = null;
        }
        running = false;
        Log.i(TAG, "war drive stopped: " + rowsLogged + " rows");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
