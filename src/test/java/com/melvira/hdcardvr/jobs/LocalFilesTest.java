package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.album.AlbumActivity;
import com.melvira.hdcardvr.viewpresenter.album.LocalAlbumFragment;
import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.devicedownload.DeviceFileDownloadManager;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.domain.localfiles.DateGroupedFiles;
import com.melvira.hdcardvr.domain.localfiles.LocalFile;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.album.AlbumPresenter;
import com.melvira.hdcardvr.viewpresenter.album.AlbumView;
import com.melvira.hdcardvr.OpenPages;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.camera.MStarCameraStandIn;

/** Jobs J8/J10: the clip's GPS log fetched from the camera, then the local album lists, shares, saves and deletes. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    private final OpenPages pages = new OpenPages();

    /**
     * The base name shared by the clip, its GPS log and the album entry; only the extension
     * differs.
     */
    private static final String CLIP = "REC20240101-100000-0001";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MStarCameraStandIn mstar;

    @After
    public void tearDown() {
        pages.endAll();
        if (mstar != null) mstar.stop();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gpsLogFetchedBesideTheClipAndDeletedWithItFromTheAlbum() throws Exception {
        CameraFilesTest.recorded(tmp.getRoot(), "SD/Normal/F/" + CLIP + ".MOV");
        // The log sits beside the clip on the card, with the same base name and the NMEA
        // extension.
        Files.write(new File(tmp.getRoot(), "SD/Normal/F/" + CLIP + ".NMEA").toPath(), "$GPRMC,1".getBytes());
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18151, 18152);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18151");

        Map<String, Object[]> calls = calls();
        AlbumPresenter presenter = new AlbumPresenter();
        component().inject(presenter);
        presenter.attachView(recorder(AlbumView.class, calls));
        // The presenter's own domain is read, so the test writes to and checks the same storage
        // folders the album lists.
        DeviceConnectionDomain devices = field(presenter, "mDeviceConnectionDomain");
        LocalStorage storage = devices.getDeviceInfo().getLocalStorage();

        VideoFile clip = new VideoFile();
        clip.setName("/SD/Normal/F/" + CLIP + ".MOV");
        // The download manager is a shared instance; it is given this storage so its files land
        // where the album looks.
        DeviceFileDownloadManager.getImpl().setStorage(storage);
        // The test waits on the GPS log this download brings, not on the clip.
        DeviceFileDownloadManager.getImpl().download(clip.getUrl(), clip.getFileName());
        File log = new File(storage.gpsdataDir(), CLIP + ".NMEA");
        waitFor(log::isFile);
        assertEquals("$GPRMC,1", new String(Files.readAllBytes(log.toPath())));

        // The video is written straight into videoDir with a few bytes, so the album has a clip
        // that goes with the downloaded log.
        File video = new File(storage.videoDir(), CLIP + ".MOV");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), "clip".getBytes());
        // localFilesLoaded(true) reloads the album. The callback's first argument is the
        // date-grouped list: here one group holding the one clip.
        presenter.localFilesLoaded(true);
        waitFor(() -> calls.containsKey("localFilesLoaded"));
        List<DateGroupedFiles> groups = (List<DateGroupedFiles>) calls.get("localFilesLoaded")[0];
        assertEquals(1, groups.size());
        LocalFile listed = groups.get(0).getLocalVideoFiles().get(0);
        assertEquals(CLIP + ".MOV", listed.getName());

        // Deleting the listed clip must also remove the log with the same base name from
        // gpsdataDir.
        presenter.localFilesDelete(Collections.singletonList(listed));
        waitFor(() -> calls.containsKey("localFilesDelete"));
        assertFalse(video.exists());
        assertFalse("the GPS log goes with its clip", log.exists());
    }

    @Test
    public void clipRecordedWithoutGpsLogGetsNoLogFromTheCamerasNotFound() throws Exception {
        CameraFilesTest.recorded(tmp.getRoot(), "SD/Normal/F/" + CLIP + ".MOV");
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18151, 18152);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18151");
        AlbumPresenter presenter = new AlbumPresenter();
        component().inject(presenter);
        LocalStorage storage = ((DeviceConnectionDomain) field(presenter, "mDeviceConnectionDomain")).getDeviceInfo().getLocalStorage();

        VideoFile clip = new VideoFile();
        clip.setName("/SD/Normal/F/" + CLIP + ".MOV");
        DeviceFileDownloadManager.getImpl().setStorage(storage);
        DeviceFileDownloadManager.getImpl().download(clip.getUrl(), clip.getFileName());
        // A fixed wait is used because, when no file is expected, there is nothing to wait for.
        Thread.sleep(1000); // the camera answers at once
        // The card holds no NMEA file for this clip, so no log may appear in gpsdataDir.
        assertFalse(new File(storage.gpsdataDir(), CLIP + ".NMEA").exists());
    }

    /** Job J10: an album photo and clip go to the system share sheet and into the phone's gallery (MediaStore). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore decodes the photo before it stores it
    public void albumPhotoAndClipAreSharedAndSavedToTheGallery() throws Exception {
        // No camera is needed here; the presenter is only used to reach the storage folders the
        // album reads.
        AlbumPresenter presenter = new AlbumPresenter();
        component().inject(presenter);
        LocalStorage storage = ((DeviceConnectionDomain) field(presenter, "mDeviceConnectionDomain")).getDeviceInfo().getLocalStorage();
        File photo = new File(storage.imageDir(), "IMG20240101-100000.JPG");
        File video = new File(storage.videoDir(), CLIP + ".MOV");
        photo.getParentFile().mkdirs();
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Worked numbers: a 36-byte moov box holds a 28-byte mvhd. The zero long and int cover
        // version, flags and the two time fields, then timescale 1000 and duration 60000 give
        // 60000 / 1000 = 60 s, shown as 00:01:00.
        byte[] clip = ByteBuffer.allocate(36).putInt(36).put("moov".getBytes()).putInt(28).put("mvhd".getBytes()).putLong(0).putInt(0).putInt(1000).putInt(60_000).array(); // its movie header: 1 min
        Files.write(video.toPath(), clip);
        AlbumActivity album = pages.open(Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("SHOW_BACK", true))).get();
        LocalAlbumFragment fragment = (LocalAlbumFragment) album.getSupportFragmentManager().getFragments().get(0);
        // Rows are read only after the fragment's mLoadFiles flag reads true.
        waitFor(() -> this.<Boolean>get(fragment, "mLoadFiles"));
        waitFor(() -> { // the clip's row shows its length, read from the file
            View length = album.findViewById(R.id.video_list).findViewById(R.id.file_duration);
            return length != null && "00:01:00".contentEquals(((TextView) length).getText());
        });

        ListAdapter photos = this.<ListAdapter>get(fragment, "mImageFileAdapter");
        // The photo adapter may hold rows that are not files, so the first LocalFile row is built
        // and attached to the window.
        View row = firstFileRow(photos, album);
        tap(row.findViewById(R.id.button_share));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // the share sheet
        Intent sheet = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        // The chooser wraps the send intent, whose stream extra must be the photo's file URI.
        assertEquals(Uri.fromFile(photo), ((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        tap(row.findViewById(R.id.button_share));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // the app's own "local album" button
        // Saving from the share dialog adds exactly one image to MediaStore.
        try (Cursor saved = album.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, saved.getCount());
        }

        ListAdapter clips = this.<ListAdapter>get(fragment, "mVideoFileAdapter");
        View clipRow = firstFileRow(clips, album);
        tap(clipRow.findViewById(R.id.button_share));
        ShadowDialog.getLatestDialog().findViewById(R.id.weixin_img).performClick(); // WeChat isn't installed: the share sheet
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(album).getNextStartedActivity().getAction());
        tap(clipRow.findViewById(R.id.button_share));
        // The local button saves the clip to the gallery; the saved row's DATA path must hold the
        // same bytes as the clip.
        ShadowDialog.getLatestDialog().findViewById(R.id.local_img).performClick();
        try (Cursor saved = album.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertArrayEquals(clip, Files.readAllBytes(new File(saved.getString(0)).toPath()));
        }
    }

    /** ButterKnife's buttons take one click a frame: let the frame pass first. */
    private static void tap(View button) {
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
    }

    /** The adapter's first file row, shown in the activity's window. */
    private static View firstFileRow(ListAdapter adapter, AlbumActivity album) {
        // Skips every item that is not a LocalFile, and fails the test if none is found.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!(adapter.getItem(i) instanceof LocalFile)) continue;
            View row = adapter.getView(i, null, new FrameLayout(album));
            // Adding the row to the activity's content attaches it to a window, as the doc above
            // requires for its clicks.
            album.addContentView(row, new FrameLayout.LayoutParams(-1, -2));
            return row;
        }
        throw new AssertionError("no file listed");
    }

    /**
     * Reads a field by reflection for use inside lambdas, and reports any failure as an
     * AssertionError with the cause.
     */
    private <T> T get(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
