package com.cyrarex.musecarplay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The app: the page (assets/index.html) in a WebView with MuseBridge as its JavaScript
 * interface, the native map over it, the DSP engine, the connectivity and Bluetooth watchers,
 * and the requests that need an activity (permissions, camera, speech recognition).
 */
public class MainActivity extends Activity {
    private static final String TAG = "MuseMain";
    public static final String PAGE_URL = "file:///android_asset/index.html";
    public static final String BRIDGE_NAME = "MuseBridge";
    private static final int REQ_WAR_DRIVE = 4140;
    private static final int REQ_REX_AUDIO = 4141;
    private static final int REQ_STOP_PHOTO = 4142;
    private static final int REQ_VOICE = 4143;

    private WebView webView;
    private MuseBridge bridge;
    private MapOverlay mapOverlay;
    private ConnectivityWatchdog watchdog;
    private BluetoothMonitor bluetoothMonitor;
    private String photoAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashGuard.install(getApplicationContext());

        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new MuseBridge(this);
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        root.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        webView.loadUrl(PAGE_URL);

        mapOverlay = new MapOverlay(this, webView);
        DspEngine.get().init(this);
        RexManager.create(this);

        watchdog = new ConnectivityWatchdog(this, new ConnectivityWatchdog.Listener() {
            @Override public void onConnectivityChanged(boolean online) {
                if (online) onlineWork();
            }
        });
        watchdog.start();
        bluetoothMonitor = new BluetoothMonitor(this, null);
        bluetoothMonitor.start();
        onlineWork();
    }

    /**
     * Off the UI thread: delivers queued events and photos, syncs the route (the page's
     * museSynced() is called when new data arrived) and checks for an update.
     */
    private void onlineWork() {
        final Context app = getApplicationContext();
        EventManager.flush(app);
        PhotoManager.retryPending(app);
        new Thread(new Runnable() { public void run() {
            if (SyncManager.sync(app)) callPage("museSynced()");
            UpdateManager.check(app);
        }}, "muse-sync").start();
    }

    /** Runs a statement of the page's script if the page defines its function. */
    private void callPage(final String call) {
        final String fn = call.substring(0, call.indexOf('('));
        runOnUiThread(new Runnable() { public void run() {
            if (webView != null)
                webView.evaluateJavascript("window." + fn + " && " + call, null);
        }});
    }

    public MapOverlay getMapOverlay() { return mapOverlay; }

    // ---- War drive ----------------------------------------------------------

    public void requestWarDriveStart() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startForegroundService(new Intent(this, WarDriveService.class));
        } else {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_WAR_DRIVE);
        }
    }

    public void stopWarDrive() {
        stopService(new Intent(this, WarDriveService.class));
    }

    // ---- Rex, dictation, stop photo ------------------------------------------

    public void requestRexStart() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            RexManager.get().listen();
        } else {
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_REX_AUDIO);
        }
    }

    /** Dictation for an SMS: the recognised text goes to the page's museVoiceText(text). */
    public void requestVoiceCompose() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say your message");
        launchForResult(i, REQ_VOICE, "No speech recognition on this unit");
    }

    /** Camera picture of a finished stop, kept by PhotoManager for the address. */
    public void requestStopPhoto(String address) {
        if (address == null || address.trim().isEmpty()) {
            Toast.makeText(this, "No stop address", Toast.LENGTH_SHORT).show();
            return;
        }
        photoAddress = address;
        launchForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_STOP_PHOTO,
            "No camera app on this unit");
    }

    private void launchForResult(Intent i, int request, String unavailable) {
        try {
            startActivityForResult(i, request);
        } catch (Exception e) {
            Log.w(TAG, "launch failed", e);
            Toast.makeText(this, unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_VOICE) {
            ArrayList<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (heard != null && !heard.isEmpty())
                callPage("museVoiceText(" + JSONObject.quote(heard.get(0)) + ")");
        } else if (requestCode == REQ_STOP_PHOTO && photoAddress != null) {
            Bitmap picture = (Bitmap) data.getParcelableExtra("data");
            if (picture == null) return;
            PhotoManager.save(getApplicationContext(), photoAddress, picture);
            callPage("museStopPhoto(" + JSONObject.quote(photoAddress) + ")");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) return;
        if (requestCode == REQ_WAR_DRIVE) requestWarDriveStart();
        else if (requestCode == REQ_REX_AUDIO) RexManager.get().listen();
    }

    /** The installer's status: its confirmation screen is shown when it asks for the user. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (UpdateManager.ACTION_INSTALL_STATUS.equals(intent.getAction())
                && intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -99)
                == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try { startActivity(confirm); }
                catch (Exception e) { Log.w(TAG, "installer confirmation failed", e); }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapOverlay.onResume();
    }

    @Override
    protected void onPause() {
        mapOverlay.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapOverlay.onDetach();
        watchdog.stop();
        bluetoothMonitor.stop();
        bridge.shutdownSpeech();
        super.onDestroy();
    }
}
