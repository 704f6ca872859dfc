/*
 * Robolectric tests that run the app against TestApp's loopback Server and check its server-facing
 * paths. They cover the route feed fetched at start and the cache fallback, stop-done events that
 * are posted or queued until the network returns, and the map built from the cached route. Each
 * test builds its own Server, which points muse.server at itself, and the @After hook closes it.
 * NameGeocoder replaces geocoding, so map coordinates are fixed numbers.
 */
package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerTest.NameGeocoder.class)
public class ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Name lookups for the tests: "<n> ..." lies n hundredths of a degree north; "Nowhere" isn't found. */
    @Implements(Geocoder.class)
    public static class NameGeocoder {
        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            // Any name starting with "Nowhere" yields an empty list, the failed-lookup case the
            // map test relies on.
            if (name.startsWith("Nowhere")) return found;
            Address a = new Address(Locale.US);
            // The first space-separated word must be an integer: "3 Park Ave" gives 44.9 + 3/100 =
            // 44.93, and a non-numeric first word throws NumberFormatException.
            a.setLatitude(44.9 + Integer.parseInt(name.split(" ")[0]) / 100.0);
            a.setLongitude(-93.1);
            found.add(a);
            return found;
        }
    }

    @After
    public void stopServer() { Server.stop(); }

    @Test
    public void routeDataComesFromTheServerAtStart() throws Exception {
        Server server = new Server();
        server.files.put("/state", ROUTE.getBytes("UTF-8"));
        MainActivity a = start();
        // Starting the activity fetches /state in the background, so the test polls rather than
        // racing that fetch.
        await(() -> bridge(a).getSyncData() != null);
        assertEquals(ROUTE, bridge(a).getSyncData());
        assertEquals("server", new JSONObject(bridge(a).getFeedSource()).getString("source"));
        await(() -> String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript()).contains("museSynced()"));
    }

    @Test
    public void aFailedSyncKeepsTheCachedCopy() throws Exception {
        Server server = new Server();
        server.files.put("/state", ROUTE.getBytes("UTF-8"));
        assertTrue(SyncManager.sync(app));
        long fetchedAt = new JSONObject(SyncManager.getFeedSourceInfo(app)).getLong("fetchedAt");
        // A 200 reply whose body isn't JSON must count as a failed sync; removing the file next
        // covers the 404 case.
        server.files.put("/state", "not json".getBytes("UTF-8"));
        assertFalse(SyncManager.sync(app));
        server.files.remove("/state");
        assertFalse(SyncManager.sync(app));
        assertEquals(ROUTE, SyncManager.readCache(app));
        JSONObject info = new JSONObject(SyncManager.getFeedSourceInfo(app));
        assertEquals("cache", info.getString("source"));
        // fetchedAt still holds the time of the first successful sync, so failed syncs don't
        // refresh it.
        assertEquals(fetchedAt, info.getLong("fetchedAt"));
    }

    @Test
    public void aStopDoneEventReachesTheServerAndLeavesTheQueue() throws Exception {
        Server server = new Server();
        MainActivity a = start();
        bridge(a).reportStopDone("{\"type\":\"stop-done\",\"address\":\"2 Zoo Dr\",\"name\":\"Zoo\"}");
        await(() -> server.events().size() == 1 && queue().isEmpty());
        JSONObject sent = new JSONObject(server.events().get(0));
        assertEquals("2 Zoo Dr", sent.getString("address"));
        // The reported JSON has no eventId or ts, so the app adds both before sending.
        assertTrue(sent.has("eventId") && sent.has("ts"));
        // Clearing the property exposes the built-in default URL; it is restored at once because
        // later code expects it set.
        String base = System.clearProperty("muse.server");
        String url = EventManager.serverUrl("/events");
        System.setProperty("muse.server", base);
        assertTrue(url.startsWith("https://"));
    }

    @Test
    public void refusedEventsStayQueuedInOrderUntilTheAppIsBackOnline() throws Exception {
        Server server = new Server();
        server.status = 500;
        MainActivity a = start();
        bridge(a).reportStopDone("{\"type\":\"stop-done\",\"address\":\"A\"}");
        await(() -> server.events().size() == 1);
        bridge(a).reportStopDone("{\"type\":\"stop-done\",\"address\":\"B\"}");
        await(() -> queue().size() == 2);
        // Gives any background retry time to run, so the check below shows that retries keep A
        // ahead of B.
        Thread.sleep(300);
        assertEquals("A", new JSONObject(queue().get(0)).getString("address"));
        server.status = 202;
        int tried = server.events().size();
        // Calling the network callbacks with onAvailable is what makes the app flush the queue, so
        // the two later events arrive in order.
        setOnline(true);
        await(() -> queue().isEmpty() && server.events().size() == tried + 2);
        assertEquals("A", new JSONObject(server.events().get(tried)).getString("address"));
        assertEquals("B", new JSONObject(server.events().get(tried + 1)).getString("address"));
    }

    @Test
    public void theMapShowsTheCachedRouteStops() throws Exception {
        // Three stops: the middle one can't be geocoded, and the third uses the key addr instead
        // of address.
        writeCache("{\"route\":[{\"name\":\"Depot\",\"address\":\"1 Depot Rd\",\"done\":true},"
            + "{\"address\":\"Nowhere Ln\"},{\"name\":\"Park\",\"addr\":\"3 Park Ave\"}]}");
        MainActivity a = start();
        bridge(a).mapShow("split");
        await(() -> bridge(a).mapGetState().contains("partial-geocode"));
        JSONObject state = new JSONObject(bridge(a).mapGetState());
        assertEquals("split", state.getString("mode"));
        assertTrue(state.getBoolean("visible"));
        assertEquals(2, state.getInt("stops"));
        // Index 1 is the first entry not marked done.
        assertEquals(1, state.getInt("nextIndex"));
        // The failed lookup stays in place as null, so pts and addrs keep matching indexes; the
        // third address is read from addr.
        assertEquals("{\"pts\":[[44.91,-93.1],null,[44.93,-93.1]],"
            + "\"addrs\":[\"1 Depot Rd\",\"Nowhere Ln\",\"3 Park Ave\"]}", bridge(a).mapGetRoute());
        bridge(a).mapHide();
        // Hiding is applied through the main looper, so the looper must be idled before the state
        // is read.
        idle();
        assertTrue(bridge(a).mapGetState().contains("\"state\":\"hidden\""));
    }
}
