package com.renvofen.shhcdvcam.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import app.core.PageEvent;
import app.core.PageViewModel;
import com.drameria.common.MediaStorage;
import com.drameria.common.base.BaseApp;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.renvofen.shhcdvcam.ui.activity.VideoEditActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import player2.LocalAlbumPageFragment;

/** Trimming a phone-album video: handles moved, Done, the transcoder stand-in writes the clip beside it and the phone album lists it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTrimJobTest.FourSecondVideo.class, instrumentedPackages = "com.google.android.exoplayer2")
public class VideoTrimJobTest {
    /** The player (a renderer, no decoder here) reports the video's length. */
    @Implements(className = "com.google.android.exoplayer2.ExoPlayerImpl", isInAndroidSdk = false)
    public static class FourSecondVideo {
        @Implementation public long getDuration() { return 4000L; }
    }

    @Test
    public void trimmedClipLandsBesideTheVideo() throws Exception {
        File dir = MediaStorage.INSTANCE.getAppVideoDirectory();
        dir.mkdirs();
        File video = new File(dir, "drive.mp4");
        byte[] content = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(video.toPath(), content);
        // The platform's retriever (the trim view's frames) knows the video's length too.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");

        // The phone album lists the video.
        ContentActivity album = Robolectric.buildActivity(ContentActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_ALBUM_ACCESS)).setup().get();
        awaitListed(album, "drive.mp4");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class).putExtra("path", video.getAbsolutePath());
        VideoEditActivity screen = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        // The trim view reports the handles as fractions of the length while they are dragged.
        screen.onSeekStart();
        screen.onLeftSeek(0.25f);
        screen.onRightSeek(0.75f);
        screen.onSeekEnd();
        screen.findViewById(R.id.viewActionDone).performClick();

        long end = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("the trim did not finish", screen.isFinishing());
        assertEquals(VideoEditActivity.RESULT_TRIMMED, shadowOf(screen).getResultCode());
        File clip = new File(dir, "drive_trim1.mp4");
        assertArrayEquals(content, Files.readAllBytes(clip.toPath()));
        PageViewModel pages = ((BaseApp) RuntimeEnvironment.getApplication()).getAppViewModelProvider().get(PageViewModel.class);
        PageEvent last = pages.getOverlayState().getValue();
        assertTrue(last instanceof PageEvent.TrimFinished && ((PageEvent.TrimFinished) last).getSuccess());
        awaitListed(album, "drive_trim1.mp4");
    }

    private static void awaitListed(ContentActivity album, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!listed(PhoneAlbumJobTest.page(album), name)) {
            assertTrue("the phone album does not list " + name, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static boolean listed(LocalAlbumPageFragment page, String name) {
        return page != null && page.getView() != null && page.getAdapter().getData().stream().anyMatch(m -> name.equals(m.getMediaItemFileName()));
    }
}
