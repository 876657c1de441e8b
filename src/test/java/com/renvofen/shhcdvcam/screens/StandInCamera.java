package com.renvofen.shhcdvcam.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.preference.PreferenceAdapter;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import standin.camera.MStarCameraStandIn;

/**
 * One MStar camera stand-in for all the camera screen tests of a run: the app reaches cameras on
 * their fixed ports (80, 8000), which a stopped server may keep busy for a while, so it is started
 * once and its folder of recorded files is emptied before each test.
 */
public final class StandInCamera {
    /** This part's loopback address: the stand-in binds it and the tests point the camera host at it. */
    static final String HOST = "127.0.0.61";
    private static File root;
    private static MStarCameraStandIn camera;

    private StandInCamera() {
    }

    /** The running stand-in, its folder emptied. */
    static synchronized MStarCameraStandIn fresh() throws IOException {
        if (camera == null) {
            root = Files.createTempDirectory("standin-camera").toFile();
            camera = new MStarCameraStandIn(root);
            camera.start(HOST, 80, 8000);
        }
        File[] children = root.listFiles();
        if (children != null) for (File child : children) delete(child);
        return camera;
    }

    interface Check { boolean ok(); }

    /** Runs the main looper until the check holds, 15 s at most. */
    static void await(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!check.ok()) {
            assertTrue("the wait timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Opens the settings page, as its menu entry does, and waits for the camera's rows; the test closes it. */
    public static ActivityController<ContentActivity> openSettings() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_SETTINGS);
        ActivityController<ContentActivity> page = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        await(() -> {
            RecyclerView list = page.get().findViewById(R.id.viewRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        return page;
    }

    /** Taps the settings row of that key, as the user does: lays the list out and clicks the row. */
    public static void clickSettingsRow(RecyclerView list, String key) {
        PreferenceAdapter adapter = (PreferenceAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getPreferences().size(); i++) if (key.equals(adapter.getPreferences().get(i).getKey())) row = i;
        if (row < 0) throw new AssertionError("the settings list has no row " + key);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 8000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** The stand-in's folder of recorded files. */
    static synchronized File root() {
        return root;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
