/*
 * Opens FourGActivity with no 4G account signed in and waits for the page to start an activity for
 * a result. That request must target FourGAuthActivity in login mode. OpenPages holds each opened
 * page so tearDown can end it.
 */
package com.renvofen.shhcdvcam.fourg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melvira.hdcardvr.OpenPages;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The 4G page asks for the 4G sign-in first when no account is signed in. */
@RunWith(RobolectricTestRunner.class)
public class FourGAccountPageTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    @Test
    public void withoutAnAccountTheSignInOpens() throws InterruptedException {
        FourGActivity page = pages.open(Robolectric.buildActivity(FourGActivity.class)).get();
        ShadowActivity.IntentForResult next = null;
        // This is a five-second real-time deadline. Each pass idles the main looper for 100 ms of
        // simulated time, then sleeps 20 ms of real time so background work can post back.
        long end = System.currentTimeMillis() + 5000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(page).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        assertNotNull("the 4G sign-in did not open", next);
        Intent intent = next.intent;
        // The component class and the auth-mode extra together say which page opens and in which
        // mode.
        assertEquals(FourGAuthActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FourGAuthActivity.MODE_LOGIN, intent.getStringExtra(FourGAuthActivity.EXTRA_AUTH_MODE));
    }
}
