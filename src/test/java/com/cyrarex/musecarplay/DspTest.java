package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The engine is one per process: the first test starts it on the saved state. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DspTest {
    @Test
    public void dspSettingsPresetsAndTheSavedState() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("muse_dsp", Context.MODE_PRIVATE).edit()
            .putString("state_json", "{\"bandsDb\":[3,0,0,0,0,0,0,0,0,40],\"masterDb\":-6,\"preset\":\"Night\"}")
            .commit();
        MuseBridge b = bridge(start());
        JSONObject s = new JSONObject(b.dspGetState());
        assertEquals("[3,0,0,0,0,0,0,0,0,12]", s.getJSONArray("bandsDb").toString());
        assertEquals("Night", s.getString("preset"));
        assertEquals("dynamicsprocessing", s.getString("engine"));

        b.dspSetBand(1, -20.04);
        b.dspSetBand(10, 5);
        b.dspSetFilter("hpf", 5, true);
        b.dspSetFilter("lpf", 30000, true);
        b.dspSetFilter("bpf", 500, true);
        b.dspSetMaster(99);
        b.dspSetBass(5000);
        b.dspSetLoudness(true);
        b.dspSetLimiter(false);
        s = new JSONObject(b.dspGetState());
        assertEquals("[3,-12,0,0,0,0,0,0,0,12]", s.getJSONArray("bandsDb").toString());
        assertEquals("{\"on\":true,\"freqHz\":20}", s.getJSONObject("hpf").toString());
        assertEquals("{\"on\":true,\"freqHz\":20000}", s.getJSONObject("lpf").toString());
        assertEquals(15, s.getInt("masterDb"));
        assertEquals(1000, s.getInt("bassStrength"));
        assertTrue(s.getBoolean("loudnessOn"));
        assertFalse(s.getBoolean("limiterOn"));
        assertEquals("Custom*", s.getString("preset"));

        assertFalse(b.dspApplyPreset("Custom"));
        b.dspSaveCustom();
        assertTrue(b.dspApplyPreset("voice"));
        s = new JSONObject(b.dspGetState());
        assertEquals("[-4,-3,-2,0,1,2,3,3,1,0]", s.getJSONArray("bandsDb").toString());
        assertEquals("Voice", s.getString("preset"));
        assertFalse(b.dspApplyPreset("Disco"));
        assertFalse(b.dspApplyPreset(null));
        assertTrue(b.dspApplyPreset("Custom"));
        s = new JSONObject(b.dspGetState());
        assertEquals("[3,-12,0,0,0,0,0,0,0,12]", s.getJSONArray("bandsDb").toString());
        assertEquals("Custom", s.getString("preset"));
    }

    @Test
    public void dspStreamPlaysAndStops() throws Exception {
        String url = "http://127.0.0.1:9/stream.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MuseBridge b = bridge(start());
        b.dspPlay(url);
        idle();
        assertTrue(new JSONObject(b.dspGetState()).getBoolean("playing"));
        b.dspStop();
        idle();
        assertFalse(new JSONObject(b.dspGetState()).getBoolean("playing"));
    }
}
