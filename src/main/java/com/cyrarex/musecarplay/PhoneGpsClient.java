package com.cyrarex.musecarplay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.UUID;

/**
 * Reads NMEA sentences ($..GGA / $..RMC) from a bonded Bluetooth device over an SPP (RFCOMM)
 * socket and reports each fix to a FixListener.
 *
 * - One thread, one connect attempt at a time; bonded devices are tried in turn.
 * - Bluetooth off / no bonded device / connection refused → retry every ten seconds.
 * - Read-only: nothing is written to the socket.
 */
public class PhoneGpsClient {

    /** Callback invoked on the reader thread for every parsed fix. */
    public interface FixListener {
        void onPhoneFix(double lat, double lon, double alt, float accMeters);
    }

    private static final String TAG = "MusePhoneGps";
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Pause between rounds when no device streamed, and after loop errors.
     */
    private static final long RETRY_DELAY_MS = 10_000;

    private final FixListener listener;
    private volatile boolean running = false;
    private volatile Thread thread;
    /**
     * Kept in a field so stop() can close it from another thread, which ends a blocked connect()
     * or readLine().
     */
    private BluetoothSocket socket;

    public PhoneGpsClient(FixListener listener) { this.listener = listener; }

    public void start() {
        // Start does nothing while running. After the permission return in loop(), running stays
        // true, so start() does nothing until stop() is called.
        if (running) return;
        running = true;
        thread = new Thread(new Runnable() {
            @Override public void run() { loop(); }
        }, "muse-phone-gps");
        thread.start();
    }

    public void stop() {
        running = false;
        closeSocket(socket);
        // The interrupt wakes the thread early from a retry sleep.
        if (thread != null) { thread.interrupt(); thread = null; }
    }

    private void loop() {
        while (reading()) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) { sleepQuietly(); continue; }
                Set<BluetoothDevice> bonded;
                try {
                    bonded = adapter.getBondedDevices();
                } catch (SecurityException se) {
                    Log.w(TAG, "no BLUETOOTH_CONNECT permission; phone GPS dormant");
                    return; // dormant without BT permissions
                }
                if (bonded == null || bonded.isEmpty()) { sleepQuietly(); continue; }
                boolean streamed = false;
                for (BluetoothDevice dev : bonded) {
                    if (!reading()) break;
                    if (connectAndRead(dev)) { streamed = true; break; }
                }
                // After a stream ends the loop reconnects at once. The sleep applies only when no
                // device streamed.
                if (!streamed) sleepQuietly();
                // A stream that ended loops straight back to reconnect without waiting.
            } catch (Exception e) {
                Log.w(TAG, "phone GPS loop error: " + e);
                sleepQuietly();
            }
        }
    }

    /** Connect to one device and stream until EOF. Returns true if the stream ended normally. */
    private boolean connectAndRead(BluetoothDevice dev) {
        BluetoothSocket s = null;
        try {
            // The reader keeps its own socket; the field lets stop() close it.
            s = socket = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect(); // blocks until the peer accepts, or throws
            Log.i(TAG, "phone GPS stream connected: " + safeName(dev));
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                s.getInputStream(), "US-ASCII"));
            String line;
            while (reading() && (line = reader.readLine()) != null) {
                parseSentence(line.trim());
            }
            closeSocket(s);
            return true;
        } catch (SecurityException se) {
            Log.w(TAG, "no BLUETOOTH_CONNECT permission; phone GPS dormant");
            running = false;
            return false;
        } catch (Exception connectErr) {
            // Not the GPS peer, or its service isn't up yet. Quiet by design — this fires
            // every retry cycle.
            closeSocket(s);
            return false;
        }
    }

    /**
     * $..GGA/$..RMC → FixListener. GGA carries altitude + fix quality + HDOP; RMC is the
     * fallback and has no altitude. Checksums are not verified; a malformed sentence is skipped.
     */
    private void parseSentence(String s) {
        if (!s.startsWith("$")) return;
        int star = s.indexOf('*');
        // The "*hh" checksum suffix is cut off unchecked.
        String body = star > 0 ? s.substring(0, star) : s;
        // A limit of -1 keeps trailing empty fields, so field indices stay fixed.
        String[] f = body.split(",", -1);
        try {
            // GGA fields: 2/3 latitude and N/S, 4/5 longitude and E/W, 6 fix quality, 8 HDOP, 9
            // altitude. The length check of 10 or more guarantees index 9.
            if (f[0].endsWith("GGA") && f.length >= 10) {
                if (parseIntSafe(f[6]) <= 0) return; // quality 0 = no fix
                Double lat = parseCoord(f[2], f[3], true);
                Double lon = parseCoord(f[4], f[5], false);
                if (lat == null || lon == null) return;
                double alt = parseDoubleSafe(f[9]);
                float hdop = (float) parseDoubleSafe(f[8]);
                // For example, HDOP 1.2 gives 6 m. A missing or zero HDOP gives 10 m.
                float acc = hdop > 0 ? hdop * 5f : 10f; // rough accuracy estimate from HDOP
                listener.onPhoneFix(lat, lon, alt, acc);
            } else if (f[0].endsWith("RMC") && f.length >= 7 && "A".equals(f[2])) {
                Double lat = parseCoord(f[3], f[4], true);
                Double lon = parseCoord(f[5], f[6], false);
                if (lat != null && lon != null) listener.onPhoneFix(lat, lon, 0, 15f);
            }
        } catch (Exception ignored) { /* malformed sentence — skip, next one follows */ }
    }

    /** NMEA ddmm.mmmm / dddmm.mmmm → signed decimal degrees (null on empty or zero fields). */
    private Double parseCoord(String val, String hemi, boolean lat) {
        if (val == null || val.isEmpty() || hemi == null || hemi.isEmpty()) return null;
        double raw = parseDoubleSafe(val);
        // A value of exactly 0 is treated as an empty field.
        if (raw == 0) return null;
        int degDigits = lat ? 2 : 3;
        // At least two minute characters are required after the degree digits.
        if (val.length() < degDigits + 2) return null;
        // For example, "4457.222" N gives 44 + 57.222/60 = 44.9537, and "09305.400" W gives -(93 +
        // 5.4/60) = -93.09.
        double deg = Double.parseDouble(val.substring(0, degDigits));
        double min = Double.parseDouble(val.substring(degDigits));
        double dd = deg + min / 60.0;
        return ("S".equals(hemi) || "W".equals(hemi)) ? -dd : dd;
    }

    /** True while running and this thread is the client's reader; one left from before a stop() ends. */
    private boolean reading() {
        return running && thread == Thread.currentThread();
    }

    private void closeSocket(BluetoothSocket s) {
        if (s != null) { try { s.close(); } catch (Exception ignored) {} }
    }

    private void sleepQuietly() {
        try { Thread.sleep(RETRY_DELAY_MS); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    private String safeName(BluetoothDevice dev) {
        try { String n = dev.getName(); return n != null ? n : dev.getAddress(); }
        catch (SecurityException se) { return "bonded device"; }
    }

    private static int parseIntSafe(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }
    private static double parseDoubleSafe(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }
}
