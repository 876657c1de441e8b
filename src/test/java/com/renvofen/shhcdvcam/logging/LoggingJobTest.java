/*
 * Checks two logging behaviours through the real app: the About tab's switch that turns file
 * logging on and off, and CrashHandler's capture of an uncaught exception. DvrLog.INSTANCE is
 * shared by both tests and writes on its own executor, so a written line only shows once that
 * executor is idle. The switch test reads the same log file before and after switching off, and
 * compares both the size shown on screen and DvrLog's own size string. The crash test puts its own
 * default handler in place before CrashHandler.init, so it can see the exception handed on, and
 * puts the earlier handler back afterwards.
 */
package com.renvofen.shhcdvcam.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.dvr.CrashHandler;
import app.dvr.DvrLog;
import player2.AboutFragment;

/** Logging to file from the About tab's switch (size shown, cleared when switched off) and crash capture. */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobTest {
    /**
     * Tracks every activity the test opens so tearDown can end them all, whatever the test's
     * outcome.
     */
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    private static String read(File file) throws Exception {
        // A missing file reads as an empty string, so checks that the log has been deleted or
        // never written don't throw.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Waits until the logger's file writes are done and [text] is in the log. */
    private static void awaitLogged(File log, String text) throws Exception {
        // Polls every 20 ms for up to 10 s. Both conditions must hold at once: the text must be in
        // the file, and the executor must have no running task and nothing queued, so no write is
        // still under way when the caller goes on.
        long end = System.currentTimeMillis() + 10_000;
        while (!(read(log).contains(text)
                && DvrLog.INSTANCE.getExecutor().getActiveCount() == 0 && DvrLog.INSTANCE.getExecutor().getQueue().isEmpty())) {
            assertTrue("the wait for " + text + " timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void logSwitchWritesShowsSizeAndClears() throws Exception {
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        // Runs the main looper for 100 ms so the main screen's fragments, the About tab among
        // them, are attached before the loop below looks for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AboutFragment about = null;
        // Keeps the last AboutFragment found; if there is none, the next line throws a
        // NullPointerException and the test fails there.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof AboutFragment) about = (AboutFragment) f;
        CompoundButton logSwitch = about.requireView().findViewById(R.id.viewLogSwitch);
        TextView size = about.requireView().findViewById(R.id.viewLogSize);
        // The same file is read after the switch is turned on and again after it is turned off, so
        // the deletion check is made on the file that was written.
        File log = DvrLog.INSTANCE.getLogFile(null);
        assertFalse("file logging is off on a first start", logSwitch.isChecked());

        logSwitch.setChecked(true);
        DvrLog.INSTANCE.log("camera connected");
        awaitLogged(log, "camera connected");
        assertTrue(read(log).contains("camera connected"));
        // A log holding at least one line must report a size other than zero.
        assertNotEquals("0KB", DvrLog.INSTANCE.getLogSize());

        logSwitch.setChecked(false);
        assertFalse(log.exists());
        // The size label shows "0kb" in lower case, while DvrLog.getLogSize on the next line gives
        // "0KB"; both are asserted as they stand.
        assertEquals("0kb", size.getText().toString());
        assertEquals("0KB", DvrLog.INSTANCE.getLogSize());
        DvrLog.INSTANCE.log("not kept");
        // Gives any write queued by the line above 200 ms to land, so the check below really shows
        // that nothing is written while logging is off.
        Thread.sleep(200);
        assertFalse(read(log).contains("not kept"));
    }

    /** An uncaught exception is written to the log, handed on to the handler before it, and the process ends. */
    @Test
    public void crashIsLoggedHandedOnAndEndsTheProcess() throws Exception {
        DvrLog.INSTANCE.setFileLogEnabled(true);
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before CrashHandler.init, so this is the handler the CrashHandler finds in
        // place and hands the exception on to; the list then lets the test check that the same
        // exception arrived exactly once.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        IllegalStateException crash = new IllegalStateException("camera gone");
        try {
            CrashHandler handler = new CrashHandler();
            handler.init(RuntimeEnvironment.getApplication());
            // init must make the CrashHandler itself the process-wide default handler.
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            handler.uncaughtException(Thread.currentThread(), crash);
        } finally {
            // Puts back the handler that was in place before the test even when an assertion
            // fails, so later tests don't have their exceptions swallowed into this list.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String text = read(DvrLog.INSTANCE.getLogFile(null));
        assertTrue(text.contains("FATAL EXCEPTION: " + Thread.currentThread().getName()));
        assertTrue(text.contains("IllegalStateException: camera gone"));
        assertEquals(List.of(crash), handedOn);
        // Under Robolectric the kill is only recorded, so the JVM keeps running and the test can
        // confirm the process was asked to end.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
