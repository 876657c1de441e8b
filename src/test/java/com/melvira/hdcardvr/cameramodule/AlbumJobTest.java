/*
 * Opens the album screens on media records written straight into the media manager, with no camera
 * involved, and checks what the grids list and which screen each tap or menu starts. Files are
 * written under a temp directory and registered with update. The home, or the thumbnail screen, is
 * then built with extras choosing its tab and page. The grids fill later, so each test searches
 * the view tree with find until the wanted grid has items, then reads started intents from the
 * launching activity's shadow and builds the targets from them.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.player.VideoPlayer;
import com.bririrex.app.ui.activity.AlbumThumbActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerview.AlbumPhotosModeView2New;
import com.bririrex.app.ui.handlerview.AlbumUrgentModeView2New;
import com.bririrex.app.ui.handlerview.AlbumVideoModeView2New;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

/** The home's album tab lists the photos and videos the module has saved on the phone, and opens them. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobTest {
    /**
     * Every screen opened through it is ended in tearDown, after each test.
     */
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
        ModuleRig.stopCamera(null);
    }

    @Test
    public void theAlbumTabShowsASavedPhotoWhichOpensInThePager() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File photo = new File(ModuleRig.tempDir(), "20240101120000.jpg");
        // 100 zero bytes: only a file at the path is needed, not a decodable image.
        Files.write(photo.toPath(), new byte[100]);
        ImageFile f = new ImageFile();
        f.localPath = photo.getPath();
        f.name = photo.getName();
        // Marked as fully downloaded so the album lists it as a saved photo.
        f.isDownFinish = true;
        sdk.mediaManager.update(f);

        // A value of 1 makes the home open on its album tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jac_is_show_album", 1);
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class, intent)).get();
        // One-element array so the lambda, which may only capture effectively final locals, can
        // hand the grid out to the asserts.
        GridView[] grid = new GridView[1];
        ModuleRig.await(() -> {
            // The photo page is added to the window some time after the activity starts, so it is
            // looked up again on each check rather than once.
            AlbumPhotosModeView2New photos = find(main.getWindow().getDecorView(), AlbumPhotosModeView2New.class);
            grid[0] = photos == null ? null : photos.findViewById(R.id.gridview);
            return grid[0] != null && grid[0].getVisibility() == View.VISIBLE && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 0;
        });
        assertNotNull("the album's photo page", grid[0]);
        assertEquals(View.VISIBLE, grid[0].getVisibility());
        assertTrue(grid[0].getAdapter().getCount() > 0);
        // a plain photo has no crop: the pager asks the album for none (it threw)
        grid[0].getChildAt(3).performClick(); // cells 0-2 are its date's row
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        // A pager that finished itself at start would show isFinishing() true here.
        assertFalse(pages.open(Robolectric.buildActivity(ImagePagerActivity.class, pager)).get().isFinishing());
    }

    @Test
    public void theVideosPageListsADownloadedVideoWhichPlays() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File video = new File(ModuleRig.tempDir(), "20240101120000.mp4");
        // its movie header (moov/mvhd): 60000 units at 1000 a second
        Files.write(video.toPath(), ByteBuffer.allocate(36).putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes()).putLong(0).putInt(0).putInt(1000).putInt(60_000).array());
        sdk.mediaManager.update(new CropFileInfo(video.getPath())); // as a download or a crop saves it

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jac_is_show_album", 1);
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class, intent)).get();
        GridView[] grid = new GridView[1];
        ModuleRig.await(() -> {
            AlbumVideoModeView2New videos = find(main.getWindow().getDecorView(), AlbumVideoModeView2New.class);
            grid[0] = videos == null ? null : videos.findViewById(R.id.gridview);
            // A count above 1 shows the grid has been filled past its first cell; the exact count
            // is checked next.
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 1;
        });
        assertEquals("its date's row of three and the video", 4, grid[0].getAdapter().getCount());
        // Cell 3 is the first after the three of the date row, the video itself.
        grid[0].getChildAt(3).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), play.getComponent().getClassName());
        // a phone's player refuses a start or a seek while it prepares
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ActivityController<LocalPlayerActivity> pc = Robolectric.buildActivity(LocalPlayerActivity.class, play).setup();
        LocalPlayerActivity player = pc.get();
        assertNotNull("the player's sport overlay", player.findViewById(R.id.sport_view_lay));
        VideoPlayer lib = ReflectionHelpers.getField(player, "mLib");
        // Playing has to begin on its own once preparation ends, since a start during preparation
        // is refused.
        ModuleRig.await(lib::isPlaying);
        assertEquals("no wait view over the playing video", View.GONE, player.findViewById(R.id.video_loading).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Pausing and resuming the same activity stands for leaving the player and coming back to
        // it.
        pc.pause().resume();
        ModuleRig.await(lib::isPlaying);
        // 20 seconds idled is 20000 ms, so a player restarted from 0 fails here.
        assertTrue("reopened where it was left", lib.getCurrentPosition() >= 20_000);
    }

    @Test
    public void aPhotoAndAVideoSelectedTogetherCropOnlyTheVideo() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File photo = new File(ModuleRig.tempDir(), "20240101120000.jpg");
        Files.write(photo.toPath(), new byte[100]);
        ImageFile f = new ImageFile();
        f.localPath = photo.getPath();
        f.name = photo.getName();
        f.isDownFinish = true;
        sdk.mediaManager.update(f);
        File video = new File(ModuleRig.tempDir(), "20240101120500.mp4");
        // Same 60 second header as in the previous test; the name five minutes later keeps it on
        // the same day as the photo.
        Files.write(video.toPath(), ByteBuffer.allocate(36).putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes()).putLong(0).putInt(0).putInt(1000).putInt(60_000).array());
        sdk.mediaManager.update(new CropFileInfo(video.getPath()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jac_is_show_album", 1)
                .putExtra("jac_show_album_index", 2);
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class, intent)).get();
        AlbumUrgentModeView2New[] urgent = new AlbumUrgentModeView2New[1];
        GridView[] grid = new GridView[1];
        ModuleRig.await(() -> {
            urgent[0] = find(main.getWindow().getDecorView(), AlbumUrgentModeView2New.class);
            grid[0] = urgent[0] == null ? null : urgent[0].findViewById(R.id.gridview);
            // More than four children means cells 3 and 4, the two files after the date row, exist
            // to be pressed.
            return grid[0] != null && grid[0].getChildCount() > 4;
        });
        // the urgent page lists both under their day: long press the one, tap the other, then the crop button
        grid[0].getChildAt(3).performLongClick();
        grid[0].getChildAt(4).performClick();
        // The bottom menu is a private field of the page, reached by reflection; its button starts
        // the crop screen.
        ReflectionHelpers.<View>getField(urgent[0], "bottomMenuView").findViewById(R.id.video_filter_btn_lay).performClick();
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareVideoCropActivity.class.getName(), crop.getComponent().getClassName());
        // Of the two selected files only the video path is passed on.
        assertArrayEquals(new String[] {video.getPath()}, crop.getStringArrayExtra("all_res_list"));
    }

    @Test
    public void theThumbnailScreenShowsACamerasPhotosByDay() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        // The album id is derived from the bound camera, which ties the photo below to that
        // camera's album.
        long album = MediaHelper.getAlbumId(ModuleRig.bound(sdk));
        File photo = new File(ModuleRig.tempDir(), "20240101120000.jpg");
        Files.write(photo.toPath(), new byte[100]);
        ImageFile f = new ImageFile();
        f.localPath = photo.getPath();
        f.name = photo.getName();
        f.albumId = album;
        sdk.mediaManager.update(f);

        // The extra is put as an int, so the long id is narrowed to fit it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumThumbActivity.class).putExtra("file_list_key", (int) album);
        AlbumThumbActivity thumbs = pages.open(Robolectric.buildActivity(AlbumThumbActivity.class, intent)).get();
        GridView[] day = new GridView[1];
        // The assignment inside the condition keeps the grid found on the last check for the
        // assert.
        ModuleRig.await(() -> (day[0] = find(thumbs.getWindow().getDecorView(), GridView.class)) != null && day[0].getAdapter() != null);
        // One photo saved for the album gives one adapter item.
        assertEquals(1, day[0].getAdapter().getCount());
    }

    @Test
    public void deletingOneOfTwoPhotosKeepsTheScreenWithTheOther() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        long album = MediaHelper.getAlbumId(ModuleRig.bound(sdk));
        // Two photos a minute apart on the same day, both in the camera's album.
        for (String name : new String[] {"20240101120000.jpg", "20240101120100.jpg"}) {
            File photo = new File(ModuleRig.tempDir(), name);
            Files.write(photo.toPath(), new byte[100]);
            ImageFile f = new ImageFile();
            f.localPath = photo.getPath();
            f.name = photo.getName();
            f.albumId = album;
            sdk.mediaManager.update(f);
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumThumbActivity.class).putExtra("file_list_key", (int) album);
        AlbumThumbActivity thumbs = pages.open(Robolectric.buildActivity(AlbumThumbActivity.class, intent)).get();
        GridView[] day = new GridView[1];
        ModuleRig.await(() -> (day[0] = find(thumbs.getWindow().getDecorView(), GridView.class)) != null
                && day[0].getAdapter() != null && day[0].getAdapter().getCount() == 2 && day[0].getChildCount() > 0);
        day[0].getChildAt(0).performLongClick(); // selects the first photo
        // The delete button sits in the screen's private bottom view, reached by reflection.
        View bottom = ReflectionHelpers.getField(thumbs, "bottomView");
        bottom.findViewById(R.id.file_delete_btn_lay).performClick();
        // The confirmation is the latest dialog shown; its right button is the one that confirms
        // the delete.
        View confirm = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "rightButton");
        confirm.performClick();
        // Runs the work the confirmation posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // A screen that closed on the delete even with one photo left would show isFinishing()
        // true.
        assertFalse("the other photo is still listed", thumbs.isFinishing());
    }

    /**
     * Depth-first, pre-order search starting at v itself: v is returned when it is of the type,
     * otherwise each child subtree is searched in index order and the first match wins; null when
     * nothing in the tree matches.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
