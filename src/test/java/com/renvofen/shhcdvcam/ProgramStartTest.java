/*
 * Checks under Robolectric that program A's application is AppContext and that its start has
 * published itself through BaseApp.get. It then opens StartUpActivity and waits up to five seconds
 * for it to start MainActivity. MainActivity is opened with that same intent, and its fragments
 * are counted. Every page is opened through OpenPages, so tearDown ends them.
 */
package com.renvofen.shhcdvcam;

import com.melvira.hdcardvr.OpenPages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drameria.common.base.BaseApp;
import com.renvofen.shhcdvcam.app.AppContext;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import com.renvofen.shhcdvcam.ui.activity.StartUpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Program A starts from its manifest: AppContext.onCreate runs and the splash goes on to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    @Test
    public void splashOpensMainActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppContext);
        // BaseApp.onCreate (run by AppContext.onCreate) publishes the instance.
        assertSame(app, BaseApp.get());

        ActivityController<StartUpActivity> splash = pages.open(Robolectric.buildActivity(StartUpActivity.class));
        // The splash's delay runs on real threads, so the looper is driven in a loop; null after
        // 5000 ms means no activity was started.
        Intent next = ProgramA.awaitNextActivity(splash.get(), 5000);
        assertNotNull("the splash opened no activity", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the splash's own intent, so any extras it set reach MainActivity.
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class, next)).get();
        // Runs pending main-looper work, so the fragment transactions are committed before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The three tabs are loaded into the content frame.
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
    }
}
