package com.renvofen.shhcdvcam.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.CameraHost;
import app.download.DownloaderDialog;
import app.download.VideoDownloader;
import app.media.AlbumLoader;
import com.drameria.common.MediaStorage;
import com.solnevo.camera.gpsparser.GpsInfo;
import standin.camera.HiSiCameraStandIn;

/** A recorded file goes from the camera into the phone's album folder through DownloaderDialog, as the album page starts it. */
@RunWith(RobolectricTestRunner.class)
public class CameraDownloadJobTest {
    private static final String HOST = "127.0.0.51";
    private File root;
    private HiSiCameraStandIn camera;
    /**
     * Both values are process-wide (a system property and a singleton), so they are kept here for
     * tearDown to put back for later tests.
     */
    private String previousHost;
    private File previousAlbum;

    @Before
    public void setUp() throws Exception {
        previousHost = System.getProperty(CameraHost.PROPERTY);
        previousAlbum = MediaStorage.INSTANCE.getDirectory();
        System.setProperty(CameraHost.PROPERTY, HOST);
        root = Files.createTempDirectory("download-camera").toFile();
        camera = new HiSiCameraStandIn(root, HOST);
        // The download URL targets port 8081; the second port is passed as given.
        camera.start(8081, 3334);
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
        MediaStorage.INSTANCE.setDirectory(previousAlbum);
        // System.setProperty throws on a null value, so a property that was absent before is
        // cleared instead.
        if (previousHost == null) System.clearProperty(CameraHost.PROPERTY);
        else System.setProperty(CameraHost.PROPERTY, previousHost);
    }

    /** The device's media index (MediaStore): the files the app had scanned, found by path prefix. */
    public static class ScannedMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Rows come from every path the shadow scanner saved that is still a file; when selection
         * args are given, the first arg with its % removed is used as a path prefix, so "/x/DCIM%"
         * keeps paths starting with "/x/DCIM".
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
                File f = new File(path);
                if (!f.isFile() || (args != null && !path.startsWith(args[0].replace("%", "")))) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Only these four columns get real values and any other column gets 0; _id
                    // counts from 1 because the count before the first row is 0.
                    row[i] = columns[i].equals("_data") ? path : columns[i].equals("_display_name") ? f.getName()
                            : columns[i].equals("_size") ? f.length() : columns[i].equals("_id") ? cursor.getCount() + 1 : 0;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        /**
         * The provider is read-only; writes and type lookups do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Puts [content] on the card as SD/Normal/F/[name], downloads it into [folder]; the saved paths. */
    private List<String> download(String name, byte[] content, File folder) throws Exception {
        File onCard = new File(root, "SD/Normal/F/" + name);
        onCard.getParentFile().mkdirs();
        Files.write(onCard.toPath(), content);
        String url = "http://" + HOST + ":8081/SD/Normal/F/" + name;

        // The dialog needs a real Activity context and a plain one is enough.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<List<String>> local = new AtomicReference<>();
        new DownloaderDialog(activity, folder, true, 0, new VideoDownloader(folder, true), true)
                .startDownloads(List.of(new DownloaderDialog.DownloadTask(url, name, 0)), new DownloaderDialog.ResultCallback() {
                    @Override public void onScanned(List<String> path) { }
                    // Only onResult matters here: a non-null list marks the end of the download.
                    @Override public void onResult(List<String> path, List<String> localPath) { local.set(localPath); }
                    @Override public void onDone() { }
                });
        // Each pass runs 100 ms of main-looper work so posted callbacks fire, and the sleep lets
        // the download threads move on; the limit is 15 s.
        long end = System.currentTimeMillis() + 15_000;
        while (local.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull("the download did not finish", local.get());
        assertEquals(1, local.get().size());
        // Canonical paths are compared so a temp folder reached through a symlink still matches
        // its saved file.
        assertEquals(folder.getCanonicalPath(), new File(local.get().get(0)).getParentFile().getCanonicalPath());
        return local.get();
    }

    @Test
    public void downloadsTheFileIntoTheFolder() throws Exception {
        byte[] video = new byte[200_000];
        // The byte pattern varies along the file (i = 9 gives 279, stored as 23), so a dropped or
        // reordered chunk fails the array comparison.
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 31);
        File folder = Files.createTempDirectory("phone-album").toFile();
        File saved = new File(download("2024_0701_120000_001.MP4", video, folder).get(0));
        assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
    }

    /** A .ts recording with a GPS track ends as MP4 in the phone album (scanned, so the album's MediaStore query lists it), the .ts gone and the track kept beside it for the player. */
    @Test
    public void tsBecomesMp4AndKeepsItsGpsTrack() throws Exception {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // Each record is a 7-byte header starting with the 0x47 sync byte, followed by an RMC
            // sentence whose time ends in the loop index.
            ts.write(new byte[]{0x47, 0x40, 0x11, 0x10, 0, (byte) 0xff, 0x24});
            ts.write(("$GPRMC,12000" + i + ",A,3130.0000,N,12130.0000,E,10.0,90.0,010724,,,A*6C\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        // A fresh album folder per test; tearDown restores the previous one.
        MediaStorage.INSTANCE.setDirectory(Files.createTempDirectory("DCIM").toFile());
        File album = MediaStorage.INSTANCE.getDirectory();
        File saved = new File(download("2024_0701_120000_002.ts", ts.toByteArray(), album).get(0));

        assertEquals("2024_0701_120000_002.MP4", saved.getName());
        assertTrue(saved.isFile());
        assertFalse(new File(album, "2024_0701_120000_002.ts").exists());
        // Registered under authority "media" after the download, so AlbumLoader's query reaches
        // ScannedMedia, which lists only files that still exist.
        Robolectric.setupContentProvider(ScannedMedia.class, "media");
        List<AlbumLoader.MediaItem2> listed = new AlbumLoader(RuntimeEnvironment.getApplication())
                .loadVideos(MediaStorage.INSTANCE.getMediaDirectory().getAbsolutePath());
        assertEquals(1, listed.size());
        assertEquals(saved.getPath(), listed.get(0).getFilePath());
        // The track is cached under the saved MP4's path and split on '|': three entries, one per
        // sentence, and the last is parsed.
        String[] track = new String(Files.readAllBytes(MediaStorage.INSTANCE.getCachedVideoFile(saved.getPath()).toPath()),
                StandardCharsets.UTF_8).split("\\|");
        assertEquals(3, track.length);
        GpsInfo fix = GpsInfo.parser(track[2]);
        assertEquals('A', fix.getStatus());
        // 3130.0000 N is 31° 30', which is 31.5; 12130.0000 E is 121° 30', which is 121.5.
        assertEquals(31.5, fix.getLatitude(), 1e-6);
        assertEquals(121.5, fix.getLongitude(), 1e-6);
    }

    /** A .ts whose throwaway GPS copy can't be made (a stale copy_ entry in the cache that won't go) still ends as MP4, without a track. */
    @Test
    public void tsBecomesMp4WhenItsGpsCopyFails() throws Exception {
        // The stale entry is a directory with a child, so File.delete on it fails and the copy
        // name stays taken.
        File stale = new File(MediaStorage.INSTANCE.getCacheDirectory(), "copy_2024_0701_120000_003.ts");
        assertTrue(new File(stale, "kept").mkdirs());
        MediaStorage.INSTANCE.setDirectory(Files.createTempDirectory("DCIM").toFile());
        File album = MediaStorage.INSTANCE.getDirectory();
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        ts.write(new byte[]{0x47, 0x40, 0x11, 0x10, 0, (byte) 0xff, 0x24});
        ts.write("$GPRMC,120000,A,3130.0000,N,12130.0000,E,10.0,90.0,010724,,,A*6C\r\n".getBytes(StandardCharsets.US_ASCII));
        File saved = new File(download("2024_0701_120000_003.ts", ts.toByteArray(), album).get(0));

        // Only the conversion is checked, because no track is expected.
        assertEquals("2024_0701_120000_003.MP4", saved.getName());
        assertTrue(saved.isFile());
        assertFalse(new File(album, "2024_0701_120000_003.ts").exists());
    }
}
