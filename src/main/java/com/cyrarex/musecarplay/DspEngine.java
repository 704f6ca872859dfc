package com.cyrarex.musecarplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DspEngine {
    private static final String TAG = "MuseDsp";
    private static final String PREFS = "muse_dsp";
    private static final String KEY_STATE = "state_json";
    private static final String KEY_CUSTOM = "custom_json";
    private static final float MAX_BAND_DB = 12f;

    public static final float[] CENTERS_HZ = {31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f, 8000f, 16000f};

    private static final DspEngine INSTANCE = new DspEngine();
    public static DspEngine get() { return INSTANCE; }

    private final float[] bandDb = new float[10];
    private boolean hpfOn = false;
    private float hpfFreq = 80f;
    private boolean lpfOn = false;
    private float lpfFreq = 12000f;
    private float masterDb = 0f;
    private int bassStrength = 0;
    private boolean loudnessOn = false;
    private boolean limiterOn = true;
    private String presetName = "Flat";

    private Context appContext;
    private MediaPlayer player;
    private int sessionId = -1;
    private DynamicsProcessing dynamics;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private LoudnessEnhancer loudness;
    private String engineKind = "none";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DspEngine() {}

    public synchronized void init(Context ctx) {
        if (appContext != null) return;
        appContext = ctx.getApplicationContext();
        loadPersisted();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            sessionId = player.getAudioSessionId();
        } catch (Exception e) {
            Log.e(TAG, "MediaPlayer creation failed: " + e);
            engineKind = "none";
            return;
        }
        attachEffects();
        applyState();
    }

    private void attachEffects() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && sessionId >= 0) {
            try {
                DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                        DynamicsProcessing.VARIANT_FAVOR_TIME_RESOLUTION, 2,
                        true, 10, true, 2, true, 10, true).build();
                dynamics = new DynamicsProcessing(0, sessionId, cfg);
                configureStages();
                dynamics.setEnabled(true);
                engineKind = "dynamicsprocessing";
                Log.i(TAG, "DynamicsProcessing attached to session " + sessionId);
            } catch (Exception e) {
                Log.w(TAG, "DynamicsProcessing attach failed, falling back: " + e);
                if (dynamics != null) {
                    try { dynamics.release(); } catch (Exception ignore) {}
                    dynamics = null;
                }
            }
        }
        if (dynamics == null && sessionId >= 0) {
            try {
                equalizer = new Equalizer(0, sessionId);
                equalizer.setEnabled(true);
                bassBoost = new BassBoost(0, sessionId);
                bassBoost.setEnabled(true);
                engineKind = "equalizer";
                Log.i(TAG, "Fallback audiofx chain attached to session " + sessionId);
            } catch (Exception e) {
                Log.e(TAG, "Fallback chain attach failed: " + e);
                engineKind = "none";
            }
        }
        if (sessionId >= 0) {
            try {
                loudness = new LoudnessEnhancer(sessionId);
            } catch (Exception e) {
                Log.w(TAG, "LoudnessEnhancer attach failed: " + e);
                loudness = null;
            }
        }
    }

    private void configureStages() {
        for (int ch = 0; ch < 2; ch++) {
            dynamics.setPreEqByChannelIndex(ch, new DynamicsProcessing.Eq(true, true, 10));
            dynamics.setPostEqByChannelIndex(ch, new DynamicsProcessing.Eq(true, true, 10));
            dynamics.setMbcByChannelIndex(ch, new DynamicsProcessing.Mbc(true, true, 2));
            dynamics.setMbcBandByChannelIndex(ch, 0, new DynamicsProcessing.MbcBand(
                    true, 250f, 0.010f, 0.25f, 2f, -20f, 8f, -55f, 1f, 0f, 0f));
            dynamics.setMbcBandByChannelIndex(ch, 1, new DynamicsProcessing.MbcBand(
                    true, 18000f, 0.010f, 0.25f, 2f, -20f, 8f, -55f, 1f, 0f, 0f));
            DynamicsProcessing.Limiter lim = new DynamicsProcessing.Limiter(
                    true, true, 0, 0.002f, 0.15f, 12f, -2.5f, 0f);
            dynamics.setLimiterByChannelIndex(ch, lim);
        }
    }

    // ───────── state mutation ─────────

    public synchronized void setBand(int band, float db) {
        if (band < 0 || band >= bandDb.length) return;
        bandDb[band] = clamp(db, -MAX_BAND_DB, MAX_BAND_DB);
        presetName = "Custom*";
        applyState();
        persist();
    }

    public synchronized void setFilter(String kind, float freqHz, boolean on) {
        if ("hpf".equalsIgnoreCase(kind)) {
            hpfOn = on;
            hpfFreq = clamp(freqHz, 20f, 1000f);
        } else if ("lpf".equalsIgnoreCase(kind)) {
            lpfOn = on;
            lpfFreq = clamp(freqHz, 1000f, 20000f);
        } else return;
        presetName = "Custom*";
        applyState();
        persist();
    }

    public synchronized void setMaster(float db) {
        masterDb = clamp(db, -30f, 15f);
        presetName = "Custom*";
        applyState();
        persist();
    }

    public synchronized void setBass(int strength) {
        bassStrength = Math.max(0, Math.min(1000, strength));
        presetName = "Custom*";
        applyState();
        persist();
    }

    public synchronized void setLoudness(boolean on) {
        loudnessOn = on;
        presetName = "Custom*";
        applyState();
        persist();
    }

    public synchronized void setLimiter(boolean on) {
        limiterOn = on;
        presetName = "Custom*";
        applyState();
        persist();
    }

    public synchronized boolean applyPreset(String name) {
        if (name == null) return false;
        if (name.equalsIgnoreCase("Custom")) {
            String saved = prefs().getString(KEY_CUSTOM, "");
            if (saved == null || saved.isEmpty()) return false;
            restoreFromJson(saved);
            presetName = "Custom";
        } else if (name.equalsIgnoreCase("Flat")) {
            resetBands();
            hpfOn = false;
            lpfOn = false;
            masterDb = 0f;
            bassStrength = 0;
            loudnessOn = false;
            limiterOn = true;
            presetName = "Flat";
        } else if (name.equalsIgnoreCase("Voice")) {
            setBands(new float[]{-4f, -3f, -2f, 0f, 1f, 2f, 3f, 3f, 1f, 0f});
            hpfOn = true; hpfFreq = 100f; lpfOn = false;
            masterDb = 0f; bassStrength = 0; loudnessOn = false; limiterOn = true;
            presetName = "Voice";
        } else if (name.equalsIgnoreCase("Cab")) {
            setBands(new float[]{4f, 3f, 2f, 1f, 0f, 0f, -1f, -2f, -2f, -3f});
            hpfOn = true; hpfFreq = 60f; lpfOn = false;
            masterDb = 0f; bassStrength = 300; loudnessOn = true; limiterOn = true;
            presetName = "Cab";
        } else if (name.equalsIgnoreCase("Night")) {
            setBands(new float[]{-2f, -1f, 0f, 0f, 0f, -1f, -2f, -4f, -6f, -6f});
            hpfOn = false; lpfOn = false;
            masterDb = -6f; bassStrength = 0; loudnessOn = false; limiterOn = true;
            presetName = "Night";
        } else {
            return false;
        }
        applyState();
        persist();
        return true;
    }

    public synchronized void saveCustom() {
        prefs().edit().putString(KEY_CUSTOM, stateToJson()).apply();
        presetName = "Custom";
        persist();
    }

    public synchronized String getStateJson() {
        try {
            JSONObject o = new JSONObject(stateToJson());
            o.put("engine", engineKind);
            o.put("limiterSupported", dynamics != null);
            o.put("playing", player != null && isPlayingSafe());
            JSONArray centers = new JSONArray();
            for (float c : CENTERS_HZ) centers.put((int) c);
            o.put("bandCentersHz", centers);
            return o.toString();
        } catch (Exception e) {
            return "{\"engine\":\"" + engineKind + "\"}";
        }
    }

    public void play(final String uri) {
        if (player == null || uri == null || uri.trim().isEmpty()) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    player.reset();
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                    player.setDataSource(uri.trim());
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override public void onPrepared(MediaPlayer mp) { mp.start(); }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.w(TAG, "playback error " + what + "/" + extra);
                            return true;
                        }
                    });
                    player.prepareAsync();
                } catch (Exception e) {
                    Log.w(TAG, "play failed: " + e);
                }
            }
        });
    }

    public void stopPlayback() {
        if (player == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    if (player.isPlaying()) player.stop();
                    player.reset();
                } catch (Exception ignore) {}
            }
        });
    }

    private boolean isPlayingSafe() {
        try { return player.isPlaying(); } catch (Exception e) { return false; }
    }

    private void applyState() {
        // LoudnessEnhancer target gain follows the loudness toggle.
        if (loudness != null) {
            try {
                loudness.setTargetGain(loudnessOn ? 500 : 0); // +5 dB when on
                loudness.setEnabled(loudnessOn);
            } catch (Exception ignore) {}
        }

        if (dynamics != null) {
            try {
                for (int ch = 0; ch < 2; ch++) {
                    for (int b = 0; b < 10; b++) {
                        float gain = bandDb[b] + bassOffsetDb(b);
                        gain = clamp(gain, -24f, 24f);
                        dynamics.setPreEqBandByChannelIndex(ch, b,
                                new DynamicsProcessing.EqBand(true, CENTERS_HZ[b], gain));
                        dynamics.setPostEqBandByChannelIndex(ch, b,
                                new DynamicsProcessing.EqBand(true, CENTERS_HZ[b], filterShelfDb(b)));
                    }
                    DynamicsProcessing.Limiter lim = dynamics.getLimiterByChannelIndex(ch);
                    lim.setEnabled(limiterOn);
                    dynamics.setLimiterByChannelIndex(ch, lim);
                }
                dynamics.setInputGainAllChannelsTo(masterDb);
            } catch (Exception e) {
                Log.w(TAG, "DynamicsProcessing apply failed: " + e);
            }
        } else if (equalizer != null) {
            try {
                short bands = equalizer.getNumberOfBands();
                for (short b = 0; b < bands; b++) {
                    // getCenterFreq reports milliHertz
                    float centerHz = equalizer.getCenterFreq(b) / 1000f;
                    int slotIndex = nearestBandIndex(centerHz);
                    float gain = bandDb[slotIndex] + filterShelfDb(slotIndex);
                    equalizer.setBandLevel(b, (short) clamp(gain * 100f, -1500f, 1500f));
                }
            } catch (Exception e) {
                Log.w(TAG, "Equalizer apply failed: " + e);
            }
            if (bassBoost != null) {
                try {
                    bassBoost.setStrength((short) bassStrength);
                    bassBoost.setEnabled(true);
                } catch (Exception ignore) {}
            }
            if (player != null) {
                float lin = (float) Math.pow(10.0, Math.min(masterDb, 0f) / 20.0);
                try { player.setVolume(lin, lin); } catch (Exception ignore) {}
            }
        }
    }

    private float bassOffsetDb(int band) {
        if (bassStrength <= 0) return 0f;
        float amt = bassStrength / 1000f;
        if (band == 0) return 9f * amt;
        if (band == 1) return 5f * amt;
        return 0f;
    }

    private float filterShelfDb(int band) {
        float extra = 0f;
        if (hpfOn && CENTERS_HZ[band] < hpfFreq) extra -= 12f;
        if (lpfOn && CENTERS_HZ[band] > lpfFreq) extra -= 12f;
        return extra;
    }

    private int nearestBandIndex(float hz) {
        int best = 0;
        double bestDelta = Double.MAX_VALUE;
        for (int i = 0; i < CENTERS_HZ.length; i++) {
            double d = Math.abs(Math.log(hz / CENTERS_HZ[i]));
            if (d < bestDelta) { bestDelta = d; best = i; }
        }
        return best;
    }

    // ───────── persistence ─────────

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void loadPersisted() {
        String saved = prefs().getString(KEY_STATE, "");
        if (saved != null && !saved.isEmpty()) restoreFromJson(saved);
    }

    private void persist() {
        if (appContext == null) return;
        prefs().edit().putString(KEY_STATE, stateToJson()).apply();
    }

    private String stateToJson() {
        try {
            JSONObject o = new JSONObject();
            JSONArray bands = new JSONArray();
            for (float d : bandDb) bands.put(Math.round(d * 10f) / 10.0);
            o.put("bandsDb", bands);
            JSONObject hpf = new JSONObject();
            hpf.put("on", hpfOn);
            hpf.put("freqHz", hpfFreq);
            o.put("hpf", hpf);
            JSONObject lpf = new JSONObject();
            lpf.put("on", lpfOn);
            lpf.put("freqHz", lpfFreq);
            o.put("lpf", lpf);
            o.put("masterDb", masterDb);
            o.put("bassStrength", bassStrength);
            o.put("loudnessOn", loudnessOn);
            o.put("limiterOn", limiterOn);
            o.put("preset", presetName);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    private void restoreFromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            JSONArray bands = o.optJSONArray("bandsDb");
            if (bands != null) {
                for (int i = 0; i < Math.min(10, bands.length()); i++) {
                    bandDb[i] = clamp((float) bands.optDouble(i, 0), -MAX_BAND_DB, MAX_BAND_DB);
                }
            }
            JSONObject hpf = o.optJSONObject("hpf");
            if (hpf != null) { hpfOn = hpf.optBoolean("on", false); hpfFreq = (float) hpf.optDouble("freqHz", 80); }
            JSONObject lpf = o.optJSONObject("lpf");
            if (lpf != null) { lpfOn = lpf.optBoolean("on", false); lpfFreq = (float) lpf.optDouble("freqHz", 12000); }
            masterDb = clamp((float) o.optDouble("masterDb", 0), -30f, 15f);
            bassStrength = Math.max(0, Math.min(1000, o.optInt("bassStrength", 0)));
            loudnessOn = o.optBoolean("loudnessOn", false);
            limiterOn = o.optBoolean("limiterOn", true);
            presetName = o.optString("preset", "Flat");
        } catch (Exception e) {
            Log.w(TAG, "state restore failed: " + e);
        }
    }

    private void resetBands() {
        for (int i = 0; i < bandDb.length; i++) bandDb[i] = 0f;
    }

    private void setBands(float[] from) {
        for (int i = 0; i < bandDb.length && i < from.length; i++) bandDb[i] = from[i];
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
