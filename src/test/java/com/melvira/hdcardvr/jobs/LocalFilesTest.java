package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.devicedownload.DeviceFileDownloadManager;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.domain.localfiles.DateGroupedFiles;
import com.melvira.hdcardvr.domain.localfiles.LocalFile;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.album.AlbumPresenter;
import com.melvira.hdcardvr.viewpresenter.album.AlbumView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.MStarCameraStandIn;

/** Jobs J8/J10: the clip's GPS log fetched from the camera, then the local album lists the clip and deletes it with its log. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    private static final String CLIP = "REC20240101-100000-0001";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MStarCameraStandIn mstar;

    @After
    public void tearDown() {
        if (mstar != null) mstar.stop();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gpsLogFetchedBesideTheClipAndDeletedWithItFromTheAlbum() throws Exception {
        CameraFilesTest.recorded(tmp.getRoot(), "SD/Normal/F/" + CLIP + ".MOV");
        Files.write(new File(tmp.getRoot(), "SD/Normal/F/" + CLIP + ".NMEA").toPath(), "$GPRMC,1".getBytes());
        mstar = new MStarCameraStandIn(tmp.getRoot());
        mstar.start(HOST, 18151, 18152);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18151");

        Map<String, Object[]> calls = calls();
        AlbumPresenter presenter = new AlbumPresenter();
        component().inject(presenter);
        presenter.attachView(recorder(AlbumView.class, calls));
        DeviceConnectionDomain devices = field(presenter, "mDeviceConnectionDomain");
        LocalStorage storage = devices.getDeviceInfo().getLocalStorage();

        VideoFile clip = new VideoFile();
        clip.setName("/SD/Normal/F/" + CLIP + ".MOV");
        DeviceFileDownloadManager.getImpl().setStorage(storage);
        DeviceFileDownloadManager.getImpl().download(clip.getUrl(), clip.getFileName());
        File log = new File(storage.gpsdataDir(), CLIP + ".NMEA");
        waitFor(log::isFile);
        assertEquals("$GPRMC,1", new String(Files.readAllBytes(log.toPath())));

        File video = new File(storage.videoDir(), CLIP + ".MOV");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), "clip".getBytes());
        presenter.localFilesLoaded(true);
        waitFor(() -> calls.containsKey("localFilesLoaded"));
        List<DateGroupedFiles> groups = (List<DateGroupedFiles>) calls.get("localFilesLoaded")[0];
        assertEquals(1, groups.size());
        LocalFile listed = groups.get(0).getLocalVideoFiles().get(0);
        assertEquals(CLIP + ".MOV", listed.getName());

        presenter.localFilesDelete(Collections.singletonList(listed));
        waitFor(() -> calls.containsKey("localFilesDelete"));
        assertFalse(video.exists());
        assertFalse("the GPS log goes with its clip", log.exists());
    }
}
