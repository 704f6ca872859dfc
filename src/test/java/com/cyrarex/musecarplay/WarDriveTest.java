/*
 * Tests the Wi-Fi logging session. warDriveStart through the bridge starts WarDriveService when
 * location permission is granted, and otherwise asks for that permission first. Fake scans are
 * delivered by setting the WifiManager shadow's results and broadcasting
 * SCAN_RESULTS_AVAILABLE_ACTION. The service writes one CSV row per network per scan and reports
 * its counts through warDriveStatus.
 */
package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WarDriveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static ScanResult network(String bssid, String ssid, int level) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.SSID = ssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.frequency = 2437;
        r.level = level;
        return r;
    }

    private void scan(ScanResult... found) {
        // The shadow returns these results from getScanResults; the broadcast signals a finished
        // scan, and idling lets the receiver run.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(found));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    @Test
    public void aWarDriveLogsEachScanUntilStopped() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = start();
        bridge(a).warDriveStart();
        idle();
        // Robolectric records started services without running them, so the test builds the
        // service from this intent and drives create and startCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WarDriveService.class.getName(), started.getComponent().getClassName());
        ServiceController<WarDriveService> service =
            Robolectric.buildService(WarDriveService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        scan(network("aa:aa", "Home", -40), network("bb:bb", "Cafe, \"Free\"", -70));
        scan(network("bb:bb", "Cafe, \"Free\"", -60), network("cc:cc", "Shop", -80));
        JSONObject status = new JSONObject(bridge(a).warDriveStatus());
        assertTrue(status.getBoolean("running"));
        // Two networks in each of two scans give 4 rows; aa, bb and cc are 3 distinct BSSIDs, so
        // bb seen twice counts once as new.
        assertEquals(4, status.getInt("rowsLogged"));
        assertEquals(2, status.getInt("scansCompleted"));
        assertEquals(2, status.getInt("lastNetworkCount"));
        assertEquals(3, status.getInt("sessionNewNetworks"));
        List<String> lines = Files.readAllLines(
            file("wardrive/" + status.getString("sessionFile")).toPath());
        assertEquals(WarDriveService.HEADER, lines.get(0));
        // The header plus the 4 rows.
        assertEquals(5, lines.size());
        assertTrue(lines.get(2).startsWith("bb:bb,\"Cafe, \"\"Free\"\"\",[WPA2-PSK-CCMP][ESS],2437,-70,"));

        bridge(a).warDriveStop();
        idle();
        assertEquals(WarDriveService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A stop request is only recorded, so the test destroys the service itself before checking
        // that running is false.
        service.destroy();
        assertFalse(new JSONObject(bridge(a).warDriveStatus()).getBoolean("running"));
    }

    @Test
    public void withoutLocationPermissionWarDriveStartAsksForIt() {
        MainActivity a = start();
        bridge(a).warDriveStart();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the result as the system would after the user allows it; 0 is
        // PERMISSION_GRANTED.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
            shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[] { 0, 0 });
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
