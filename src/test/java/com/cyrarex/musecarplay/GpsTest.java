package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    /** A bonded phone; the returned stream feeds what its RFCOMM socket reads. */
    private static OutputStream bondedPhone() throws Exception {
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice phone = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setBondedDevices(Collections.singleton(phone));
        return shadowOf(phone.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
    }

    @Test
    public void getGpsGivesTheUnitsFixOnceGrantedThenThePhonesAndEventsCarryIt() throws Exception {
        OutputStream phone = bondedPhone();
        Server server = new Server();
        MainActivity a = start();
        assertFalse(new JSONObject(bridge(a).getGps()).getBoolean("fix"));
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(new JSONObject(bridge(a).getGps()).getBoolean("fix"));
        Location unit = new Location(LocationManager.GPS_PROVIDER);
        unit.setLatitude(44.95);
        unit.setLongitude(-93.09);
        unit.setAccuracy(5f);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(unit);
        idle();
        JSONObject fix = new JSONObject(bridge(a).getGps());
        assertEquals("gps", fix.getString("provider"));
        assertEquals(-93.09, fix.getDouble("lng"), 1e-9);
        assertEquals(5.0, fix.getDouble("accuracy"), 1e-9);

        phone.write("$GPRMC,123521,A,4500.000,N,09300.000,W,0.0,0.0,161226,,*00\r\n".getBytes());
        phone.flush();
        await(() -> GpsTracker.PHONE_PROVIDER.equals(GpsTracker.currentFix().getProvider()));
        assertEquals(45.0, new JSONObject(bridge(a).getGps()).getDouble("lat"), 1e-9);
        bridge(a).reportStopDone("{\"type\":\"stop-done\",\"address\":\"2 Zoo Dr\"}");
        await(() -> server.events().size() == 1);
        JSONObject event = new JSONObject(server.events().get(0));
        assertEquals(45.0, event.getDouble("gpsLat"), 1e-9);
        assertEquals(-93.0, event.getDouble("gpsLng"), 1e-9);
    }

    @Test
    public void nmeaFixesFromThePhoneFollowTheSentenceRules() throws Exception {
        OutputStream phone = bondedPhone();
        List<double[]> fixes = new CopyOnWriteArrayList<>();
        PhoneGpsClient client = new PhoneGpsClient((lat, lon, alt, acc) ->
            fixes.add(new double[] { lat, lon, alt, acc }));
        client.start();
        phone.write(("$GPGGA,123519,4457.222,S,09305.400,W,1,08,1.2,250.0,M,,,,*47\r\n"
            + "$GPGGA,123520,1000.000,N,01000.000,E,0,00,,,M,,,,*00\r\n"
            + "$GPRMC,123521,V,1000.000,N,01000.000,E,0.0,0.0,161226,,*00\r\n"
            + "garbage\r\n"
            + "$GNRMC,123522,A,4500.000,N,09300.000,E,0.0,0.0,161226,,*00\r\n").getBytes());
        phone.flush();
        await(() -> fixes.size() == 2);
        client.stop();
        assertArrayEquals(new double[] { -(44 + 57.222 / 60), -(93 + 5.4 / 60), 250, 6 }, fixes.get(0), 1e-6);
        assertArrayEquals(new double[] { 45, 93, 0, 15 }, fixes.get(1), 1e-6);
    }

    @Test
    public void aPhoneClientStoppedAndStartedAgainKeepsOneReader() throws Exception {
        ThreadGroup readers = new ThreadGroup("readers");
        PhoneGpsClient client = new PhoneGpsClient((lat, lon, alt, acc) -> { });
        Thread caller = new Thread(readers, () -> { client.start(); client.stop(); client.start(); });
        caller.start();
        caller.join();
        Thread.sleep(300);
        assertEquals(1, readers.activeCount());
        client.stop();
    }
}
