package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.handlerview.AlbumPhotosModeView2New;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The home's album tab lists the photos the module has saved on the phone. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobTest {

    @After
    public void tearDown() {
        ModuleRig.stopCamera(null);
    }

    @Test
    public void theAlbumTabShowsASavedPhoto() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File photo = new File(ModuleRig.tempDir(), "20240101120000.jpg");
        Files.write(photo.toPath(), new byte[100]);
        ImageFile f = new ImageFile();
        f.localPath = photo.getPath();
        f.name = photo.getName();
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
