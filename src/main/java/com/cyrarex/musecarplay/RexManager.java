package com.cyrarex.musecarplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rex, the voice assistant. Listens once with SpeechRecognizer, answers from what the app holds
 * (the cached route: the next stop not done, and how many stops are left), speaks the answer
 * with TextToSpeech and keeps the last question and answer. Created by MainActivity.
 */
public final class RexManager {
    private static final String TAG = "MuseRex";
    private static volatile RexManager instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextToSpeech tts;
    private volatile boolean modelReady = false;
    private volatile boolean listening = false;
    private volatile String lastQuestion = "";
    private volatile String lastAnswer = "";
    private SpeechRecognizer recognizer;

    private RexManager(Context context) {
        this.context = context;
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) return;
                try { tts.setLanguage(Locale.US); } catch (Exception ignored) {}
                modelReady = true;
            }
        });
    }

    /** Creates Rex for the activity (its recognizer runs on the activity's UI thread). */
    public static RexManager create(Context activity) {
        instance = new RexManager(activity);
        return instance;
    }

    public static RexManager get() { return instance; }

    /** Listens once; the recognised text is asked. */
    public void listen() {
        main.post(new Runnable() { @Override public void run() {
            try {
                if (recognizer == null) {
                    recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                    recognizer.setRecognitionListener(new Listener());
                }
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                recognizer.startListening(i);
                listening = true;
            } catch (Exception e) {
                listening = false;
                Log.w(TAG, "listen failed", e);
            }
        }});
    }

    public void stopListening() {
        main.post(new Runnable() { @Override public void run() {
            try { if (recognizer != null) recognizer.stopListening(); }
            catch (Exception e) { Log.w(TAG, "stop failed", e); }
            listening = false;
        }});
    }

    /** Answers, speaks and keeps the question and answer. */
    public void ask(String question) {
        String answer = answer(question);
        lastQuestion = question;
        lastAnswer = answer;
        Log.i(TAG, "asked: " + question + " -> " + answer);
        if (modelReady) {
            try { tts.speak(answer, TextToSpeech.QUEUE_FLUSH, null, "muse-rex"); }
            catch (Exception e) { Log.w(TAG, "speak failed", e); }
        }
    }

    private String answer(String question) {
        String help = "I can tell you your next stop and how many stops are left"
            + " once the route has synced.";
        String q = question.toLowerCase(Locale.US);
        if (!(q.contains("stop") || q.contains("next") || q.contains("left")
                || q.contains("route"))) return help;
        try {
            String data = SyncManager.readCache(context);
            JSONArray route = data == null ? null : new JSONObject(data).optJSONArray("route");
            if (route == null || route.length() == 0) return help;
            JSONObject next = null;
            int left = 0;
            for (int i = 0; i < route.length(); i++) {
                JSONObject s = route.getJSONObject(i);
                if (s.optBoolean("done", false)) continue;
                left++;
                if (next == null) next = s;
            }
            if (next == null) return "All " + route.length() + " stops are done.";
            String addr = next.optString("address", next.optString("addr", ""));
            String name = next.optString("name", "");
            return "Next stop: " + (name.isEmpty() ? addr : name + ", " + addr) + ". "
                + left + (left == 1 ? " stop" : " stops") + " left.";
        } catch (Exception e) {
            return help;
        }
    }

    /** { modelReady, listening, question, answer }. */
    public String stateJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("modelReady", modelReady);
            o.put("listening", listening);
            o.put("question", lastQuestion);
            o.put("answer", lastAnswer);
        } catch (Exception ignored) {}
        return o.toString();
    }

    private class Listener implements RecognitionListener {
        @Override public void onResults(Bundle results) {
            listening = false;
            ArrayList<String> heard =
                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (heard != null && !heard.isEmpty() && !heard.get(0).trim().isEmpty())
                ask(heard.get(0).trim());
        }
        @Override public void onError(int error) {
            listening = false;
            Log.w(TAG, "recognition error " + error);
        }
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}
    }
}
