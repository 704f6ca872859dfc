package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsThePageWithTheBridgeAndTheMap() {
        MainActivity a = start();
        assertEquals("file:///android_asset/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(bridge(a));
        assertNotNull(a.getMapOverlay());
        assertEquals("{\"state\":\"hidden\",\"mode\":\"\",\"visible\":false,\"stops\":0,"
            + "\"nextIndex\":-1,\"nextDistM\":-1}", bridge(a).mapGetState());
    }

    @Test
    public void crashRelaunchesUntilTheFourthCrashInTheWindow() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            start();
            Thread.UncaughtExceptionHandler guard = Thread.getDefaultUncaughtExceptionHandler();
            for (int crash = 1; crash <= 4; crash++) {
                guard.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
                Intent relaunch = shadowOf(app).getNextStartedActivity();
                if (crash <= 3) {
                    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
                    assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
                } else {
                    assertNull(relaunch);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void isOnlineFollowsTheConnectivityWatchdog() {
        MainActivity a = start();
        setOnline(true);
        assertTrue(bridge(a).isOnline());
        setOnline(false);
        assertFalse(bridge(a).isOnline());
    }

    @Test
    public void isBluetoothConnectedFollowsAclBroadcasts() {
        MainActivity a = start();
        assertFalse(bridge(a).isBluetoothConnected());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertTrue(bridge(a).isBluetoothConnected());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertFalse(bridge(a).isBluetoothConnected());
    }
}
