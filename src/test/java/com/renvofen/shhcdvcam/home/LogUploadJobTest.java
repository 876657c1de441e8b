/*
 * Checks that MainActivity, once consent is recorded, uploads the diagnostic log to a local
 * AppServer and then deletes the file. Between startServer and stopServer the upload host property
 * points at that server. The test writes a one-line log, opens the page and polls until the file
 * is gone. It then inspects the objects and callback values the server stored.
 */
package com.renvofen.shhcdvcam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.AppSettings;
import app.dvr.DvrLog;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import com.melvira.hdcardvr.OpenPages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.app.AppServer;

/** On a start after the consent, the home shell uploads the diagnostic log: token, then the upload; the log is gone after. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadJobTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    private final AppServer server = new AppServer();

    @Before
    public void startServer() throws Exception {
        server.start("127.0.0.71", 0);
        System.setProperty("dashcam.upload.host", "http://127.0.0.71:" + server.port());
    }

    @After
    public void stopServer() {
        System.clearProperty("dashcam.upload.host");
        server.stop();
    }

    @Test
    public void logIsUploadedThenDeleted() throws Exception {
        // Consent is recorded before the page opens, so the start counts as one after consent.
        AppSettings.getInstance().setAgreed(true);
        File log = DvrLog.INSTANCE.getOssLogFile(null);
        Files.write(log.toPath(), "camera lost\n".getBytes(StandardCharsets.UTF_8));
        pages.open(Robolectric.buildActivity(MainActivity.class));
        // Waits up to fifteen seconds; the file disappearing is the sign that the upload finished.
        long end = System.currentTimeMillis() + 15000;
        while (log.exists() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertFalse("the log was not uploaded", log.exists());
        // Exactly one object reached the server, under a key with the logs/logs/ prefix and with
        // content beginning with the written line.
        assertEquals(1, server.objects().size());
        String key = server.objects().keySet().iterator().next();
        assertTrue(key.startsWith("logs/logs/"));
        assertTrue(new String(server.objects().get(key), StandardCharsets.UTF_8).startsWith("camera lost\n"));
        // The callback names the phone (no spaces), as the token request did.
        String mid = server.callbacks().get(key);
        // The pattern wants mid= and a run with no spaces, then a number and two more comma-free
        // fields, each followed by a comma.
        assertTrue(mid, mid.matches("mid=[^ ]+,\\d+,[^,]+,[^,]+,"));
    }
}
