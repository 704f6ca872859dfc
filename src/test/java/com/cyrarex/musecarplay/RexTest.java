package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RexTest {
    @Test
    public void rexAnswersFromTheCachedRouteAndSpeaks() throws Exception {
        MainActivity a = start();
        bridge(a).rexAsk("What is my next stop?");
        assertTrue(new JSONObject(bridge(a).rexState()).getString("answer").startsWith("I can tell you"));
        writeCache(ROUTE);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge(a).rexAsk("  What is my next stop?  ");
        JSONObject state = new JSONObject(bridge(a).rexState());
        assertTrue(state.getBoolean("modelReady"));
        assertEquals("What is my next stop?", state.getString("question"));
        assertEquals("Next stop: Zoo, 2 Zoo Dr. 2 stops left.", state.getString("answer"));
        assertEquals(state.getString("answer"), shadowOf(tts).getLastSpokenText());
        bridge(a).rexAsk("Play some jazz");
        assertTrue(new JSONObject(bridge(a).rexState()).getString("answer").startsWith("I can tell you"));
    }

    @Test
    public void whatRexHearsIsAsked() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        MainActivity a = start();
        bridge(a).rexListen();
        idle();
        assertTrue(new JSONObject(bridge(a).rexState()).getBoolean("listening"));
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
            new ArrayList<>(Arrays.asList("how many stops are left")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        JSONObject state = new JSONObject(bridge(a).rexState());
        assertFalse(state.getBoolean("listening"));
        assertEquals("how many stops are left", state.getString("question"));
    }

    @Test
    public void withoutTheMicrophonePermissionRexListenAsksForIt() {
        MainActivity a = start();
        bridge(a).rexListen();
        idle();
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void dictatedTextReachesThePage() {
        MainActivity a = start();
        bridge(a).voiceCompose();
        idle();
        Intent speech = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(a).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
            RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("On my way \"soon\""))));
        idle();
        assertEquals("window.museVoiceText && museVoiceText(\"On my way \\\"soon\\\"\")",
            shadowOf(web(a)).getLastEvaluatedJavascript());
    }
}
