package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private static final String ADDRESS = "2 Zoo Dr, St Paul";

    @After
    public void stopServer() { Server.stop(); }

    /** The driver takes a photo of the stop; the camera app answers with `result`. */
    private static void takePhoto(MainActivity a, int result) {
        bridge(a).captureStopPhoto(ADDRESS);
        idle();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF336699);
        shadowOf(a).receiveResult(camera, result, new Intent().putExtra("data", picture));
    }

    private static JSONObject photo(MainActivity a) throws Exception {
        return new JSONObject(bridge(a).getStopPhoto(ADDRESS));
    }

    @Test
    public void aStopPhotoIsKeptUploadedAndReported() throws Exception {
        Server server = new Server();
        server.status = 201;
        MainActivity a = start();
        takePhoto(a, Activity.RESULT_OK);
        String path = photo(a).getString("photo");
        assertTrue(path.endsWith(".jpg"));
        await(() -> bridge(a).getStopPhoto(ADDRESS).contains("\"uploaded\":true"));
        Map.Entry<String, byte[]> upload = server.requests.stream()
            .filter(r -> r.getKey().startsWith("POST /photos")).findFirst().get();
        assertEquals("POST /photos?address=2+Zoo+Dr,+St+Paul", upload.getKey());
        assertArrayEquals(Files.readAllBytes(Paths.get(path)), upload.getValue());
        assertTrue(String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript()).contains("museStopPhoto"));

        server.status = 202;
        bridge(a).reportStopDone("{\"type\":\"stop-done\",\"address\":\"" + ADDRESS + "\"}");
        await(() -> server.events().size() == 1);
        assertEquals(path, new JSONObject(server.events().get(0)).getString("photo"));
    }

    @Test
    public void aCancelledPhotoKeepsNothingAndAFailedUploadIsRetriedOnline() throws Exception {
        Server server = new Server();
        server.status = 500;
        MainActivity a = start();
        takePhoto(a, Activity.RESULT_CANCELED);
        assertEquals("", photo(a).getString("photo"));
        takePhoto(a, Activity.RESULT_OK);
        await(() -> server.requests.stream().anyMatch(r -> r.getKey().startsWith("POST /photos")));
        Thread.sleep(200);
        assertFalse(photo(a).getBoolean("uploaded"));
        server.status = 201;
        setOnline(true);
        await(() -> bridge(a).getStopPhoto(ADDRESS).contains("\"uploaded\":true"));
    }
}
