/*
 * Points the module's servers at a local server and checks three uses of it, then checks the media
 * provider's table rules. The server's files are laid out first and the server started before the
 * host property and the ApiKeys are set, and tearDown clears both so later tests meet no servers.
 * Files sit where the module asks for them: update files named by model and version, a
 * tab-separated caption file, and cloud files under the device key and a folder number.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.album.db.ImageContract;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.paiyouq.service.SubtitleService;
import com.bririrex.app.sdk.bz.update.service.UpdateManager;
import com.bririrex.app.sdk.config.ApiKeys;
import com.cam.cre_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import standin.module.ModuleServer;

/**
 * The module's data: its servers, pointed at this machine (the update check and download, caption pages, a camera's
 * cloud files), and its provider's tables.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobTest {
    /**
     * Host and port match the server.start call below; the value reaches the module through a
     * system property.
     */
    private static final String SERVER = "127.0.0.103:18090";
    private ModuleServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("dashcam.server.host");
        ApiKeys.setUpdateServerPrefixes(null, null); // as before the splash: no servers
        ApiKeys.setApiServers("", "", "", "", false, "", "", false);
        ModuleRig.stopCamera(null);
    }

    @Test
    public void updatesCaptionsAndCloudFilesComeFromTheServer() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        File root = ModuleRig.tempDir();
        server = new ModuleServer(root);
        byte[] firmware = "firmware 1.2.0".getBytes(StandardCharsets.UTF_8);
        // Model X1 and version 1.2.0 in the name; the device reports X1 at 1.0.0, so an upgrade to
        // 1.2.0 is due.
        Files.write(new File(root, "update/camera_X1_1.2.0.bin").toPath(), firmware);
        // Three tab-separated lines; caption page 2 of size 2 holds only the third, whose first
        // column is c.
        Files.write(new File(root, "subtitles.txt").toPath(), "a\tA\nb\tB\nc\tC".getBytes(StandardCharsets.UTF_8));
        CameraDevice d = ModuleRig.bound(sdk);
        d.deviceId = "dev1";
        d.model = "X1";
        d.version = "1.0.0";
        // Characters in the device key other than letters, digits, underscore, dot and hyphen
        // become underscores; folder 22 is the one queried below.
        File cloud = new File(root, "cloud/" + d.getDeviceKey().replaceAll("[^A-Za-z0-9_.-]", "_") + "/22");
        cloud.mkdirs();
        Files.write(new File(cloud, "a.mp4").toPath(), new byte[10]);
        Files.write(new File(cloud, "b.mp4").toPath(), new byte[10]);
        server.start("127.0.0.103", 18090);
        // Set after the server is listening, so the first request finds it.
        System.setProperty("dashcam.server.host", SERVER);
        Context c = RuntimeEnvironment.getApplication();
        // as the splash sets the servers up from the resources
        ApiKeys.setUpdateServerPrefixes(c.getString(R.string.vyou_server_update_pre_release), c.getString(R.string.vyou_server_update_pre_beta));
        ApiKeys.setApiServers(c.getString(R.string.vyou_server_api_pre_release_http), c.getString(R.string.vyou_server_api_pre_release_https),
                c.getString(R.string.vyou_server_api_share_release_https), c.getString(R.string.vyou_server_api_shopping_release_http), false,
                c.getString(R.string.vyou_server_api_pre_beta_http), c.getString(R.string.vyou_server_api_pre_beta_https), false);

        UpdateManager updates = sdk.updateManager;
        // Reads the update list from the server before the upgrade check.
        updates.refreshState();
        assertTrue(updates.needsCameraUpgrade(d));
        assertEquals("1.2.0", updates.infoStore.getInfo("dev1").version);
        updates.startDownload();
        // The download runs in the background; the file is compared only once all update files are
        // ready.
        ModuleRig.await(updates::isAllUpdateFileReady);
        assertArrayEquals(firmware, Files.readAllBytes(new File(updates.infoStore.getInfo("dev1").localPath).toPath()));

        assertEquals("c", new SubtitleService().querySubtitles(2, 2).get(0).cn);

        List<MediaFile> files = sdk.cloudAlbumService.queryFiles(d, 22, 1, 100);
        assertEquals(2, files.size());
        // 0 is success; one of the two files remains after deleting the other.
        assertEquals(0, sdk.cloudAlbumService.deleteFiles(Collections.singletonList(files.get(0).id)));
        assertEquals(1, sdk.cloudAlbumService.queryFiles(d, 22, 1, 100).size());
    }

    /** A saved file keeps one row under its path; an item URI reads its row only, and is refused for writing. */
    @Test
    public void theProviderKeepsOneRowPerFileAndWritesWholeTablesOnly() throws Exception {
        SdkManager sdk = ModuleRig.startSdk();
        ImageFile f = new ImageFile();
        f.localPath = new File(ModuleRig.tempDir(), "a.jpg").getPath();
        f.name = "first";
        // Saved twice with the same local path and a new name: the second update replaces the row,
        // leaving one row named second.
        sdk.mediaManager.update(f);
        f.name = "second";
        sdk.mediaManager.update(f);

        assertEquals(1, sdk.mediaManager.imageDao.queryAll().size());
        assertEquals("second", sdk.mediaManager.imageDao.queryByPath(f.localPath).name);
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        long id;
        try (Cursor c = r.query(ImageContract.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            // The _id of the single row builds the item URI below.
            id = c.getLong(c.getColumnIndex("_id"));
        }
        Uri item = ImageContract.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
        // The selection still applies on an item URI: the row's rkey is not other, so no row comes
        // back.
        try (Cursor c = r.query(item, null, "rkey=?", new String[]{"other"}, null)) {
            assertEquals(0, c.getCount());
        }
        // An update through an item URI is refused with an exception rather than a zero count.
        assertThrows(UnsupportedOperationException.class, () -> r.update(item, new ContentValues(), null, null));
    }
}
