/*
 * Drives the module's playback screens against a camera served by CameraStandIn from a temp
 * folder, mostly of files built with ModuleRig.mp4, with the SDK and the camera binding set up
 * through ScreenRig. Each test writes its recordings, starts and binds the camera, then builds
 * screens with ActivityController and the extras they read (extra_uuid, extra_bssid,
 * key_playback_name). Where work runs off the main thread, the tests wait with ModuleRig.await.
 * The tests cover the list, playing, pausing and downloading, the more menu on a downloaded copy,
 * the crop-file event, the crop screen's download and its closing, and a two-argument playVideo.
 * tearDown stops the camera after every test.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.bz.playback.cropfile.CropFileListener;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.sdk.player.proxy.ProxyDownload;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.activity.PlaybackCropDownActivity;
import com.bririrex.app.ui.activity.PlaybackDownOneFileActivity;
import com.bririrex.app.ui.activity.PlaybackVideoListActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.widget.PlaySurfaceView;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import standin.camera193.CameraStandIn;

/** The camera's recordings: listed from the camera, one opened in the player and downloaded to the phone. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest {
    private CameraStandIn camera;

    @After
    public void tearDown() {
        ModuleRig.stopCamera(camera);
    }

    @Test
    public void aRecordingIsListedOpenedAndDownloaded() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File dir = ModuleRig.tempDir();
        // 16 + 116 + 20 000 = 20 132 bytes with a 60 000 ms movie header; the download wait below
        // compares against this length.
        byte[] clip = ModuleRig.mp4(60_000, 20_000);
        Files.write(new File(dir, "20240101110000.mp4").toPath(), ModuleRig.mp4(45_500, 1000)); // an older one: the list sorts them
        Files.write(new File(dir, "20240101120000.mp4").toPath(), clip);
        camera = ScreenRig.startCamera(dir);
        CameraDevice d = ScreenRig.connected(sdk);

        // The list screen has no caller in the module: opened as declared, with the extras its list reads.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackVideoListActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid).putExtra("is_special_config_cam", true);
        // Only create runs first; after 300 ms of looper time, start and resume add a second load
        // on top of the running one.
        ActivityController<PlaybackVideoListActivity> lc = Robolectric.buildActivity(PlaybackVideoListActivity.class, i).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // its full load starts
        lc.start().postCreate(null).resume().visible(); // and the resume's load comes while it runs
        // A one-element array lets the lambda hand the cell it found out of await, since a lambda
        // may only capture effectively final locals.
        View[] cell = new View[1];
        ModuleRig.await(() -> (cell[0] = tappable(lc.get().findViewById(R.id.gridview))) != null);
        // each its length (the camera's start and end, from its movie header), under the day their names tell
        ArrayList<View> seen = new ArrayList<>();
        // seen is cleared on each try so partial fills do not add up; requiring exactly one 00:45
        // (45 500 ms shown as 45 s) also fails if the two loads list a recording twice.
        ModuleRig.await(() -> { seen.clear(); lc.get().findViewById(R.id.gridview).findViewsWithText(seen, "00:45", View.FIND_VIEWS_WITH_TEXT); return seen.size() == 1; });
        lc.get().findViewById(R.id.gridview).findViewsWithText(seen, "01:00", View.FIND_VIEWS_WITH_TEXT);
        lc.get().findViewById(R.id.gridview).findViewsWithText(seen, "01/01/2024", View.FIND_VIEWS_WITH_TEXT);
        // One 01:00 cell (60 000 ms), the single 00:45 and one day header, since both names fall
        // on the same day: three.
        assertEquals(3, seen.size());
        cell[0].performClick();
        Intent one = shadowOf(lc.get()).getNextStartedActivity();
        assertEquals(PlaybackDownOneFileActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("20240101120000.mp4", one.getStringExtra("key_playback_name"));
        sdk.deviceService.disconnect(d);
        // Checked with no idling after the disconnect, so the list must begin finishing at once.
        assertTrue("the list closes when its camera goes", lc.get().isFinishing());
        lc.pause().stop().destroy();
        // The same device object is bound again, so the player screen built from the list's intent
        // finds its camera.
        ScreenRig.connected(sdk, d);

        // Built from the exact intent the list's tap started.
        ActivityController<PlaybackDownOneFileActivity> pc = Robolectric.buildActivity(PlaybackDownOneFileActivity.class, one).setup();
        PlaybackDownOneFileActivity player = pc.get();
        VideoPlayer video = ((PlaySurfaceView) player.findViewById(R.id.play_surface_view)).getMediaPlayer();
        ModuleRig.await(video::isPlaying);
        assertTrue("the recording plays from the camera", video.isPlaying());
        PlaySurfaceView surface = player.findViewById(R.id.play_surface_view);
        ModuleRig.await(() -> surface.findViewById(R.id.wait_progress).getVisibility() != View.VISIBLE); // its spinner goes once it plays
        surface.findViewById(R.id.play_pause).performClick(); // the picture's own pause
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_PAUSE, video.getStatus());
        ImageView play = surface.findViewById(R.id.paly_load_view);
        // The play control must be visible and at least 48 px tall, a size a finger can hit.
        assertTrue("paused, a play control one can find shows", play.isShown() && play.getDrawable().getIntrinsicHeight() >= 48);
        play.performClick(); // and its play goes on
        ModuleRig.await(video::isPlaying);
        player.findViewById(R.id.surface_parent_layout).performClick(); // a tap on the picture shows the controls
        ArrayList<View> download = new ArrayList<>();
        // The controls are found by content description, which FIND_VIEWS_WITH_CONTENT_DESCRIPTION
        // matches, and the first match is tapped.
        player.getWindow().getDecorView().findViewsWithText(download, player.getString(R.string.ctrl_download), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        download.get(0).performClick();
        // The file name is appended directly to getDownloadDir's string, so that string must end
        // with a separator for this path to fall inside the folder.
        File got = new File(PathUtils.getDownloadDir(d, 1) + "20240101120000.mp4"); // the camera's folder, where the list looks
        // The length grows while the file is written; only at the full 20 132 bytes is the byte
        // comparison meaningful.
        ModuleRig.await(() -> got.length() == clip.length);

        assertArrayEquals(clip, Files.readAllBytes(got.toPath()));
        ModuleRig.await(() -> !sdk.mediaManager.videoDao.queryByAlbumIdAndType(MediaHelper.getAlbumId(d), 0).isEmpty());
        assertEquals("in the camera's album, for the album tab's videos page", got.getPath(), sdk.mediaManager.videoDao.queryByAlbumIdAndType(MediaHelper.getAlbumId(d), 0).get(0).localPath);
        assertEquals("dated by the recording's time in its name", DdsPortUtils.parseTime("20240101120000"), sdk.mediaManager.videoDao.queryByAlbumIdAndType(MediaHelper.getAlbumId(d), 0).get(0).createTime);
        assertTrue("the download dialog", ShadowDialog.getLatestDialog().isShowing());
        player.findViewById(R.id.surface_parent_layout).performClick();
        ArrayList<View> playPause = new ArrayList<>();
        player.getWindow().getDecorView().findViewsWithText(playPause, player.getString(R.string.ctrl_play_pause), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        playPause.get(0).performClick(); // the download stopped the recording: its play plays it again
        ModuleRig.await(video::isPlaying);
        pc.pause().stop().destroy();
        // listed again, the downloaded recording opens in the phone's player from its copy
        ActivityController<PlaybackVideoListActivity> again = Robolectric.buildActivity(PlaybackVideoListActivity.class, i).setup();
        ModuleRig.await(() -> (cell[0] = tappable(again.get().findViewById(R.id.gridview))) != null);
        cell[0].performClick();
        Intent local = shadowOf(again.get()).getNextStartedActivity();
        // The started intent carries just the copy's path in the "extra" array, not the camera's
        // URL.
        assertArrayEquals(new String[]{got.getPath()}, local.getStringArrayExtra("extra"));
        again.pause().stop().destroy();
        // The copy is removed so the next player screen and later tests do not find it on the
        // phone.
        got.delete();
        // a listed recording the camera has since deleted: the player's error, and the screen stays
        new File(dir, "20240101110000.mp4").delete();
        ActivityController<PlaybackDownOneFileActivity> gc = Robolectric.buildActivity(PlaybackDownOneFileActivity.class, new Intent(one).putExtra("key_playback_name", "20240101110000.mp4")).setup();
        // Idling runs the player's start, so the error from the missing file has been set when the
        // status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_ERR, ((PlaySurfaceView) gc.get().findViewById(R.id.play_surface_view)).getMediaPlayer().getStatus());
        gc.pause().stop().destroy();
    }

    /** "More" on a downloaded recording: a menu in words; crop hands on the copy and its length, a tap beside closes it, delete asks and removes the copy. */
    @Test
    public void moreOnTheDownloadedCopyCropsAndDeletes() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File dir = ModuleRig.tempDir();
        Files.write(new File(dir, "20240102080000.mp4").toPath(), ModuleRig.mp4(60_000, 1000));
        camera = ScreenRig.startCamera(dir);
        CameraDevice d = ScreenRig.connected(sdk);
        CropFileInfo video = new CropFileInfo("20240102080000.mp4", d);
        // The download is queued straight with the download manager rather than through a screen;
        // the copy's path is read from the CropFileInfo.
        sdk.downloadManager.addTasks(Collections.singletonList(video));
        File copy = new File(video.localPath);
        // The screen is opened only once the video table holds the copy, so it starts already
        // knowing the download.
        ModuleRig.await(() -> sdk.mediaManager.videoDao.queryByPath(copy.getPath()) != null);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackDownOneFileActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid).putExtra("key_playback_name", "20240102080000.mp4");
        ActivityController<PlaybackDownOneFileActivity> pc = Robolectric.buildActivity(PlaybackDownOneFileActivity.class, i).setup();
        PlaybackDownOneFileActivity player = pc.get();
        player.findViewById(R.id.surface_parent_layout).performClick();
        ArrayList<View> more = new ArrayList<>();
        player.getWindow().getDecorView().findViewsWithText(more, player.getString(R.string.ctrl_more), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Idling lays out the popup, so the entry's height checked below is measured.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> words = new ArrayList<>();
        menu.getContentView().findViewsWithText(words, player.getString(R.string.ctrl_crop), View.FIND_VIEWS_WITH_TEXT);
        menu.getContentView().findViewsWithText(words, player.getString(R.string.delete), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one crop entry and one delete entry.
        assertEquals(2, words.size());
        assertTrue("an entry a finger finds", words.get(0).isShown() && words.get(0).getHeight() > 0);
        // This layout is the entry that leads to crop, as the started ShareVideoCropActivity
        // shows.
        menu.getContentView().findViewById(R.id.more_menu_filter_layout).performClick();
        Intent crop = shadowOf(player).getNextStartedActivity();
        assertEquals(ShareVideoCropActivity.class.getName(), crop.getComponent().getClassName());
        assertArrayEquals(new String[]{copy.getPath()}, crop.getStringArrayExtra("all_res_list"));
        // 60 000 ms, the length written in the copy's movie header.
        assertArrayEquals("its length", new long[]{60_000}, crop.getLongArrayExtra("all_duration_list"));
        more.get(0).performClick();
        menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Tapping the popup's root outside its entries must dismiss it.
        menu.getContentView().findViewById(R.id.root).performClick(); // beside the entries
        assertFalse(menu.isShowing());
        more.get(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.more_menu_delete_layout).performClick();
        ArrayList<View> ok = new ArrayList<>();
        // The dialog's confirm button is found by the platform's ok string.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, player.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertFalse("the phone's copy is gone", copy.exists());
        assertTrue(player.isFinishing());
        // Deleting removes only the phone's copy; the file in the camera's folder stays.
        assertTrue("the camera keeps its recording", new File(dir, "20240102080000.mp4").exists());
        pc.pause().stop().destroy();
    }

    /** The one-file screen hands its camera's crop-file refresh (event 0) on as that camera's list refresh (197892). */
    @Test
    public void aCropFileRefreshIsHandedOnForTheScreensCamera() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File dir = ModuleRig.tempDir();
        Files.write(new File(dir, "20240103080000.mp4").toPath(), ModuleRig.mp4(60_000, 1000));
        camera = ScreenRig.startCamera(dir);
        CameraDevice d = ScreenRig.connected(sdk);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackDownOneFileActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid).putExtra("key_playback_name", "20240103080000.mp4");
        ActivityController<PlaybackDownOneFileActivity> pc = Robolectric.buildActivity(PlaybackDownOneFileActivity.class, i).setup();
        Object[] heard = new Object[1];
        // Registered for the list refresh event and records what it is sent; returning true
        // answers the callback.
        sdk.deviceManager.register(197892, (id, data) -> { heard[0] = data; return true; });
        // cropListeners is read by reflection and keyed by the camera's uuid; the screen registers
        // its entry during setup.
        Map<String, CropFileListener> crop = ReflectionHelpers.getField(sdk.deviceDownloadMgr, "cropListeners");
        assertNotNull("the screen listens to its camera's crop files", crop.get(d.uuid));
        // Called directly on the test thread, so heard is filled without idling; assertSame then
        // requires the very device object, not an equal copy.
        crop.get(d.uuid).onNotify(0, null);
        assertSame(d, heard[0]);
        pc.pause().stop().destroy();
    }

    /** The crop screen, as the playback screen hands a recording to it, stays open for a connected camera and downloads it. */
    @Test
    public void theCropScreenOpensForAConnectedCameraAndDownloads() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File dir = ModuleRig.tempDir();
        // Plain 4096-byte files without a movie header; this test checks the download's size only.
        Files.write(new File(dir, "20240101120000.mp4").toPath(), new byte[4096]);
        Files.write(new File(dir, "20240101130000.mp4").toPath(), new byte[4096]);
        // This camera listens on its own loopback host; startCamera points the camera host
        // property there.
        camera = ModuleRig.startCamera(dir, "127.0.0.115");
        CameraDevice d = ScreenRig.connected(sdk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackCropDownActivity.class)
                .putExtra("extra_uuid", d.uuid).putExtra("extra_bssid", d.bssid).putExtra("key_playback_name", "20240101120000.mp4");
        ActivityController<PlaybackCropDownActivity> c = Robolectric.buildActivity(PlaybackCropDownActivity.class, i).setup();
        // Checked straight after setup: for a connected camera, the screen must not close on
        // opening.
        assertFalse(c.get().isFinishing());
        File saved = new File(PathUtils.getDownloadDir(d, 1) + "20240101120000.mp4");
        ModuleRig.await(saved::isFile);
        // The full 4096 bytes must arrive, byte for byte in size.
        assertEquals("the recording is downloaded into the camera's folder", 4096, saved.length());
        c.pause().stop().destroy();
        saved.delete();
        // a listed recording the camera has since deleted: its download fails, the proxy ends, the player is refused, the screen closes
        new File(dir, "20240101130000.mp4").delete();
        ActivityController<PlaybackCropDownActivity> gc = Robolectric.buildActivity(PlaybackCropDownActivity.class, new Intent(i).putExtra("key_playback_name", "20240101130000.mp4")).setup();
        // The screen closes on its own once the download fails, so the wait is on isFinishing.
        ModuleRig.await(gc.get()::isFinishing);
        PlaySurfaceView surface = gc.get().findViewById(R.id.play_surface_view);
        assertTrue("the proxy ends with its download", surface.getProxy().isStopped());
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_ERR, surface.getMediaPlayer().getStatus());
        gc.pause().stop().destroy();
    }

    /** A recording's download screen opened for a camera the phone no longer knows, with the cover the album passes: it closes. */
    @Test
    public void theDownloadScreenOfAnUnknownCameraCloses() {
        ScreenRig.startSdk();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackCropDownActivity.class).putExtra("extra_uuid", "gone")
                .putExtra("extra_bssid", "02:00:00:00:00:09").putExtra("key_playback_name", "20240101120000.mp4").putExtra("key_video_cover_url", "20240101120000.jpg");
        // create alone is enough: isFinishing is read straight after it, and destroy then follows
        // without start or resume.
        ActivityController<PlaybackCropDownActivity> c = Robolectric.buildActivity(PlaybackCropDownActivity.class, i).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    /** The crop screen's play while a DDS recording downloads (two-argument playVideo): the player stays stopped until Play. */
    @Test
    public void aPlayThatIsNotJustPlayStaysStoppedUntilPlay() throws Exception {
        SdkManager sdk = ScreenRig.startSdk();
        File dir = ModuleRig.tempDir();
        Files.write(new File(dir, "20240101120000.mp4").toPath(), ModuleRig.mp4(60_000, 1000));
        camera = ScreenRig.startCamera(dir);
        CameraDevice d = ScreenRig.connected(sdk);
        // a phone's player refuses a stop while it prepares
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        String url = d.getRemotePath("20240101120000.mp4");
        // The cached copy is named by the md5 of the URL; deleting it makes the player fetch
        // through the proxy again.
        new File(PathUtils.VIDEO_CACHE_DIR + StringUtils.md5hash(url)).delete(); // no copy on the phone yet (an earlier test of this JVM may have played it)
        PlaySurfaceView surface = new PlaySurfaceView(RuntimeEnvironment.getApplication());
        // The listener overrides nothing; only the two-argument form of playVideo matters here.
        surface.playVideo(url, new ProxyDownload.ProxyDownListener() { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time, the player is still ended rather than playing, because
        // nothing has pressed Play.
        assertEquals(VideoPlayer.PlayerStatus.PLAYER_END, surface.getMediaPlayer().getStatus());
        // Tapping the play control starts the playback that the two-argument call held back.
        surface.findViewById(R.id.paly_load_view).performClick();
        ModuleRig.await(surface.getMediaPlayer()::isPlaying);
        surface.destroy();
    }

    /** A recording's cell: a view of the grid that takes a tap. */
    static View tappable(View v) {
        // A missing view gives null, so await simply tries again while the grid is not yet found.
        if (v == null) return null;
        // A cell is a view that has both a click listener and a tag; a clickable view without a
        // tag is looked through.
        if (v.hasOnClickListeners() && v.getTag() != null) return v;
        // Depth-first: the first match among the children, in order, wins; a leaf without a match
        // gives null.
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View c = tappable(((ViewGroup) v).getChildAt(k));
                if (c != null) return c;
            }
        }
        return null;
    }
}
