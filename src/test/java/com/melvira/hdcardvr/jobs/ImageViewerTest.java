package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.ImagePlayerActivity;
import com.melvira.hdcardvr.OpenPages;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.camera.MStarCameraStandIn;

/** Job J9: the camera's photos open in the viewer at the one tapped and save to the gallery; zoom leaves only the photo; a phone photo is shared. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    private final OpenPages pages = new OpenPages();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MStarCameraStandIn mstar;

    @After
    public void tearDown() {
        pages.endAll();
        if (mstar != null) mstar.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore decodes the photo before it stores it
    public void photosOpenAtTheTappedOneSaveToTheGalleryAndZoomHidesTheButtons() throws Exception {
        photo(new File(tmp.getRoot(), "SD/Photo/F/A.JPG"));
        photo(new File(tmp.getRoot(), "SD/Photo/F/B.JPG"));
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18191, 18192);
        // The extras are the URL list and the index of the photo to show first; index 1 is B.JPG.
        ArrayList<String> urls = new ArrayList<>();
        urls.add("http://" + HOST + ":18191/SD/Photo/F/A.JPG");
        urls.add("http://" + HOST + ":18191/SD/Photo/F/B.JPG");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePlayerActivity.class)
                .putExtra("media_urls_key", urls).putExtra("current_media_url_index_key", 1);
        ImagePlayerActivity activity = pages.open(Robolectric.buildActivity(ImagePlayerActivity.class, intent)).get();
        // Idles so the pager has laid out its pages before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer must open at the second entry, as the index extra asked, out of the two
        // pages.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The buttons of the first attached page are used; one save should add one image row.
        View page = pager.getChildAt(0);
        page.findViewById(R.id.save_image).performClick();
        // Saving is polled rather than checked once: the test waits until the MediaStore image
        // table holds exactly one row.
        waitFor(() -> {
            try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                return saved.getCount() == 1;
            }
        });
        View zoom = page.findViewById(R.id.zoom_out);
        zoom.performClick();
        // Zoom hides its own button and the save button, leaving only the photo.
        assertEquals(View.GONE, zoom.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.save_image).getVisibility());
    }

    /** A photo on the phone offers the share sheet (with the app's save-to-album button) instead. */
    @Test
    public void phonePhotoIsShared() throws Exception {
        // The file name becomes the share sheet's title, which is checked below.
        File local = photo(tmp.newFile("IMG20240101-100000.JPG"));
        ArrayList<String> paths = new ArrayList<>();
        // A plain file path is passed instead of an http URL, which is the case that offers
        // sharing.
        paths.add(local.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePlayerActivity.class).putExtra("media_urls_key", paths);
        ImagePlayerActivity activity = pages.open(Robolectric.buildActivity(ImagePlayerActivity.class, intent)).get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.getChildAt(0).findViewById(R.id.share_image).performClick();
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(local.getName(), shadowOf(sheet).getTitle().toString());
        // Item 1 of the sheet must lead to the system chooser.
        shadowOf(sheet).clickOnItem(1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Writes a 4x4 bitmap as JPEG at quality 90, so the file is an image MediaStore can decode. It
     * creates parent folders first and returns the same file.
     */
    private static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
