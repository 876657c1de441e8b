package com.renvofen.shhcdvcam.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.download.DownloaderDialog;
import standin.camera.HiSiCameraStandIn;

/** A recorded file goes from the camera into the phone's download folder through DownloaderDialog, as the playback screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class CameraDownloadJobTest {
    private File root;
    private HiSiCameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("download-camera").toFile();
        camera = new HiSiCameraStandIn(root, CameraFamiliesJobTest.HOST);
        camera.start(8081, 3334);
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    @Test
    public void downloadsTheFileIntoTheFolder() throws Exception {
        byte[] video = new byte[200_000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 31);
        File onCard = new File(root, "SD/Normal/F/2024_0701_120000_001.MP4");
        onCard.getParentFile().mkdirs();
        Files.write(onCard.toPath(), video);
        File folder = Files.createTempDirectory("phone-album").toFile();
        String url = "http://" + CameraFamiliesJobTest.HOST + ":8081/SD/Normal/F/2024_0701_120000_001.MP4";

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<List<String>> local = new AtomicReference<>();
        DownloaderDialog dialog = new DownloaderDialog(activity, folder, true, 0,
                new app.download.VideoDownloader(folder, true), true);
        dialog.start3(List.of(new DownloaderDialog.DownloadTask(url, onCard.getName(), onCard.lastModified())),
                new DownloaderDialog.ResultCallback() {
                    @Override public void onScanned(List<String> path) { }
                    @Override public void onResult(List<String> path, List<String> localPath) { local.set(localPath); }
                    @Override public void onDone() { }
                });
        long end = System.currentTimeMillis() + 15_000;
        while (local.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull("the download did not finish", local.get());
        assertEquals(1, local.get().size());
        File saved = new File(local.get().get(0));
        assertEquals(folder.getCanonicalPath(), saved.getParentFile().getCanonicalPath());
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
    }
}
