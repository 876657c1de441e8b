package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.ui.activity.AlbumThumbActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.handlerview.AlbumPhotosModeView2New;
import com.bririrex.app.ui.handlerview.AlbumVideoModeView2New;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/** The home's album tab lists the photos and videos the module has saved on the phone, and opens them. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobTest {

    @After
    public void tearDown() {
        ModuleRig.stopCamera(null);
    }

    @Test
    public void theAlbumTabShowsASavedPhotoWhichOpensInThePager() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File photo = new File(ModuleRig.tempDir(), "20240101120000.jpg");
        Files.write(photo.toPath(), new byte[100]);
        ImageFile f = new ImageFile();
        f.localPath = photo.getPath();
        f.name = photo.getName();
        f.isDownFinish = true;
        sdk.mediaManager.update(f);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jac_is_show_album", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        GridView[] grid = new GridView[1];
        ModuleRig.await(() -> {
            AlbumPhotosModeView2New photos = find(main.getWindow().getDecorView(), AlbumPhotosModeView2New.class);
            grid[0] = photos == null ? null : photos.findViewById(R.id.gridview);
            return grid[0] != null && grid[0].getVisibility() == View.VISIBLE && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 0;
        });
        assertNotNull("the album's photo page", grid[0]);
        assertEquals(View.VISIBLE, grid[0].getVisibility());
        assertTrue(grid[0].getAdapter().getCount() > 0);
        // a plain photo has no crop: the pager asks the album for none (it threw)
        grid[0].getChildAt(1).performClick(); // cell 0 is its date
        Intent pager = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get().isFinishing());
    }

    @Test
    public void theVideosPageListsADownloadedVideoWhichPlays() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File video = new File(ModuleRig.tempDir(), "20240101120000.mp4");
        Files.write(video.toPath(), new byte[4000]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(15_000, 0));
        sdk.mediaManager.update(new CropFileInfo(video.getPath())); // as a download or a crop saves it

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jac_is_show_album", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        GridView[] grid = new GridView[1];
        ModuleRig.await(() -> {
            AlbumVideoModeView2New videos = find(main.getWindow().getDecorView(), AlbumVideoModeView2New.class);
            grid[0] = videos == null ? null : videos.findViewById(R.id.gridview);
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 1;
        });
        assertEquals("its date and the video", 2, grid[0].getAdapter().getCount());
        grid[0].getChildAt(1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), play.getComponent().getClassName());
        LocalPlayerActivity player = Robolectric.buildActivity(LocalPlayerActivity.class, play).setup().get();
        assertNotNull("the player's sport overlay", player.findViewById(R.id.sport_view_lay));
    }

    @Test
    public void theThumbnailScreenShowsACamerasPhotosByDay() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        long album = MediaHelper.getAlbumId(ModuleRig.bound(sdk));
        File photo = new File(ModuleRig.tempDir(), "20240101120000.jpg");
        Files.write(photo.toPath(), new byte[100]);
        ImageFile f = new ImageFile();
        f.localPath = photo.getPath();
        f.name = photo.getName();
        f.albumId = album;
        sdk.mediaManager.update(f);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumThumbActivity.class).putExtra("file_list_key", (int) album);
        AlbumThumbActivity thumbs = Robolectric.buildActivity(AlbumThumbActivity.class, intent).setup().get();
        GridView[] day = new GridView[1];
        ModuleRig.await(() -> (day[0] = find(thumbs.getWindow().getDecorView(), GridView.class)) != null && day[0].getAdapter() != null);
        assertEquals(1, day[0].getAdapter().getCount());
    }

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
