package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.activity.ShareVideoFilterActivity;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** A video picked in the album to share: the crop screen hands it on, the filter screen's save encodes it, files it in the album and shares it. */
@RunWith(RobolectricTestRunner.class)
public class VideoShareJobTest {

    @After
    public void tearDown() {
        ModuleRig.stopCamera(null);
    }

    @Test
    public void aVideoIsPassedOnSavedToTheAlbumAndShared() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File dir = ModuleRig.tempDir();
        File video = new File(dir, "20240101120000.mp4");
        byte[] bytes = new byte[30_000];
        bytes[3] = 9;
        Files.write(video.toPath(), bytes);
        // As the album's share button opens it (AlbumListDisplay): the file and its length.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareVideoCropActivity.class)
                .putExtra("all_res_list", new String[] {video.getPath()}).putExtra("all_duration_list", new long[] {20_000});
        ActivityController<ShareVideoCropActivity> cc = Robolectric.buildActivity(ShareVideoCropActivity.class, i).setup();
        ModuleRig.await(() -> cc.get().findViewById(R.id.share_video_next).isEnabled());
        cc.get().findViewById(R.id.share_video_next).performClick();
        Intent filter = shadowOf(cc.get()).getNextStartedActivity();
        assertEquals(ShareVideoFilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(video.getPath(), filter.getStringExtra("share_filter_videopath"));
        cc.pause().stop().destroy();

        ActivityController<ShareVideoFilterActivity> fc = Robolectric.buildActivity(ShareVideoFilterActivity.class, filter).setup().windowFocusChanged(true);
        ShareVideoFilterActivity f = fc.get();
        f.findViewById(R.id.share_video_save_bt).performClick();
        Intent[] shared = new Intent[1];
        ModuleRig.await(() -> (shared[0] = shadowOf(f).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_CHOOSER, shared[0].getAction());
        Intent send = shared[0].getParcelableExtra(Intent.EXTRA_INTENT);
        File out = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals("the encoded copy is shared", bytes, Files.readAllBytes(out.toPath()));
        File[] saved = dir.listFiles((d, n) -> n.startsWith("f_video_"));
        assertEquals("one copy saved to the album", 1, saved.length);
        assertNotNull(sdk.fileMgr.fileDao.queryByPath(saved[0].getPath()));
        fc.pause().stop().destroy();
    }
}
