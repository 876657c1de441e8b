/*
 * Drives ContentActivity's feedback page against an AppServer on a free loopback port. The
 * server's URL goes into dashcam.app.host before each test and is removed after. Each test fills
 * the question, contact-type and contact fields and clicks send. It then polls the server's
 * received forms while advancing Robolectric's main looper and sleeping real time. The checks
 * cover a full send, the signed-in token kept out of the cache log, no send for an empty question,
 * and a phone contact that must be digits.
 */
package com.renvofen.shhcdvcam.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import org.robolectric.RuntimeEnvironment;

import com.drameria.common.ex.ViewExKt;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.melvira.hdcardvr.OpenPages;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AppSettings;
import standin.app.AppServer;

/** About → feedback: the question and contact reach the app server (stand-in); an empty question is not sent. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer();
        // Port 0 lets the system pick a free port, which port() then reads back for the host URL.
        server.start(0);
        System.setProperty("dashcam.app.host", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.clearProperty("dashcam.app.host");
        server.stop();
    }

    /**
     * Opens ContentActivity on its feedback page and idles the main looper, so the page's views
     * exist before fields are filled.
     */
    private ContentActivity openFeedback() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("startType", ContentActivity.TYPE_FEEDBACK);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void feedbackIsSent() throws InterruptedException {
        ContentActivity activity = openFeedback();
        ((EditText) activity.findViewById(R.id.viewQuestionInput)).setText("The map stays blank");
        ((RadioButton) activity.findViewById(R.id.rbEmail)).setChecked(true);
        ((EditText) activity.findViewById(R.id.viewInputContact)).setText("driver@example.com");
        activity.findViewById(R.id.viewSend).performClick();
        // Each round moves the looper clock 100 ms for posted work and sleeps 20 ms so the server
        // thread can take the form. The wait ends after 10 s of real time.
        long end = System.currentTimeMillis() + 10000;
        while (server.feedback().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, server.feedback().size());
        // With rbEmail checked, the question arrives as consult and the contact as email.
        Map<String, String> form = server.feedback().get(0);
        assertEquals("The map stays blank", form.get("consult"));
        assertEquals("driver@example.com", form.get("email"));
    }

    /** Signed in, the feedback carries the user's token; the request log names the header but not the token. */
    @Test
    public void theTokenStaysOutOfTheLog() throws Exception {
        AppSettings.getInstance().setToken("5e1f2a9c-signed-in");
        ContentActivity activity = openFeedback();
        ((EditText) activity.findViewById(R.id.viewQuestionInput)).setText("The map stays blank");
        ((RadioButton) activity.findViewById(R.id.rbEmail)).setChecked(true);
        ((EditText) activity.findViewById(R.id.viewInputContact)).setText("driver@example.com");
        // Empties the map of last click times kept by the view extension, so this send is not
        // judged against clicks made earlier.
        ViewExKt.getLastClickTimes().clear();
        activity.findViewById(R.id.viewSend).performClick();
        // The request log sits in the app's cache folder. The loop re-reads it each round until it
        // names the Authorization header and the form has arrived.
        File log = new File(activity.getCacheDir(), "AutoDVR_log.txt");
        String text = "";
        long end = System.currentTimeMillis() + 10000;
        while ((server.feedback().isEmpty() || !text.contains("Authorization")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        assertEquals(1, server.feedback().size());
        assertTrue(text, text.contains("Authorization"));
        // The header name must appear in the log, but the token value set above must not.
        assertFalse(text, text.contains("5e1f2a9c-signed-in"));
    }

    @Test
    public void emptyQuestionIsNotSent() throws InterruptedException {
        ContentActivity activity = openFeedback();
        ((EditText) activity.findViewById(R.id.viewInputContact)).setText("driver@example.com");
        activity.findViewById(R.id.viewSend).performClick();
        // Nothing should arrive, so this waits a fixed 500 ms of looper time and 300 ms of real
        // time instead of polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(300);
        assertTrue(server.feedback().isEmpty());
    }

    @Test
    public void phoneContactMustBeDigits() throws InterruptedException {
        ContentActivity activity = openFeedback();
        ((EditText) activity.findViewById(R.id.viewQuestionInput)).setText("The map stays blank");
        ((RadioButton) activity.findViewById(R.id.rbPhone)).setChecked(true);
        ((EditText) activity.findViewById(R.id.viewInputContact)).setText("call me");
        // This first send has a non-digit phone contact. The later check for exactly one form
        // shows it was not sent.
        activity.findViewById(R.id.viewSend).performClick();
        // Cleared so the second click, made right after the first, is handled.
        ViewExKt.getLastClickTimes().clear();
        ((EditText) activity.findViewById(R.id.viewInputContact)).setText("13800138000");
        activity.findViewById(R.id.viewSend).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (server.feedback().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Keeps waiting after the first form arrives, so a late extra form would still show up in
        // the size check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(300);
        assertEquals(1, server.feedback().size());
        // With rbPhone checked, the contact arrives as phoneNumber.
        assertEquals("13800138000", server.feedback().get(0).get("phoneNumber"));
    }
}
