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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import androidx.recyclerview.widget.RecyclerView;
import com.drameria.widget.rule.TimeRuleView;
import android.widget.TextView;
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

    /**
     * Searches the view tree depth-first and returns the first NiceTextureView it meets, or null
     * when the tree holds none.
     */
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
        // selectedIndex 0 selects the single video in the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_PLAYBACK)
                .putParcelableArrayListExtra(ContentActivity.EXTRA_MEDIA_LIST, list)
                .putExtra("selectedIndex", 0)
                .putExtra("isRemote", true);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        // A one-slot array lets the lambda passed to await store the view it finds, since a lambda
        // can only capture effectively final locals.
        NiceTextureView[] surface = new NiceTextureView[1];
        await(() -> (surface[0] = find(activity.getWindow().getDecorView())) != null);
        assertTrue("the player shows no video surface", surface[0] != null);
        // No GPU here: the surface the renderer would hand over is given to the player by hand.
        surface[0].getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        // The player is polled until it reports playing, with the main looper run between checks.
        await(() -> ((NicePlayerView) activity.findViewById(R.id.viewPlayer)).isPlaying());
        assertTrue("the camera video is not playing", ((NicePlayerView) activity.findViewById(R.id.viewPlayer)).isPlaying());
    }

    @Test
    public void tappingAClipOfAnotherDayDrawsThatDayOnTheRuler() throws Exception {
        // MStar cameras get no day ruler; HiSi ones do.
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.HiSi);
        ArrayList<MediaItem> list = new ArrayList<>();
        for (String name : new String[] {"REC20240701-120000-0001.MP4", "REC20240702-120000-0002.MP4"}) {
            Media video = new Media();
            video.setPath("http://" + StandInCamera.HOST + "/SD/Normal/F/" + name);
            video.setFileName(name);
            // 1 July 12:00:00 and 2 July 13:00:00, local time.
            video.setCreateTime(new GregorianCalendar(2024, 6, list.size() + 1, 12 + list.size(), 0).getTimeInMillis());
            video.setDuration(60);
            video.setMediaType(2);
            list.add(video);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_PLAYBACK)
                .putParcelableArrayListExtra(ContentActivity.EXTRA_MEDIA_LIST, list)
                .putExtra("selectedIndex", 0)
                .putExtra("isRemote", true);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        TimeRuleView ruler = activity.findViewById(R.id.viewTimeRuler);
        // parts is a private field of TimeRuleView, read by reflection to see what the ruler
        // draws; setAccessible is needed before get can read it.
        Field parts = TimeRuleView.class.getDeclaredField("parts");
        parts.setAccessible(true);
        // The wait ends once the viewDay3 label holds any text, which only happens as the main
        // looper runs the page's work after the activity opens.
        await(() -> ((TextView) activity.findViewById(R.id.viewDay3)).length() > 0);
        RecyclerView playlist = activity.findViewById(R.id.viewPlayListRecyclerView);
        // A RecyclerView binds no rows until it is measured and laid out; here it is sized 1080 by
        // 200 pixels so that row 1 gets a view holder for the lookup below, which would otherwise
        // return null.
        playlist.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        playlist.layout(0, 0, 1080, 200);
        // Clicks the second clip, whose creation time falls on the day after the first, so the
        // ruler has to switch to that day.
        playlist.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Runs the work the click posted to the main looper before the private field is read; the
        // expected part then starts at 46740, the clip's end of 46800 s minus its 60 s duration.
        shadowOf(Looper.getMainLooper()).idle();
        // The clip ending 13:00:00 (46800 s) of 2 July, 60 s long.
        assertEquals("the ruler still draws the first day's clips", "[TimePart(start=46740, end=46800)]", parts.get(ruler).toString());
    }
}
