package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.SplittingSmsManager.class)
public class BridgeTest {
    /** The host has no SMS service to split a message: 160 characters a part here. */
    @Implements(SmsManager.class)
    public static class SplittingSmsManager extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 160) parts.add(text.substring(i, Math.min(text.length(), i + 160)));
            return parts;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static ResolveInfo activity(String pkg) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        return r;
    }

    private static RoboCursor cursor(String[] columns, Object[]... rows) {
        RoboCursor c = new RoboCursor();
        c.setColumnNames(java.util.Arrays.asList(columns));
        c.setResults(rows);
        return c;
    }

    @Test
    public void speakTextSpeaksOnceTheEngineIsReady() {
        MuseBridge b = bridge(start());
        assertEquals("unavailable", b.speakText(" "));
        assertEquals("starting", b.speakText("Next stop"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Next stop", shadowOf(tts).getLastSpokenText());
        assertEquals("speaking", b.speakText("Turn left"));
        assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void dialCallAndNavigateStartTheirApps() {
        MuseBridge b = bridge(start());
        b.dial("  ");
        idle();
        assertEquals("No number to dial", ShadowToast.getTextOfLatestToast());
        b.dial(" 555 0100 ");
        assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555%200100")).toUri(0), nextStarted().toUri(0));
        assertEquals("dialer", b.callNumber("555 0100"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        grant(Manifest.permission.CALL_PHONE);
        assertEquals("calling", b.callNumber("555 0100"));
        assertEquals("tel:555%200100", nextStarted().getDataString());

        shadowOf(app).checkActivities(true);
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=1%20Main%20St"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(geo, activity("com.maps"));
        b.navigate("1 Main St");
        assertEquals(geo.getData(), nextStarted().getData());
    }

    @Test
    public void callLogAndSmsNeedTheirPermissions() throws Exception {
        MainActivity a = start();
        MuseBridge b = bridge(a);
        assertEquals("{\"error\":\"permission\"}", b.getCallLog());
        assertEquals("{\"error\":\"permission\"}", b.getSmsThreads());
        assertEquals("permission", b.sendSms("555", "hi"));
        b.requestPhonePerms();
        idle();
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS);
        RoboCursor calls = cursor(new String[] { "name", "number", "type", "date", "duration" },
            new Object[] { null, "555", 1, 20L, 61L });
        shadowOf(app.getContentResolver()).setCursor(calls);
        assertEquals("{\"calls\":[{\"name\":\"\",\"number\":\"555\",\"type\":1,\"date\":20,\"duration\":61}]}",
            b.getCallLog());
        // the platform's provider takes the limit as a URI parameter; LIMIT in the sort order is refused
        assertEquals("40", calls.uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY));
        assertEquals("date DESC", calls.sortOrder);
        String[] sms = { "thread_id", "address", "body", "date" };
        shadowOf(app.getContentResolver()).setCursor(Telephony.Sms.CONTENT_URI, cursor(sms,
            new Object[] { 7L, "555", "See you", 30L }, new Object[] { 7L, "555", "Hi", 20L },
            new Object[] { 8L, "556", "x".repeat(100), 10L }));
        JSONObject threads = new JSONObject(b.getSmsThreads());
        assertEquals(2, threads.getJSONArray("threads").length());
        assertEquals(90, threads.getJSONArray("threads").getJSONObject(1).getString("snippet").length());
        shadowOf(app.getContentResolver()).setCursor(Telephony.Sms.CONTENT_URI, cursor(
            new String[] { "body", "type", "date" }, new Object[] { "Hi", 1, 20L }));
        assertEquals("{\"messages\":[{\"body\":\"Hi\",\"type\":1,\"date\":20}]}", b.getSmsThread("7"));

        assertEquals("failed", b.sendSms(" ", "hi"));
        assertEquals("sent", b.sendSms(" 555 ", "On my way"));
        SmsManager sm = SmsManager.getDefault();
        assertEquals("555", shadowOf(sm).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("sent", b.sendSms("555", "y".repeat(300)));
        assertEquals(2, shadowOf(sm).getLastSentMultipartTextMessageParams().getParts().size());
    }

    @Test
    public void theSystemTile() throws Exception {
        MainActivity a = start();
        MuseBridge b = bridge(a);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        JSONObject state = new JSONObject(b.sysGetState());
        assertEquals(5, state.getInt("vol"));
        assertFalse(state.getBoolean("admin") || state.getBoolean("home") || state.getBoolean("bt"));
        assertEquals(6, new JSONObject(b.sysVolume(1)).getInt("vol"));
        assertEquals(5, new JSONObject(b.sysVolume(-1)).getInt("vol"));

        assertEquals("admin_requested", b.sysScreenOff());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextStarted().getAction());
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
            .setActiveAdmin(new ComponentName(app, SysAdminReceiver.class));
        assertEquals("locked", b.sysScreenOff());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        assertEquals("perm_requested", b.sysBluetooth());
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("enable_requested", b.sysBluetooth());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("settings", b.sysBluetooth());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted().getAction());

        assertEquals("panel", b.sysWifi());
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted().getAction());

        RoleManager roles = (RoleManager) app.getSystemService(Context.ROLE_SERVICE);
        assertEquals("unavailable", b.sysRequestHome());
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        assertEquals("requested", b.sysRequestHome());
        assertNotNull(nextStarted());
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        assertEquals("held", b.sysRequestHome());
        assertTrue(new JSONObject(b.sysGetState()).getBoolean("home"));
    }

    @Test
    public void cameraViews() {
        MuseBridge b = bridge(start());
        assertEquals("rear", b.camGetView());
        assertEquals("state_only", b.camSelect("front"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.syu.frontcamera"), activity("com.syu.frontcamera"));
        assertEquals("launched:com.syu.frontcamera", b.camSelect(" Front "));
        assertEquals("com.syu.frontcamera", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("front", b.camGetView());
        assertEquals("state_only", b.camSelect("trailer"));
        assertEquals("state_only", b.camSelect("sky"));
        assertEquals("state_only", b.camSelect(null));
        assertEquals("trailer", b.camGetView());
        assertEquals("firmware", b.camSelect("rear"));
    }

    @Test
    public void brightnessVersionToastAndLog() {
        MainActivity a = start();
        MuseBridge b = bridge(a);
        b.setBrightness(150);
        idle();
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0);
        b.setBrightness(1);
        idle();
        assertEquals(0.05f, a.getWindow().getAttributes().screenBrightness, 1e-6);
        b.setBrightness(-1);
        idle();
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
        assertEquals("{\"versionCode\":17,\"versionName\":\"1.7\"}", b.getAppVersion());
        b.toast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        b.log("page ready");
        assertEquals("page ready", ShadowLog.getLogsForTag("MusePage").get(0).msg);
    }
}
