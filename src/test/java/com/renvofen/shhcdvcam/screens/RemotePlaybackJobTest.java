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
import player2.VideoPlayerFragment;
import m.rxt.player.NicePlayerView;
import m.rxt.exoplayer.NiceTextureView;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;
import com.drameria.acase.bean.Media;
import com.drameria.acase.bean.MediaItem;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import standin.camera.MStarCameraStandIn;

/** Remote playback (ContentActivity start type 4) plays a video of the stand-in camera in the player. */
@RunWith(RobolectricTestRunner.class)
public class RemotePlaybackJobTest {
    private final OpenPages pages = new OpenPages();

    private MStarCameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        camera = StandInCamera.fresh();
        File dir = new File(StandInCamera.root(), "SD/Normal/F");
        dir.mkdirs();
        Files.write(new File(dir, "REC20240701-120000-0001.MP4").toPath(), new byte[] {1});
        Files.write(new File(dir, "REC20240702-120000-0002.MP4").toPath(), new byte[] {2});
        System.setProperty(CameraHost.PROPERTY, StandInCamera.HOST);
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
    }

    @After
    public void tearDown() {
        pages.endAll();
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    private static NiceTextureView find(View view) {
        if (view instanceof NiceTextureView) return (NiceTextureView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NiceTextureView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void playerStartsTheCameraVideo() throws InterruptedException {
        Media video = new Media();
        video.setPath("http://" + StandInCamera.HOST + "/SD/Normal/F/REC20240701-120000-0001.MP4");
        video.setFileName("REC20240701-120000-0001.MP4");
        video.setCreateTime(1_719_835_200_000L);
        video.setDuration(60);
        video.setMediaType(2);
        ArrayList<MediaItem> list = new ArrayList<>();
        list.add(video);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_PLAYBACK)
                .putParcelableArrayListExtra(ContentActivity.EXTRA_MEDIA_LIST, list)
                .putExtra("selectedIndex", 0)
                .putExtra("isRemote", true);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        NiceTextureView[] surface = new NiceTextureView[1];
        await(() -> (surface[0] = find(activity.getWindow().getDecorView())) != null);
        assertTrue("the player shows no video surface", surface[0] != null);
        // No GPU here: the surface the renderer would hand over is given to the player by hand.
        surface[0].getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        await(() -> ((NicePlayerView) activity.findViewById(R.id.viewPlayer)).isPlaying());
        assertTrue("the camera video is not playing", ((NicePlayerView) activity.findViewById(R.id.viewPlayer)).isPlaying());
    }
}
