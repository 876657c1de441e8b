/*
 * Runs the camera-file screens end to end against a local camera server whose card is a temp
 * folder, and checks listing order, thumbnails, downloads and deletes for both device types. Each
 * end-to-end test writes clips with recorded(), starts the server on its own ports, and points
 * CameraHost.PROPERTY at it. It then opens FileActivity through open() or drives a presenter
 * directly, with a recorder map standing in for the view. Results are polled with waitFor. Where
 * FileDownloader's callbacks are posted, the paused main looper is idled by hand. The
 * download-dialog tests instead build a DownloadFileAdapter on a fixed-size RecyclerView and read
 * its private queue by reflection.
 */
package com.melvira.hdcardvr.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.OpenPages;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.device.file.BaseFile;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.DownloadFileAdapter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.NormalFileAdapter;
import com.melvira.hdcardvr.domain.device.file.LYRemoteFile;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.viewpresenter.ContainerActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFileAdapter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFilePresenter;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.LYFileView;

import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.HiSiCameraStandIn;
import standin.camera.MStarCameraStandIn;

/** Jobs J5/J6: the camera's files, listed with thumbnails, downloaded and deleted from the remote-file screen (MStar and LY). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a thumbnail that is no image decodes to null
public class CameraFilesTest extends CameraStandInTest {
    /**
     * Covers one full pass on the mstar screen: list, thumbnail, download of one clip, a second
     * download started from a reused dialog, then a delete.
     */
    @Test
    public void mstarScreenListsNormalFilesWithThumbnailsDownloadsAndDeletesOne() throws Exception {
        File root = tmp.getRoot();
        // The two names differ by one minute, so 100100-0002 is expected at the top as the newer
        // clip.
        recorded(root, "SD/Normal/F/REC20240101-100000-0001.MP4");
        recorded(root, "SD/Normal/F/REC20240101-100100-0002.MP4");
        mstar = new MStarCameraStandIn(root);
        mstar.start(HOST, 18121, 18122);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18121");

        FileFragment fragment = (FileFragment) open(pages, "mstar");
        // Polls until the fragment's normal list holds both clips.
        waitFor(() -> fragment.mNormalFileList.size() == 2);
        VideoFile newest = fragment.mNormalFileList.get(0);
        assertEquals("/SD/Normal/F/REC20240101-100100-0002.MP4", newest.getName());
        FilePresenter presenter = field(fragment, "mPresenter");
        // getLocalVideoThumb returns an Rx observable; toBlocking().first() waits for its first
        // bitmap, which comes out 160 pixels wide.
        Bitmap thumb = presenter.getLocalVideoThumb(newest.getFileName(), NormalFileAdapter.FRONT, "Normal").toBlocking().first();
        assertEquals(160, thumb.getWidth());

        NormalFileAdapter normal = field(fragment, "mNormalFileAdapter"); // download the newest to the phone
        Application app = RuntimeEnvironment.getApplication(); // the host runs FileDownloader's service in this process
        // bindService for the separate-process download service is answered with the binder of a
        // service Robolectric creates here, so downloads start without a second process.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(new Intent()));
        // Row 0, the newest clip, is ticked in multi-choice mode before the download button is
        // tapped.
        normal.startMultiChoiceMode();
        normal.checkItem(0, true);
        fragment.getView().findViewById(R.id.download_btn).performClick();
        LocalStorage storage = field(fragment, "mStorage");
        // The clip lands in storage.videoDir() under its bare file name, without the card's
        // SD/Normal/F folders.
        waitFor(() -> new File(storage.videoDir(), "REC20240101-100100-0002.MP4").isFile());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog(); // a list set after its loop ended is downloaded too
        // The poll drives the paused main looper itself, so the delayed callbacks that end the
        // download can run while waiting for the dialog to close.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // FileDownloader's answers come delayed
            return !dialog.isShowing();
        });
        Thread.sleep(200); // the loop ends on its own thread
        RecyclerView rows = dialog.findViewById(R.id.download_rv);
        DownloadFileAdapter downloads = (DownloadFileAdapter) rows.getAdapter();
        VideoFile other = fragment.mNormalFileList.get(1);
        // Both clips are handed to the closed dialog's adapter, as file objects and as names,
        // before a row is bound.
        downloads.setDownloadFileList(Arrays.asList(new BaseFile(newest.getFileName(), newest.getUrl()), new BaseFile(other.getFileName(), other.getUrl())));
        downloads.setDownloadList(Arrays.asList(newest.getFileName(), other.getFileName()));
        // Binding row 1 by hand with a fresh holder sets the adapter's download loop going again
        // over the new list.
        downloads.onBindViewHolder(downloads.onCreateViewHolder(rows, 0), 1);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the first file, on the phone already, is fetched again first
            return new File(storage.videoDir(), "REC20240101-100000-0001.MP4").isFile();
        });

        presenter.deleteFileList(Collections.singletonList(newest));
        // The shown list drops to one row only after the camera has answered the delete.
        waitFor(() -> fragment.mNormalFileList.size() == 1);
        // The clip is gone from the temp root, so the delete reached the card and not just the
        // screen.
        assertFalse(new File(root, "SD/Normal/F/REC20240101-100100-0002.MP4").exists());
    }

    /** A clip deleted from the first page, then the next page pulled up: the rest follow, none skipped. */
    @Test
    public void mstarListLoadsTheNextPageAfterADelete() throws Exception {
        File root = tmp.getRoot();
        // i from 10 to 21 writes twelve clips, from REC20240102-100010-0010.MP4 up to
        // REC20240102-100021-0021.MP4.
        for (int i = 10; i < 22; i++) {
            recorded(root, "SD/Normal/F/REC20240102-1000" + i + "-00" + i + ".MP4");
        }
        mstar = new MStarCameraStandIn(root);
        mstar.start(HOST, 18124, 18125);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18124");

        FileFragment fragment = (FileFragment) open(pages, "mstar");
        // The first page shows ten of the twelve.
        waitFor(() -> fragment.mNormalFileList.size() == 10);
        FilePresenter presenter = field(fragment, "mPresenter");
        // Index 0 is the newest clip, 100021, which the delete takes off the card.
        presenter.deleteFileList(Collections.singletonList(fragment.mNormalFileList.get(0)));
        waitFor(() -> fragment.mNormalFileList.size() == 9);
        presenter.getNormalFileList(fragment.mNormalFrontFrom); // as the list's pull-up asks
        // The card now holds eleven clips and nine are shown. The next page must bring 100011 and
        // 100010 to reach eleven, with none skipped.
        waitFor(() -> fragment.mNormalFileList.size() == 11);
        // Index 10 is the oldest clip, 100010, which is last because the list runs newest first.
        assertEquals("/SD/Normal/F/REC20240102-100010-0010.MP4", fragment.mNormalFileList.get(10).getName());
    }

    @Test
    public void lyScreenSortsTheListShowsThumbnailsAndDeletesOne() throws Exception {
        File root = tmp.getRoot();
        // The layout covers each list the screen splits: a plain front clip, its B-suffixed rear
        // clip, a clip under RO, and a photo.
        recorded(root, "SD/MOVIE/20240101_100000_0001.MP4");
        recorded(root, "SD/MOVIE/20240101_100000_0001B.MP4");
        recorded(root, "SD/MOVIE/RO/20240101_100500_0002.MP4");
        recorded(root, "SD/PHOTO/20240101_100600_0003.JPG");
        ly = new HiSiCameraStandIn(root);
        ly.start(HOST, 18123, 0);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18123");

        Map<String, Object[]> calls = calls();
        LYFilePresenter presenter = new LYFilePresenter();
        component().inject(presenter);
        presenter.attachView(recorder(LYFileView.class, calls));
        presenter.getAllRemoteFiles(0);
        // The RO front callback serves as the sign that the listing has been fully delivered.
        waitFor(() -> calls.containsKey("getRemoteVideoFileRoFront"));
        assertEquals("20240101_100000_0001.MP4", first(calls, "getRemoteVideoFileFront").getName());
        // The B suffix puts that clip in the rear list, the RO folder gives the RO front list, and
        // the JPG goes to the front image list.
        LYRemoteFile rear = first(calls, "getRemoteVideoFileRear");
        assertEquals("20240101_100000_0001B.MP4", rear.getName());
        assertEquals("20240101_100500_0002.MP4", first(calls, "getRemoteVideoFileRoFront").getName());
        assertEquals("20240101_100600_0003.JPG", first(calls, "getRemoteImageFileFront").getName());
        // The LY thumbnail is looked up by file name and real path, not by URL.
        assertNotNull(presenter.getLocalVideoThumb(rear.getName(), rear.getRealPath()).toBlocking().first());

        calls.clear(); // the list asked again, as a refresh does, holds each file once
        presenter.getAllRemoteFiles(0);
        waitFor(() -> calls.containsKey("getRemoteVideoFileRoFront"));
        // One entry rather than two shows that a repeated listing replaces the front list instead
        // of appending to it.
        assertEquals(1, ((List<?>) calls.get("getRemoteVideoFileFront")[0]).size());

        presenter.deleteFileList(Collections.singletonList(rear));
        waitFor(() -> calls.containsKey("deleteRemoteFileList"));
        // The rear clip is removed from the card, while its front partner is left untouched.
        assertFalse(new File(root, "SD/MOVIE/20240101_100000_0001B.MP4").exists());
    }

    /** The LY screen's camera switch tapped on the parking tab: its wait dialog closes again. */
    @Test
    public void lyCameraSwitchOnTheParkingTabClosesItsWaitDialog() throws Exception {
        File root = tmp.getRoot();
        recorded(root, "SD/MOVIE/20240104_090000_0001.MP4");
        ly = new HiSiCameraStandIn(root);
        ly.start(HOST, 18126, 0);
        System.setProperty(CameraHost.PROPERTY, HOST + ":18126");

        Fragment fragment = open(pages, "lianyong");
        // Polls the fragment's private mFileLoaded flag through the generic reflection helper.
        waitFor(() -> JobSupport.<Boolean>field(fragment, "mFileLoaded"));
        FileActivity activity = (FileActivity) fragment.getActivity();
        ((TabLayout) activity.findViewById(R.id.video_tab_layout)).getTabAt(2).select();
        // The activity's right image is the camera switch, tapped here with the third tab, index
        // 2, selected.
        activity.getRightImg().performClick();
        // Runs the posted work on the main looper so that the dialog's dismissal has happened
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The download dialog scrolled while rows wait: each waiting file stays queued once, for its own row. */
    @Test
    public void scrolledDownloadRowsQueueEachFileOnce() {
        List<String> names = new ArrayList<>();
        RecyclerView rows = downloadDialogRows("rows", "20240103", names);
        DownloadFileAdapter adapter = (DownloadFileAdapter) rows.getAdapter();
        rows.scrollBy(0, 600); // the main looper stays paused, so at most the first row has left the queue
        // The queue holds row positions as Integers, which are mapped back to file names by index.
        Deque<?> queue = ReflectionHelpers.getField(adapter, "mDownloadList");
        List<String> waiting = new ArrayList<>();
        for (Object position : queue) {
            waiting.add(names.get((Integer) position));
        }
        queue.clear(); // ends the adapter's loop
        ReflectionHelpers.setField(adapter, "mDownloading", false);
        // A set the same size as the list means no name is queued twice; the message prints the
        // queue if one is.
        assertEquals(waiting.toString(), new HashSet<>(waiting).size(), waiting.size());
        // The second row must still be waiting after the scroll.
        assertTrue(waiting.toString(), waiting.contains(names.get(1)));
    }

    /** More files picked than the download dialog shows: every one is queued, not only the shown rows. */
    @Test
    public void downloadQueuesTheRowsNotShownToo() {
        List<String> names = new ArrayList<>();
        RecyclerView rows = downloadDialogRows("all", "20240105", names);
        DownloadFileAdapter adapter = (DownloadFileAdapter) rows.getAdapter();
        Deque<?> queue = ReflectionHelpers.getField(adapter, "mDownloadList");
        int waiting = queue.size(); // the main looper stays paused, so at most the first file has left the queue
        queue.clear(); // ends the adapter's loop
        ReflectionHelpers.setField(adapter, "mDownloading", false);
        // Of the thirty names, at least twenty-nine must be queued, with only the first allowed to
        // have left already.
        assertTrue("queued " + waiting, waiting >= names.size() - 1);
    }

    /** A download dialog's rows, laid out at 320x300, for thirty files of one day (more than it shows), their names added to names. */
    private static RecyclerView downloadDialogRows(String folder, String day, List<String> names) {
        Application app = RuntimeEnvironment.getApplication();
        // Each test passes its own storage folder, "rows" or "all", so the files of one test don't
        // show up in the other.
        DownloadFileAdapter adapter = new DownloadFileAdapter(app, new LocalStorage(app, folder), "Video");
        List<BaseFile> files = new ArrayList<>();
        // i from 10 to 39 gives thirty names, such as REC20240103-100010.MP4 when day is 20240103.
        for (int i = 10; i < 40; i++) {
            names.add("REC" + day + "-1000" + i + ".MP4");
            files.add(new BaseFile(names.get(names.size() - 1), "http://" + HOST + ":9/" + names.get(names.size() - 1)));
        }
        RecyclerView rows = new RecyclerView(app);
        rows.setLayoutManager(new LinearLayoutManager(app));
        rows.setAdapter(adapter);
        // The file objects are set before the names that select which of them to download.
        adapter.setDownloadFileList(files);
        adapter.setDownloadList(names);
        // An exact 320x300 measure and layout makes the RecyclerView bind only the rows that fit,
        // fewer than thirty.
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 300);
        return rows;
    }

    /** A second page for the same camera follows the first, each newest first: the first page keeps its order. */
    @Test
    public void lyListKeepsTheFirstPageInOrderWhenTheNextComes() {
        LYFileAdapter adapter = new LYFileAdapter(new Fragment(), null, "Video", null);
        // The first call passes 0001 and 0002, and the second passes 0003 alone; afterwards the
        // rows read 0003, 0002, 0001.
        adapter.setFileList(Arrays.asList(lyFile("0001.MP4"), lyFile("0002.MP4")), LYFileAdapter.FRONT);
        adapter.setFileList(Collections.singletonList(lyFile("0003.MP4")), LYFileAdapter.FRONT);
        assertEquals(Arrays.asList("0003.MP4", "0002.MP4", "0001.MP4"),
                Arrays.asList(adapter.getFile(0).getName(), adapter.getFile(1).getName(), adapter.getFile(2).getName()));
    }

    /**
     * Builds an LY file with only a name and a backslash path under A:\CARDV\MOVIE.
     */
    private static LYRemoteFile lyFile(String name) {
        LYRemoteFile f = new LYRemoteFile();
        f.setName(name);
        f.setPath("A:\\CARDV\\MOVIE\\" + name);
        return f;
    }

    /**
     * Returns the first file of the list passed as the first argument of the recorded call; a
     * method never called throws a NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static LYRemoteFile first(Map<String, Object[]> calls, String method) {
        return ((List<LYRemoteFile>) calls.get(method)[0]).get(0);
    }

    /**
     * Writes the four-byte body "clip" at path under root, creating missing folders and
     * overwriting any file already there.
     */
    static void recorded(File root, String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "clip".getBytes());
    }

    /**
     * Starts FileActivity for the given remote-file type with the back button shown, opens it
     * through pages, and returns its first support fragment.
     */
    static Fragment open(OpenPages pages, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class)
                .putExtra(ContainerActivity.KEY_SHOW_BACK, true).putExtra(FileActivity.REMOTE_FILE, type);
        FileActivity activity = pages.open(Robolectric.buildActivity(FileActivity.class, intent)).get();
        return activity.getSupportFragmentManager().getFragments().get(0);
    }
}
