/*
 * Tests for the share-video flow and the MediaCodecLib re-encoder. Screen tests build
 * ShareVideoCropActivity and ShareVideoFilterActivity from intents shaped as the album sends them,
 * drag the crop bar with drag, and move playback time on by idling the main looper. They read the
 * player through ActivityTracker.getInstance().getPlayer(). Clips come from writeClip: an MP4
 * whose timed-text track is labelled as video, with one sample a second, so the screens see a real
 * length without real frames. The re-encoder tests run against Robolectric's shadow extractor,
 * codec list and codecs.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.utils.video.MediaCodecLib;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.activity.ShareVideoFilterActivity;
import com.bririrex.app.ui.player.ActivityTracker;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.seekbar.VideoCropSeekBar;
import com.cam.cre_app.R;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.WrappingTrack;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import standin.camera193.CameraStandIn;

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
        // The 30,000 bytes written here must come back unchanged in the shared copy.
        Files.write(video.toPath(), bytes);
        // As the album's share button opens it (AlbumListDisplay): the file and its length.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareVideoCropActivity.class)
                .putExtra("all_res_list", new String[] {video.getPath()}).putExtra("all_duration_list", new long[] {20_000});
        ActivityController<ShareVideoCropActivity> cc = Robolectric.buildActivity(ShareVideoCropActivity.class, i).setup();
        // Next is enabled only after the crop screen has finished its set-up work, so the test
        // waits for it before tapping.
        ModuleRig.await(() -> cc.get().findViewById(R.id.share_video_next).isEnabled());
        cc.get().findViewById(R.id.share_video_next).performClick();
        Intent filter = shadowOf(cc.get()).getNextStartedActivity();
        assertEquals(ShareVideoFilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(video.getPath(), filter.getStringExtra("share_filter_videopath"));
        // The crop screen is destroyed before the filter screen is built from the captured intent.
        cc.pause().stop().destroy();

        // The filter screen is also given window focus after setup, before save is tapped.
        ActivityController<ShareVideoFilterActivity> fc = Robolectric.buildActivity(ShareVideoFilterActivity.class, filter).setup().windowFocusChanged(true);
        ShareVideoFilterActivity f = fc.get();
        f.findViewById(R.id.share_video_save_bt).performClick();
        // A one-element array lets the lambda store the intent it polls for, since a lambda can
        // capture only effectively final locals.
        Intent[] shared = new Intent[1];
        ModuleRig.await(() -> (shared[0] = shadowOf(f).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_CHOOSER, shared[0].getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the file comes from that intent's
        // EXTRA_STREAM URI.
        Intent send = shared[0].getParcelableExtra(Intent.EXTRA_INTENT);
        File out = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertArrayEquals("the encoded copy is shared", bytes, Files.readAllBytes(out.toPath()));
        // The album copy is found by its f_video_ name prefix in the source clip's folder.
        File[] saved = dir.listFiles((d, n) -> n.startsWith("f_video_"));
        assertEquals("one copy saved to the album", 1, saved.length);
        // The saved copy must also have a record in the file database.
        assertNotNull(sdk.fileMgr.fileDao.queryByPath(saved[0].getPath()));
        fc.pause().stop().destroy();
    }

    /**
     * 25 %-75 % of an 84 s clip chosen on the crop bar by drags (after a range under 1 s, refused): the range plays and
     * ends there; Next cuts those 42 s and goes on.
     */
    @Test
    public void aRangeChosenOnTheBarPlaysAndIsCutOut() throws Exception {
        ScreenRig.startSdk();
        File video = new File(ModuleRig.tempDir(), "20240927071500.mp4");
        // 84 samples of one second each make an 84 s clip.
        writeClip(video, 84);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareVideoCropActivity.class)
                .putExtra("all_res_list", new String[] {video.getPath()}).putExtra("all_duration_list", new long[] {84_000});
        ActivityController<ShareVideoCropActivity> cc = Robolectric.buildActivity(ShareVideoCropActivity.class, i).setup();
        VideoCropSeekBar bar = cc.get().findViewById(R.id.videoCropSeekBar);
        // the bar takes a finger once its thumbnails are in
        ModuleRig.await(() -> bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // 84 s over 10 thumbnails gives one every 8.4 s.
        assertEquals("a thumbnail every 8.4 s", 10, bar.getCropThumbnailView().getChildCount());
        // The end handle moves from the right edge to 0.005 of the width: 0.005 × 84 s = 0.42 s,
        // under the 1 s minimum.
        drag(bar, 1f, 0.005f);
        cc.get().findViewById(R.id.share_video_next).performClick();
        assertNull("under 1 s is refused", shadowOf(cc.get()).getNextStartedActivity());
        assertEquals("The video must be at least 1 s long.", ((TextView) cc.get().findViewById(R.id.share_video_crop_tips_text)).getText().toString());
        // The end handle goes back out to 0.75 (63 s); the next drag moves the start to 0.25 (21
        // s), giving 21 s to 63 s, which is 42 s.
        drag(bar, 0.005f, 0.75f);
        drag(bar, 0f, 0.25f);
        View player = cc.get().findViewById(R.id.share_video_crop_view);
        player.findViewById(R.id.paly_load_view).performClick();
        // Idling 45 s moves the clock past the 42 s range, so the player must have stopped at the
        // range end, 63,000 ms give or take 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        VideoPlayer p = ActivityTracker.getInstance().getPlayer();
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_PAUSE, p.getStatus());
        assertTrue("ends at 63 s: " + p.getCurrentPosition(), Math.abs(p.getCurrentPosition() - 63_000) < 200);

        cc.get().findViewById(R.id.share_video_next).performClick();
        Intent[] filter = new Intent[1];
        ModuleRig.await(() -> (filter[0] = shadowOf(cc.get()).getNextStartedActivity()) != null);
        assertEquals(ShareVideoFilterActivity.class.getName(), filter[0].getComponent().getClassName());
        assertEquals(42_000, filter[0].getLongExtra("extra_video_duration", -1));
        try (FileInputStream cut = new FileInputStream(filter[0].getStringExtra("share_filter_crop_videopath"))) {
            // CameraStandIn.length reads the length from the cut file's movie header.
            assertEquals("the cut's movie header", 42_000, CameraStandIn.length(cut));
        }
        cc.pause().stop().destroy();
    }

    /** A range of a clip that is gone by the time Next cuts it: the screen says the cut failed and stays. */
    @Test
    public void aCutOfAFileThatIsGoneIsReportedAsFailed() throws Exception {
        ScreenRig.startSdk();
        File video = new File(ModuleRig.tempDir(), "20240927083000.mp4");
        writeClip(video, 20);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareVideoCropActivity.class)
                .putExtra("all_res_list", new String[] {video.getPath()}).putExtra("all_duration_list", new long[] {20_000});
        ActivityController<ShareVideoCropActivity> cc = Robolectric.buildActivity(ShareVideoCropActivity.class, i).setup();
        VideoCropSeekBar bar = cc.get().findViewById(R.id.videoCropSeekBar);
        ModuleRig.await(() -> bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // The start handle moves to 0.25 of 20 s, which is 5 s.
        drag(bar, 0f, 0.25f);
        // The source is deleted after the range is chosen and before Next cuts it.
        assertTrue(video.delete());
        View next = cc.get().findViewById(R.id.share_video_next);
        next.performClick();
        // The test waits for either outcome, Next enabled again or a started screen, and then
        // asserts that nothing was started.
        ModuleRig.await(() -> next.isEnabled() || shadowOf(cc.get()).peekNextStartedActivity() != null);
        assertNull("no cut is passed on", shadowOf(cc.get()).getNextStartedActivity());
        assertEquals("Could not cut the video.", ShadowToast.getTextOfLatestToast());
        cc.pause().stop().destroy();
    }

    /** Saving a video that is gone by then: the encoder's error closes the progress dialog and says that saving failed. */
    @Test
    public void aSaveWhoseEncodeFailsClosesTheProgressAndSaysSo() throws Exception {
        ScreenRig.startSdk();
        File video = new File(ModuleRig.tempDir(), "20240927084500.mp4");
        writeClip(video, 12);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareVideoFilterActivity.class)
                .putExtra("share_filter_videopath", video.getPath()).putExtra("extra_video_duration", 12_000L);
        ActivityController<ShareVideoFilterActivity> fc = Robolectric.buildActivity(ShareVideoFilterActivity.class, i).setup().windowFocusChanged(true);
        // The clip is removed after setup and before save, so the failure comes from the encode
        // itself.
        assertTrue(video.delete());
        fc.get().findViewById(R.id.share_video_save_bt).performClick();
        // progressDialog is private and is read by reflection; it must show at once and close
        // after the failure.
        WaitingDialog progress = ReflectionHelpers.getField(fc.get(), "progressDialog");
        assertTrue(progress.isShowing());
        ModuleRig.await(() -> !progress.isShowing());
        assertEquals("Saving the video failed.", ShadowToast.getTextOfLatestToast());
        fc.pause().stop().destroy();
    }

    /** The first half of a 20 s clip, paused and played on twice with the frame's pause control, still stops at its end; the screen hears it. */
    @Test
    public void aRangePausedAndPlayedOnStillEndsAtItsEnd() throws Exception {
        ScreenRig.startSdk();
        File video = new File(ModuleRig.tempDir(), "20240927074500.mp4");
        writeClip(video, 20);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareVideoCropActivity.class)
                .putExtra("all_res_list", new String[] {video.getPath()}).putExtra("all_duration_list", new long[] {20_000});
        ActivityController<ShareVideoCropActivity> cc = Robolectric.buildActivity(ShareVideoCropActivity.class, i).setup();
        VideoCropSeekBar bar = cc.get().findViewById(R.id.videoCropSeekBar);
        ModuleRig.await(() -> bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // The end handle moves from the right edge to the middle: 0 s to 10 s of the 20 s clip.
        drag(bar, 1f, 0.5f);
        View frame = cc.get().findViewById(R.id.share_video_crop_view);
        frame.findViewById(R.id.paly_load_view).performClick();
        // Four pause taps, 2 s apart, switch between paused and playing and leave the clip
        // playing; the last 20 s of idling runs it past 10 s.
        for (int n = 0; n < 4; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            frame.findViewById(R.id.pause).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        VideoPlayer p = ActivityTracker.getInstance().getPlayer();
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_PAUSE, p.getStatus());
        assertTrue("ends at 10 s: " + p.getCurrentPosition(), Math.abs(p.getCurrentPosition() - 10_000) < 200);
        // resumeSeek is private and is read by reflection; true means the screen received the end
        // of the range.
        assertTrue("the screen heard the end", ReflectionHelpers.<Boolean>getField(cc.get(), "resumeSeek"));
        cc.pause().stop().destroy();
    }

    /** A range from 5 s of a 20 s clip, left for another screen while it plays and come back to, plays on where it was left. */
    @Test
    public void aRangeLeftWhilePlayingPlaysOnWhereItWasLeft() throws Exception {
        ScreenRig.startSdk();
        File video = new File(ModuleRig.tempDir(), "20240927080000.mp4");
        writeClip(video, 20);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareVideoCropActivity.class)
                .putExtra("all_res_list", new String[] {video.getPath()}).putExtra("all_duration_list", new long[] {20_000});
        ActivityController<ShareVideoCropActivity> cc = Robolectric.buildActivity(ShareVideoCropActivity.class, i).setup();
        VideoCropSeekBar bar = cc.get().findViewById(R.id.videoCropSeekBar);
        ModuleRig.await(() -> bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // The start moves to 0.25 of 20 s, which is 5 s.
        drag(bar, 0f, 0.25f);
        cc.get().findViewById(R.id.share_video_crop_view).findViewById(R.id.paly_load_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        VideoPlayer p = ActivityTracker.getInstance().getPlayer();
        long left = p.getCurrentPosition();
        // A 5 s start plus 4 s of looper time is about 9 s; the 8,000 ms bound leaves a second for
        // start-up.
        assertTrue("plays from 5 s: " + left, left >= 8_000);
        // pause then resume, without stop, stands for another screen passing over this one.
        cc.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_PLAYING, p.getStatus());
        assertTrue("on from " + left + ": " + p.getCurrentPosition(), p.getCurrentPosition() >= left);
        cc.pause().stop().destroy();
    }

    /** On the crop and filter screens the picture fills the 16:9 video frame, with the play and pause controls over it; both act. */
    @Test
    public void theShareScreensShowThePictureWithItsControlsOverIt() throws Exception {
        ScreenRig.startSdk();
        File video = new File(ModuleRig.tempDir(), "20240927073000.mp4");
        writeClip(video, 12);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareVideoCropActivity.class)
                .putExtra("all_res_list", new String[] {video.getPath()}).putExtra("all_duration_list", new long[] {12_000});
        ActivityController<ShareVideoCropActivity> cc = Robolectric.buildActivity(ShareVideoCropActivity.class, i).setup();
        View frame = cc.get().findViewById(R.id.share_video_crop_view);
        assertPictureAndControlsShow(frame);
        frame.findViewById(R.id.paly_load_view).performClick();
        // One idle second lets playback start before its status is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_PLAYING, ActivityTracker.getInstance().getPlayer().getStatus());
        frame.findViewById(R.id.pause).performClick();
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_PAUSE, ActivityTracker.getInstance().getPlayer().getStatus());
        cc.pause().stop().destroy();

        Intent f = new Intent(RuntimeEnvironment.getApplication(), ShareVideoFilterActivity.class)
                .putExtra("share_filter_videopath", video.getPath()).putExtra("extra_video_duration", 12_000L);
        ActivityController<ShareVideoFilterActivity> fc = Robolectric.buildActivity(ShareVideoFilterActivity.class, f).setup();
        assertPictureAndControlsShow(fc.get().findViewById(R.id.share_video_crop_view));
        fc.pause().stop().destroy();
    }

    private static void assertPictureAndControlsShow(View frame) {
        Rect inFrame = new Rect(), shown = new Rect();
        frame.getGlobalVisibleRect(inFrame);
        // 180 px is 9/16 of 320 px.
        assertEquals("a 16:9 frame", 180, frame.getHeight());
        // getGlobalVisibleRect returns false when nothing of the view shows; an equal rect means
        // the picture covers the frame exactly.
        assertTrue("the picture has room", frame.findViewById(R.id.surface_view).getGlobalVisibleRect(shown));
        assertEquals("the picture fills the frame", inFrame, shown);
        for (int control : new int[] {R.id.paly_load_view, R.id.pause}) {
            // Each control must be visible, at least 48 px tall and wholly inside the frame.
            assertTrue("a control a finger finds", frame.findViewById(control).getGlobalVisibleRect(shown) && shown.height() >= 48 && inFrame.contains(shown));
        }
    }

    /** A finger on the view from one fraction of its width to another. */
    private static void drag(View v, float from, float to) {
        // The down, move and up events go 50 ms apart along the view's middle line; x is the width
        // times the fraction, so 0.25 means a quarter of the way across.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getWidth() * to, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
        // Idling runs whatever the touches posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file with captions only, no H.264 track: the re-encoder's init refuses it. */
    @Test
    public void aFileWithoutAVideoTrackIsRefusedByTheReEncoder() throws Exception {
        File dir = ModuleRig.tempDir();
        File f = new File(dir, "20240927081500.mp4");
        // A single caption line makes the file's only track, so it has no AVC track.
        TextTrackImpl captions = new TextTrackImpl();
        captions.getSubs().add(new TextTrackImpl.Line(0, 1000, "s0"));
        Movie m = new Movie();
        m.addTrack(captions);
        try (FileOutputStream out = new FileOutputStream(f)) {
            new DefaultMp4Builder().build(m).writeContainer(out.getChannel());
        }
        // The encoder is registered, so the refusal comes from the input track and not from a
        // missing encoder.
        addPhoneEncoder();
        assertFalse(new MediaCodecLib().init(f.getPath(), new File(dir, "out.mp4").getPath()));
    }

    /** A clip's picture track, after its sound track and read in two samples, goes through the re-encoder to its end (the test's codecs pass bytes on as they are). */
    @Test
    public void aClipIsReEncodedToItsEnd() throws Exception {
        File dir = ModuleRig.tempDir();
        String in = new File(dir, "20240927083000.mp4").getPath();
        File out = new File(dir, "out.mp4");
        byte[] picture = new byte[64];
        for (int n = 0; n < picture.length; n++) picture[n] = (byte) n;
        // The sound track is added first, so the re-encoder has to find the video track rather
        // than take track 0.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[48]);
        // 4x4 frames: the re-encoder reads 32 bytes at a time
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4, 4), picture);
        assertReEncodedWhole(in, out, picture);
    }

    /** A clip of two samples through a decoder that, as a phone's does, hands a frame out only once the next one (or the end) is in: both frames reach the file. */
    @Test
    public void aClipsLastFrameHeldByTheDecoderReachesTheFile() throws Exception {
        File dir = ModuleRig.tempDir();
        String in = new File(dir, "20240927084500.mp4").getPath();
        File out = new File(dir, "out.mp4");
        byte[] picture = new byte[64];
        for (int n = 0; n < picture.length; n++) picture[n] = (byte) n;
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4, 4), picture);
        // The held sample sits in a one-element array so the callback can replace it.
        byte[][] held = {new byte[0]};
        // Each call writes the sample held from before (empty the first time) and keeps the
        // current one, so output runs one sample behind input, and the last sample comes out only
        // on a later call.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512, (sample, frame) -> {
            frame.put(held[0]);
            held[0] = new byte[sample.remaining()];
            sample.get(held[0]);
        }));
        assertReEncodedWhole(in, out, picture);
    }

    /** The phone's H.264 encoder, as any phone lists one. */
    /** Runs the re-encoder (init, handle, destory) over in and checks that out holds every byte of picture. */
    private static void assertReEncodedWhole(String in, File out, byte[] picture) throws Exception {
        // The encoder is registered before init, as in the refusal test.
        addPhoneEncoder();
        MediaCodecLib lib = new MediaCodecLib();
        assertTrue(lib.init(in, out.getPath()));
        lib.handle();
        lib.destory();
        // The output is read only after destory returns, and it must hold all 64 bytes in order.
        assertArrayEquals(picture, Files.readAllBytes(out.toPath()));
    }

    private static void addPhoneEncoder() {
        // Registers "avc.encoder" in the shadow codec list: an AVC encoder up to 1920x1080 with
        // YUV420 semi-planar colour.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
    }

    /** A clip with a picture track (1280x720), one sample a second, written with the program's MP4 library. */
    private static void writeClip(File f, int seconds) throws Exception {
        TextTrackImpl samples = new TextTrackImpl();
        // Each second gets one caption line, s0 to sN-1, so the track lasts seconds × 1000 ms.
        for (int s = 0; s < seconds; s++) samples.getSubs().add(new TextTrackImpl.Line(s * 1000L, s * 1000L + 1000, "s" + s));
        samples.getTrackMetaData().setWidth(1280);
        samples.getTrackMetaData().setHeight(720);
        Movie m = new Movie();
        // The wrapper reports the "vide" handler, so readers see this text track as the file's
        // picture track, with 1280x720 from its metadata.
        m.addTrack(new WrappingTrack(samples) {
            @Override
            public String getHandler() { return "vide"; }
        });
        try (FileOutputStream out = new FileOutputStream(f)) {
            new DefaultMp4Builder().build(m).writeContainer(out.getChannel());
        }
    }
}
