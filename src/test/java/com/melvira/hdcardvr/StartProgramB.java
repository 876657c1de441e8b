/*
 * Renders program B's first screen to target/program-b.png. It starts MstarCameraActivity and
 * draws the window's decor view onto a 720 by 1280 canvas. If a dialog is showing, it darkens that
 * picture and draws the dialog centred on top, at nine tenths of the width. Nothing is asserted;
 * the run only writes the image.
 */
package com.melvira.hdcardvr;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts program B (not a test; README "Starting program B"): the Application from the manifest,
 * then MstarCameraActivity; writes target/program-b.png, the preview screen with the consent
 * dialog over it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgramB {
    /**
     * The picture's size in px; the activity and dialog are laid out for it regardless of the
     * device configuration.
     */
    private static final int W = 720, H = 1280;

    @Test
    public void start() throws Exception {
        MstarCameraActivity activity = Robolectric.buildActivity(MstarCameraActivity.class).setup().get();
        Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // The activity fills the whole canvas starting at the top-left corner.
        draw(activity.getWindow().getDecorView(), canvas, W, H, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // 0x99000000 is black at alpha 153 of 255, which dims the screen behind the dialog.
            canvas.drawColor(0x99000000);
            View decor = dialog.getWindow().getDecorView();
            // For example, 720 × 9 / 10 = 648 px wide.
            int w = W * 9 / 10;
            // Height is capped at 1280 × 8 / 10 = 1024 px, so the dialog takes its content's
            // height up to that limit.
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(H * 8 / 10, View.MeasureSpec.AT_MOST));
            // Centres the dialog: x = (720 − 648) / 2 = 36, and y splits the remaining height
            // evenly. draw() then fixes the measured height exactly.
            draw(decor, canvas, w, decor.getMeasuredHeight(), (W - w) / 2, (H - decor.getMeasuredHeight()) / 2);
        }
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/program-b.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/program-b.png");
    }

    /**
     * Measures root at exactly w by h and lays it out at its own origin. It then shifts the canvas
     * by x, y so the view appears there. save and restore undo the shift before the next drawing.
     */
    private static void draw(View root, Canvas canvas, int w, int h, int x, int y) {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        canvas.save();
        canvas.translate(x, y);
        root.draw(canvas);
        canvas.restore();
    }
}
