package com.cyrarex.musecarplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Process-level safety net. Installs a default UncaughtExceptionHandler that,
 * on an unhandled throwable anywhere in the process, re-launches MainActivity.
 * A crash-loop guard stops it from relaunching endlessly if crashes repeat
 * in quick succession.
 */
public final class CrashGuard {
    private static final String TAG = "MuseCrash";
    private static final String PREFS = "muse_crash";
    // A crash this soon after the previous one counts toward the loop limit.
    private static final long WINDOW_MS = 30_000L;
    private static final int MAX_RELAUNCHES = 3;

    private CrashGuard() {}

    public static void install(Context appContext) {
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide default, so this applies to every thread without its own
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "uncaught exception, attempting relaunch", ex);
                try {
                    SharedPreferences p =
                            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    long last = p.getLong("last_crash_ms", 0L);
                    // The window runs from the previous crash. Crashes at 0s, 10s and 25s give
                    // counts 1, 2 and 3, and one at 40s gives 4, so no relaunch. A crash 30s or
                    // more after the last resets to 1.
                    int count = (now - last < WINDOW_MS)
                            ? p.getInt("crash_count", 0) + 1 : 1;
                    p.edit().putLong("last_crash_ms", now).putInt("crash_count", count)
                            .commit();
                    if (count <= MAX_RELAUNCHES) {
                        Intent i = new Intent(appContext, MainActivity.class);
                        // NEW_TASK is required to start an activity from a non-activity context;
                        // CLEAR_TASK drops the old task's stack.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        appContext.startActivity(i);
                    } else {
                        Log.e(TAG, "crash loop detected; not relaunching");
                    }
                } catch (Exception ignored) {
                }
                // Reached even if the bookkeeping above threw, so the process still ends through
                // the earlier handler or exit code 2.
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                } else {
                    System.exit(2);
                }
            }
        });
    }
}
