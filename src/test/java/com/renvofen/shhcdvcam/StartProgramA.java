/*
 * Runs the app's start-up under Robolectric with native graphics and saves two screenshots. The
 * splash is built, set up and drawn first. The intent it starts is then given to a new
 * MainActivity, whose window is drawn once the main looper has been idled. Both images go through
 * snapshot, which fixes the window size before drawing.
 */
package com.renvofen.shhcdvcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import com.renvofen.shhcdvcam.ui.activity.StartUpActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts program A (not a test; see README "Starting program A"): the Application from the manifest,
 * the splash, then the activity it opens; writes target/program-a-splash.png and target/program-a.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgramA {

    @Test
    public void start() throws Exception {
        StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        snapshot(splash.getWindow().getDecorView(), "target/program-a-splash.png");
        // Waits on the splash for its next started activity, with a limit of 5000. A null result
        // means the splash started nothing, and the run stops with an error.
        Intent next = ProgramA.awaitNextActivity(splash, 5000);
        if (next == null) throw new AssertionError("the splash opened no activity");
        // The intent the splash started is passed to MainActivity, so any extras the splash put on
        // it reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs posted work so the window is drawn in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        snapshot(main.getWindow().getDecorView(), "target/program-a.png");
    }

    private static void snapshot(View root, String path) throws Exception {
        int w = 720, h = 1280;
        // EXACTLY specs force the root to 720×1280, whatever its layout asks for. Layout must
        // follow measure before draw has sizes to use.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist. The PNG format ignores the
        // quality value of 100.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
