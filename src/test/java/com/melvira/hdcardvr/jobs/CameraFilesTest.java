package com.melvira.hdcardvr.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.domain.device.file.LYRemoteFile;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.viewpresenter.ContainerActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFilePresenter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.HiSiCameraStandIn;
import standin.camera.MStarCameraStandIn;

/** Jobs J5/J6: the camera's files, listed and deleted from the remote-file screen (MStar and LY). */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {
    static final String HOST = "127.0.0.21";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MStarCameraStandIn mstar;
    private HiSiCameraStandIn ly;

    @After
    public void tearDown() throws Exception {
        if (mstar != null) mstar.stop();
        if (ly != null) ly.stop();
        System.clearProperty(CameraHost.PROPERTY);
    }

    @Test
    public void mstarScreenListsNormalFilesAndDeletesOne() throws Exception {
        File root = tmp.getRoot();
        recorded(root, "SD/Normal/F/REC20240101-100000-0001.MP4");
        recorded(root, "SD/Normal/F/REC20240101-100100-0002.MP4");
        mstar = new MStarCameraStandIn(root);
        mstar.start(HOST, 18121, 18122);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18121");

        FileFragment fragment = (FileFragment) open("mstar");
        waitFor(() -> fragment.mNormalFileList.size() == 2);
        VideoFile newest = fragment.mNormalFileList.get(0);
        assertEquals("/SD/Normal/F/REC20240101-100100-0002.MP4", newest.getName());

        FilePresenter presenter = presenter(fragment);
        presenter.deleteFileList(Collections.singletonList(newest));
        waitFor(() -> fragment.mNormalFileList.size() == 1);
        assertFalse(new File(root, "SD/Normal/F/REC20240101-100100-0002.MP4").exists());
    }

    @Test
    public void lyScreenSortsTheListAndDeletesOne() throws Exception {
        File root = tmp.getRoot();
        recorded(root, "SD/MOVIE/20240101_100000_0001.MP4");
        recorded(root, "SD/MOVIE/20240101_100000_0001B.MP4");
        recorded(root, "SD/MOVIE/RO/20240101_100500_0002.MP4");
        recorded(root, "SD/PHOTO/20240101_100600_0003.JPG");
        ly = new HiSiCameraStandIn(root);
        ly.start(HOST, 18123, 0);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18123");

        Listed listed = new Listed();
        LYFilePresenter presenter = new LYFilePresenter();
        component().inject(presenter);
        presenter.attachView(listed);
        presenter.getAllRemoteFiles(0);
        waitFor(() -> listed.front != null);
        assertEquals("20240101_100000_0001.MP4", listed.front.get(0).getName());
        assertEquals("20240101_100000_0001B.MP4", listed.rear.get(0).getName());
        assertEquals("20240101_100500_0002.MP4", listed.readOnly.get(0).getName());
        assertEquals("20240101_100600_0003.JPG", listed.photos.get(0).getName());

        presenter.deleteFileList(Collections.singletonList(listed.rear.get(0)));
        waitFor(() -> listed.deleted != null);
        assertFalse(new File(root, "SD/MOVIE/20240101_100000_0001B.MP4").exists());
    }

    static com.melvira.hdcardvr.di.ApplicationComponent component() {
        return ((com.melvira.hdcardvr.MstarCameraApplication) RuntimeEnvironment.getApplication()).getComponent();
    }

    private static void recorded(File root, String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "clip".getBytes());
    }

    static android.support.v4.app.Fragment open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class)
                .putExtra(ContainerActivity.KEY_SHOW_BACK, true).putExtra(FileActivity.REMOTE_FILE, type);
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    @SuppressWarnings("unchecked")
    static <T> T presenter(Object fragment) throws Exception {
        Field f = fragment.getClass().getDeclaredField("mPresenter");
        f.setAccessible(true);
        return (T) f.get(fragment);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static class Listed implements com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFileView {
        List<LYRemoteFile> front, rear, readOnly, photos, deleted;
        public void getAllRemoteFiles(List<LYRemoteFile> l, int c) { }
        public void getRemoteVideoFileFront(List<LYRemoteFile> l, int c) { front = l; }
        public void getRemoteVideoFileRear(List<LYRemoteFile> l, int c) { rear = l; }
        public void getRemoteVideoFileSingle(List<LYRemoteFile> l, int c) { }
        public void getRemoteImageFileFront(List<LYRemoteFile> l, int c) { photos = l; }
        public void getRemoteImageFileRear(List<LYRemoteFile> l, int c) { }
        public void getRemoteImageFileSingle(List<LYRemoteFile> l, int c) { }
        public void deleteRemoteFileList(List<LYRemoteFile> l) { deleted = l; }
        public void deleteFailed() { }
        public void getRemoteVideoFileRoFront(List<LYRemoteFile> l, int c) { readOnly = l; }
        public void getRemoteVideoFileRoRear(List<LYRemoteFile> l, int c) { }
        public void getRemoteVideoFileRoSingle(List<LYRemoteFile> l, int c) { }
    }
}
