package com.cyrarex.musecarplay;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * Lightweight location tracker: the unit's GPS and network providers, and the phone's GPS read
 * over Bluetooth by PhoneGpsClient. The newest fix from either is current.
 */
public final class GpsTracker {
    private static final String TAG = "MuseGps";
    public static final String PHONE_PROVIDER = "phone";

    private static boolean started = false;
    private static boolean unitStarted = false;
    private static volatile Location fix;
    private static PhoneGpsClient phone;

    private GpsTracker() {}

    /**
     * Starts the phone's GPS once, and the unit's the first time a location permission is held;
     * later calls do nothing.
     */
    public static synchronized void start(Context ctx) {
        final Context app = ctx.getApplicationContext();
        if (!unitStarted && (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            unitStarted = true;
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            LocationListener listener = new LocationListener() {
                @Override public void onLocationChanged(Location loc) { fix = loc; }
            };
            for (String p : new String[] { LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER }) {
                try {
                    lm.requestLocationUpdates(p, 2000L, 0f, listener, Looper.getMainLooper());
                } catch (Exception e) {
                    Log.w(TAG, "no " + p + " provider: " + e);
                }
            }
        }
        if (started) return;
        started = true;
        phone = new PhoneGpsClient(new PhoneGpsClient.FixListener() {
            @Override public void onPhoneFix(double lat, double lon, double alt, float accMeters) {
                Location loc = new Location(PHONE_PROVIDER);
                loc.setLatitude(lat);
                loc.setLongitude(lon);
                loc.setAltitude(alt);
                loc.setAccuracy(accMeters);
                loc.setTime(System.currentTimeMillis());
                fix = loc;
            }
        });
        phone.start();
    }

    /** The newest fix, or null. */
    public static Location currentFix() {
        return fix;
    }

    /** { fix: true, lat, lng, accuracy, altitude, provider, time } or { fix: false }. */
    public static String fixJson() {
        Location loc = fix;
        JSONObject o = new JSONObject();
        try {
            o.put("fix", loc != null);
            if (loc != null) {
                o.put("lat", loc.getLatitude());
                o.put("lng", loc.getLongitude());
                o.put("accuracy", loc.getAccuracy());
                o.put("altitude", loc.getAltitude());
                o.put("provider", loc.getProvider());
                o.put("time", loc.getTime());
            }
        } catch (Exception e) {
            Log.w(TAG, "fixJson failed", e);
        }
        return o.toString();
    }
}
