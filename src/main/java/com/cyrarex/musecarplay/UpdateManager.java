package com.cyrarex.musecarplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Over-the-air updates. check() asks the server for its latest version
 * ({versionCode, versionName, apk: path beside the version file}); a versionCode above the
 * installed one is downloaded into the app's files: the staged update. install() hands the staged
 * APK to the system installer through a PackageInstaller session.
 */
public final class UpdateManager {
    private static final String TAG = "MuseUpdate";
    private static final String PREFS = "muse_update";
    private static final String APK_FILE = "update.apk";
    /** Action of the installer's status intent, handled by MainActivity. */
    public static final String ACTION_INSTALL_STATUS = "com.cyrarex.musecarplay.INSTALL_STATUS";

    private UpdateManager() {}

    /** Asks the server for its latest version and stages a newer one (call off the UI thread). */
    public static synchronized void check(Context ctx) {
        try {
            JSONObject v = new JSONObject(new String(
                SyncManager.httpGet(EventManager.serverUrl("/update/version.json")), "UTF-8"));
            long code = v.getLong("versionCode");
            SharedPreferences p = prefs(ctx);
            if (code <= installedCode(ctx) || (code == p.getLong("code", 0) && staged(ctx))) return;
            byte[] apk = SyncManager.httpGet(EventManager.serverUrl("/update/" + v.getString("apk")));
            SyncManager.writeFile(ctx, APK_FILE, apk);
            p.edit().putLong("code", code).putString("name", v.optString("versionName", "")).commit();
            Log.i(TAG, "update staged: " + code);
        } catch (Exception e) {
            Log.w(TAG, "update check failed: " + e);
        }
    }

    /** { staged, versionCode, versionName, installedCode, installedName }. */
    public static String getState(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            boolean staged = staged(ctx);
            o.put("staged", staged);
            o.put("versionCode", staged ? prefs(ctx).getLong("code", 0) : 0);
            o.put("versionName", staged ? prefs(ctx).getString("name", "") : "");
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            o.put("installedCode", pi.getLongVersionCode());
            o.put("installedName", pi.versionName);
        } catch (Exception e) {
            Log.w(TAG, "getState failed", e);
        }
        return o.toString();
    }

    /** Writes the staged APK into an installer session and commits it. */
    public static void install(Activity activity) {
        if (!staged(activity)) {
            Toast.makeText(activity, "No update staged", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
            int id = pi.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = pi.openSession(id);
            File apk = new File(activity.getFilesDir(), APK_FILE);
            OutputStream out = session.openWrite("update", 0, apk.length());
            out.write(SyncManager.readAll(new FileInputStream(apk)));
            session.fsync(out);
            out.close();
            Intent status = new Intent(activity, MainActivity.class)
                .setAction(ACTION_INSTALL_STATUS);
            session.commit(PendingIntent.getActivity(activity, id, status,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            session.close();
            Log.i(TAG, "install session committed: " + id);
        } catch (Exception e) {
            Log.w(TAG, "install failed", e);
            Toast.makeText(activity, "Update install failed", Toast.LENGTH_SHORT).show();
        }
    }

    /** A staged update exists and is newer than what is installed. */
    private static boolean staged(Context ctx) {
        return new File(ctx.getFilesDir(), APK_FILE).exists()
            && prefs(ctx).getLong("code", 0) > installedCode(ctx);
    }

    private static long installedCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
                .getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
