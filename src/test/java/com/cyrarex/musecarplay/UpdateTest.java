/*
 * Checks the app's self-update against update files served by TestApp's Server under /update/.
 * RecordingSession stands in for the installer session, so the test can see the bytes written and
 * whether commit happened. A newer versionCode is staged at start and installed on request; an
 * equal one stages nothing, and installUpdate then only shows a toast.
 */
package com.cyrarex.musecarplay;

import static com.cyrarex.musecarplay.TestApp.*;
import static org.junit.Assert.*;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.RecordingSession.class)
public class UpdateTest {
    /** An installer session that keeps what is written to it and whether it was committed. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so the test can read what the app wrote after the app has finished with its
         * session.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        static IntentSender committed;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) { return written; }

        @Implementation
        protected void fsync(OutputStream out) { }

        @Implementation
        protected void commit(IntentSender statusReceiver) { committed = statusReceiver; }
    }

    @After
    public void stopServer() { Server.stop(); }

    private static Server serverWithVersion(int versionCode) throws Exception {
        Server server = new Server();
        // The apk field names the file the app fetches next, served here at /update/muse.apk.
        server.files.put("/update/version.json", ("{\"versionCode\":" + versionCode
            + ",\"versionName\":\"1.8\",\"apk\":\"muse.apk\"}").getBytes());
        server.files.put("/update/muse.apk", "APK BYTES".getBytes());
        return server;
    }

    @Test
    public void aNewerVersionIsStagedAndInstalledThroughAnInstallerSession() throws Exception {
        serverWithVersion(18);
        MainActivity a = start();
        await(() -> bridge(a).getUpdateState().contains("\"staged\":true"));
        JSONObject state = new JSONObject(bridge(a).getUpdateState());
        assertEquals(18, state.getInt("versionCode"));
        // 17 is the app's own versionCode, below the served 18, so staging is expected.
        assertEquals(17, state.getInt("installedCode"));
        bridge(a).installUpdate();
        idle();
        assertEquals("APK BYTES", RecordingSession.written.toString());
        assertNotNull(RecordingSession.committed);
    }

    @Test
    public void aVersionNoNewerThanTheInstalledOneStagesNothing() throws Exception {
        serverWithVersion(17);
        // Reset so that a commit from an earlier test can't satisfy the null check below.
        RecordingSession.committed = null;
        MainActivity a = start();
        // Runs a check directly on the test thread before the state is read.
        UpdateManager.check(a);
        assertFalse(new JSONObject(bridge(a).getUpdateState()).getBoolean("staged"));
        bridge(a).installUpdate();
        idle();
        assertEquals("No update staged", ShadowToast.getTextOfLatestToast());
        assertNull(RecordingSession.committed);
    }
}
