/*
 * Writes a 32 by 32 red JPEG to a temp folder and opens ImgFilterActivity on it. The test picks
 * the mono filter and saves through the options menu. It then checks four things: exactly one copy
 * with the snap_filter_ prefix appears beside the photo, the preview's colour matrix turns red
 * into grey, the done screen is started with the copy's path, and the filter screen finishes.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;
import android.graphics.Color;

import com.bririrex.app.ui.activity.ImgFilterActivity;
import com.bririrex.app.ui.activity.ImgFilterDoneActivity;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** A photo from the album gets a colour filter; the filtered copy is saved beside it and the done screen opens. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterJobTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
        ModuleRig.stopCamera(null);
    }

    @Test
    public void blackAndWhiteCopyIsSavedBesideThePhotoAndTheDoneScreenOpens() throws Exception {
        ModuleRig.startSdk();
        File dir = ModuleRig.tempDir();
        File photo = new File(dir, "snap.jpg");
        // A solid red picture gives the grey check meaning, because a mono filter must spread pure
        // red equally over the three channels.
        Bitmap red = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgFilterActivity.class).putExtra("img_url", photo.getPath());
        ImgFilterActivity activity = pages.open(Robolectric.buildActivity(ImgFilterActivity.class, intent)).get();

        activity.findViewById(R.id.img_filter_mono).performClick();
        // The save is delivered as a fake menu item carrying action_save_btn.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_btn));

        // Only names starting with snap_filter_ are counted, so the original snap.jpg is left out.
        File[] copies = dir.listFiles((d, n) -> n.startsWith("snap_filter_"));
        assertEquals(1, copies.length);
        assertTrue(copies[0].length() > 0);
        ColorMatrix shown = new ColorMatrix();
        ((ColorMatrixColorFilter) ((ImageView) activity.findViewById(R.id.img_filter_preview)).getColorFilter()).getColorMatrix(shown);
        // In the 4×5 colour matrix, entries 0, 5 and 10 are the weight of the red input in the
        // red, green and blue outputs. Equal weights mean that red is shown as grey.
        float[] m = shown.getArray();
        assertEquals("red shows grey", m[0], m[5], 1e-4);
        assertEquals("red shows grey", m[5], m[10], 1e-4);
        Intent done = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImgFilterDoneActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(copies[0].getPath(), done.getStringExtra("save_img_url"));
        assertTrue(activity.isFinishing());
    }
}
