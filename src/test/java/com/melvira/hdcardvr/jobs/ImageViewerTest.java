package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.ImagePlayerActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.camera.MStarCameraStandIn;

/** Job J9: the camera's photos open in the viewer at the one tapped; zoom leaves only the photo. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MStarCameraStandIn mstar;

    @After
    public void tearDown() {
        if (mstar != null) mstar.stop();
    }

    @Test
    public void photosOpenAtTheTappedOneAndZoomHidesTheButtons() throws Exception {
        CameraFilesTest.recorded(tmp.getRoot(), "SD/Photo/F/A.JPG");
        CameraFilesTest.recorded(tmp.getRoot(), "SD/Photo/F/B.JPG");
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18191, 18192);
        ArrayList<String> urls = new ArrayList<>();
        urls.add("http://" + HOST + ":18191/SD/Photo/F/A.JPG");
        urls.add("http://" + HOST + ":18191/SD/Photo/F/B.JPG");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePlayerActivity.class)
                .putExtra("media_urls_key", urls).putExtra("current_media_url_index_key", 1);
        ImagePlayerActivity activity = Robolectric.buildActivity(ImagePlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        View page = pager.getChildAt(0);
        View zoom = page.findViewById(R.id.zoom_out);
        zoom.performClick();
        assertEquals(View.GONE, zoom.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.save_image).getVisibility());
    }
}
