package com.renvofen.shhcdvcam.screens;

import static com.renvofen.shhcdvcam.screens.StandInCamera.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.camera.CameraHost;
import app.camera.core.ChipType;
import casemanager.DeviceHolder;
import player2.PhotoPreviewFragment;
import com.drameria.acase.bean.Media;
import com.drameria.acase.bean.MediaItem;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import java.util.ArrayList;
import standin.camera.MStarCameraStandIn;

/** The photo viewer (ContentActivity start type 6) shows the chosen photo and follows a swipe to the next. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerJobTest {
    /**
     * Activities are opened through this so tearDown can end them all with one endAll call.
     */
    private final OpenPages pages = new OpenPages();

    private MStarCameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        camera = StandInCamera.fresh();
        System.setProperty(CameraHost.PROPERTY, StandInCamera.HOST);
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
    }

    @After
    public void tearDown() {
        pages.endAll();
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    /**
     * Builds a media entry whose path is the file name under /sdcard/DCIM/, with the given
     * creation time.
     */
    private static Media photo(String name, long time) {
        Media m = new Media();
        m.setPath("/sdcard/DCIM/" + name);
        m.setFileName(name);
        m.setCreateTime(time);
        m.setMediaType(1);
        return m;
    }

    @Test
    public void viewerShowsTheChosenPhotoAndTheNextOnSwipe() throws InterruptedException {
        ArrayList<MediaItem> photos = new ArrayList<>();
        photos.add(photo("IMG_0001.JPG", 1_000L));
        photos.add(photo("IMG_0002.JPG", 2_000L));
        // selectedIndex 1 picks the second entry, so the viewer has to open on IMG_0002.JPG and
        // not on the first photo.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_MEDIA_VIEWER)
                .putParcelableArrayListExtra(ContentActivity.EXTRA_MEDIA_LIST, photos)
                .putExtra("selectedIndex", 1);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        // The title view may not exist yet while the fragment is being attached, so it is
        // null-checked before its text is read.
        await(() -> activity.findViewById(R.id.viewTitle) != null
                && "IMG_0002.JPG".contentEquals(((TextView) activity.findViewById(R.id.viewTitle)).getText()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.contentContain) instanceof PhotoPreviewFragment);
        assertEquals("IMG_0002.JPG", ((TextView) activity.findViewById(R.id.viewTitle)).getText().toString());

        ((ViewPager2) activity.findViewById(R.id.viewPager2)).setCurrentItem(0, false);
        // Moving the pager to page 0 without smooth scrolling should change the title to the first
        // photo's name; the wait lets the page change be handled on the main looper.
        await(() -> "IMG_0001.JPG".contentEquals(((TextView) activity.findViewById(R.id.viewTitle)).getText()));
        assertEquals("IMG_0001.JPG", ((TextView) activity.findViewById(R.id.viewTitle)).getText().toString());
    }
}
