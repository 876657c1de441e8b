/*
 * Drives the camera album end to end through ContentActivity against camera doubles that serve a
 * folder tree as a camera's SD card. setUp writes two one-byte clips for each of the lenses F and
 * R, points CameraHost at the MStar double and picks the MStar case in DeviceHolder; tearDown ends
 * the pages, resets DeviceHolder and sets the host property back. Album pages are
 * AlbumPageFragments nested at any depth, found by page id through a search of child fragment
 * managers. Each test waits with StandInCamera.await for the async camera work to show up in an
 * adapter, on disk or in a toast, and only then asserts. The GK tests start their own GK double on
 * another loopback host and stop it in a finally block.
 */
package com.renvofen.shhcdvcam.screens;

import static com.renvofen.shhcdvcam.screens.StandInCamera.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drameria.acase.bean.Media;
import com.drameria.acase.bean.MediaItem;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.api.ApiResult;
import app.camera.CameraHost;
import app.camera.core.BaseCamera;
import app.camera.core.ChipType;
import casemanager.DeviceHolder;
import player2.AlbumPageFragment;
import standin.camera.GkCameraStandIn;
import standin.camera.MStarCameraStandIn;
import com.drameria.common.MediaStorage;
import com.drameria.common.ex.ViewExKt;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.camera.Suspend;
import com.melvira.hdcardvr.OpenPages;

/** The camera album (ContentActivity start type 2) lists the stand-in camera's files, deletes one there and downloads the selected ones, or the one its player shows. */
@RunWith(RobolectricTestRunner.class)
public class CameraAlbumJobTest {
    /**
     * Holds every activity a test opens so tearDown can end them all.
     */
    private final OpenPages pages = new OpenPages();

    private MStarCameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        // Creates a fresh MStar camera for each test; its card files go under
        // StandInCamera.root().
        camera = StandInCamera.fresh();
        for (String lens : new String[] {"F", "R"}) {
            File dir = new File(StandInCamera.root(), "SD/Normal/" + lens);
            // mkdirs returns false if the folder already exists, so this also checks that fresh()
            // left an empty root.
            assertTrue(dir.mkdirs());
            Files.write(new File(dir, "REC20240701-120000-0001.MP4").toPath(), new byte[] {1});
            Files.write(new File(dir, "REC20240701-120100-0002.MP4").toPath(), new byte[] {2});
        }
        // Sends the app's camera requests to the MStar camera set up above; tearDown points the
        // property back at the loopback host.
        System.setProperty(CameraHost.PROPERTY, StandInCamera.HOST);
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
    }

    @After
    public void tearDown() {
        pages.endAll();
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    private static AlbumPageFragment<?> normalPage(FragmentActivity activity) {
        return page(activity, com.drameria.acase.R.string.text_normal_video);
    }

    /**
     * Searches the fragment tree breadth first: the list grows as each fragment's children are
     * appended while it is walked. The search stops at the first album page whose page id matches,
     * and returns null if none is attached yet.
     */
    private static AlbumPageFragment<?> page(FragmentActivity activity, int pageId) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (f instanceof AlbumPageFragment && ((AlbumPageFragment<?>) f).getPageId() == pageId) {
                return (AlbumPageFragment<?>) f;
            }
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    private static List<String> shown(AlbumPageFragment<?> page) {
        List<String> names = new ArrayList<>();
        // Compares only file names, sorted, so the checks don't depend on the camera's path prefix
        // or its list order. getData holds files only, with no day headers.
        for (MediaItem item : page.adapter.getData()) names.add(new File(item.getMediaItemPath()).getName());
        Collections.sort(names);
        return names;
    }

    @Test
    public void albumListsTheCameraFilesAndDeletesOne() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CAMERA_ALBUM);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();

        // The page and its list load asynchronously, so the test waits until the normal-video page
        // exists and shows both clips.
        await(() -> { AlbumPageFragment<?> p = normalPage(activity); return p != null && shown(p).size() >= 2; });
        AlbumPageFragment<?> page = normalPage(activity);
        assertNotNull("the normal-video page is not shown", page);
        assertTrue(shown(page).containsAll(List.of("REC20240701-120000-0001.MP4", "REC20240701-120100-0002.MP4")));
        int before = shown(page).size();

        // Deletes the first listed file by its full camera path, then waits for the list to shrink
        // by exactly one.
        String deleted = page.adapter.getData().get(0).getMediaItemPath();
        page.getViewModel().delete(List.of(deleted));
        await(() -> shown(page).size() == before - 1);

        assertEquals(before - 1, shown(page).size());
        assertFalse(shown(page).contains(new File(deleted).getName()));
        // The camera path is cut from "/SD/" on and then placed under the camera's root, which
        // gives the file's place on the double's card.
        assertFalse("the file is still on the camera", new File(StandInCamera.root(), deleted.substring(deleted.indexOf("/SD/"))).exists());
    }

    /** A stopped camera's short first page is topped up from the next pages, up to the first empty one. */
    @Test
    public void stoppedCameraListsAFolderShorterThanAPage() throws Exception {
        BaseCamera camera = DeviceHolder.INSTANCE.getCaseInstance();
        // A stopped camera is the case under test; the call runs on a daemon thread so that a hang
        // is ended by the 15 s timeout and cannot keep the JVM alive.
        camera.setStopped(true);
        FutureTask<ApiResult<List<Media>>> list = new FutureTask<>(() -> Suspend.run(c -> camera.getMediaListAsync(2, "0", 0, c)));
        Thread loader = new Thread(list);
        loader.setDaemon(true);
        loader.start();
        // Exactly two files are expected from this folder, fewer than one page would hold.
        assertEquals(2, list.get(15, TimeUnit.SECONDS).getData().size());
    }

    /** A GK camera's files page shows each file's own size, a plain clip, a locked one and a photo, as the camera tells it per file. */
    @Test
    public void gkAlbumShowsEachFilesSize() throws Exception {
        File root = Files.createTempDirectory("gk").toFile();
        // Each entry gives a card path and a byte count. The file is written with that many zero
        // bytes, so the sizes shown can be checked against known lengths.
        for (String[] clip : new String[][] {{"norm/20240701120000_0001.MP4", "6300"}, {"emr/20240701120100_0002.MP4", "9100"}, {"photo/20240701120200_0003.JPG", "4200"}}) {
            File f = new File(root, "sd/" + clip[0]);
            assertTrue(f.getParentFile().mkdirs());
            Files.write(f.toPath(), new byte[Integer.parseInt(clip[1])]);
        }
        GkCameraStandIn gk = connectGk(root);
        try {
            await(() -> DeviceHolder.INSTANCE.getCaseInstance().isConnected());
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                    .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CAMERA_ALBUM);
            ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
            List<String> sizes = new ArrayList<>();
            // The plain clip on the video page, the locked one on the event page, then the photo.
            int[][] tabs = {{com.drameria.acase.R.string.text_normal_video, 0}, {com.drameria.acase.R.string.text_event_video, R.id.rbEvent}, {com.drameria.acase.R.string.text_photo, R.id.rbPhoto}};
            for (int[] tab : tabs) {
                int id = tab[0];
                if (tab[1] != 0) activity.findViewById(tab[1]).performClick();
                // page() is looked up again on each poll, because the tab's fragment may not be
                // attached until after the click.
                await(() -> page(activity, id) != null && !shown(page(activity, id)).isEmpty());
                for (MediaItem item : page(activity, id).adapter.getData()) sizes.add(item.getMediaItemFileName() + " " + item.getSize(activity));
            }
            // The sizes are shown in decimal kilobytes: 6300 bytes shows as "6.30 kB", 9100 as
            // "9.10 kB" and 4200 as "4.20 kB".
            assertEquals(List.of("20240701120000_0001.MP4 6.30 kB", "20240701120100_0002.MP4 9.10 kB", "20240701120200_0003.JPG 4.20 kB"), sizes);
        } finally {
            gk.stop();
        }
    }

    /** Starts a GK camera holding the card under root and points the app at it. */
    private static GkCameraStandIn connectGk(File root) throws Exception {
        // Serves the card under root on its own loopback host at port 80. The host property and
        // the GK case are then set, so the app's next connection goes to this camera and not to
        // setUp's MStar one.
        GkCameraStandIn gk = new GkCameraStandIn(root, "127.0.0.64");
        gk.start(80);
        System.setProperty(CameraHost.PROPERTY, "127.0.0.64");
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.GK);
        return gk;
    }

    /** Opens the files page, as the live view's button does, and reads one tab: each file's name and size. */
    private List<String> gkTab(int button, int id) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CAMERA_ALBUM);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        activity.findViewById(button).performClick();
        await(() -> page(activity, id) != null && !shown(page(activity, id)).isEmpty());
        List<String> sizes = new ArrayList<>();
        for (MediaItem item : page(activity, id).adapter.getData()) sizes.add(item.getMediaItemFileName() + " " + item.getSize(activity));
        return sizes;
    }

    /** A photo taken from a GK camera's live view shows on the Photo tab, with its size, the next time the files page opens. */
    @Test
    public void gkPhotoFromTheLiveViewShowsNextTime() throws Exception {
        File root = Files.createTempDirectory("gk").toFile();
        File photos = new File(root, "sd/photo");
        assertTrue(photos.mkdirs());
        Files.write(new File(photos, "20240701120200_0001.JPG").toPath(), new byte[4200]);
        GkCameraStandIn gk = connectGk(root);
        try {
            await(() -> DeviceHolder.INSTANCE.getCaseInstance().isConnected());
            int photo = com.drameria.acase.R.string.text_photo;
            assertEquals(List.of("20240701120200_0001.JPG 4.20 kB"), gkTab(R.id.rbPhoto, photo));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                    .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CONTROL);
            ContentActivity live = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
            // Clears recorded click times, so a tap made earlier doesn't block the take-photo
            // click below.
            ViewExKt.getLastClickTimes().clear();
            int toasts = ShadowToast.shownToastCount();
            // Retries until the button exists and performClick reports that a click listener
            // handled it.
            await(() -> live.findViewById(R.id.viewTakePhoto) != null && live.findViewById(R.id.viewTakePhoto).performClick());
            // A new toast is taken as the sign that the photo was taken.
            await(() -> ShadowToast.shownToastCount() > toasts);
            // The new photo is the one file in the folder whose name lacks the prefix of the photo
            // written before the test.
            File taken = photos.listFiles((dir, name) -> !name.startsWith("20240701"))[0];
            // The new photo's expected size is its plain byte length followed by " B", beside the
            // old photo's "4.20 kB".
            assertEquals(List.of("20240701120200_0001.JPG 4.20 kB", taken.getName() + " " + taken.length() + " B"), gkTab(R.id.rbPhoto, photo));
        } finally {
            gk.stop();
        }
    }

    /** A clip locked on an idle GK camera shows on the Event tab, with its size, beside the old one the next time the files page opens. */
    @Test
    public void gkClipLockedWhileIdleShowsOnTheEventTabNextTime() throws Exception {
        File root = Files.createTempDirectory("gk").toFile();
        File old = new File(root, "sd/emr/20240701120100_0002.MP4");
        assertTrue(old.getParentFile().mkdirs());
        Files.write(old.toPath(), new byte[9100]);
        GkCameraStandIn gk = connectGk(root);
        try {
            await(() -> DeviceHolder.INSTANCE.getCaseInstance().isConnected());
            int event = com.drameria.acase.R.string.text_event_video;
            assertEquals(List.of("20240701120100_0002.MP4 9.10 kB"), gkTab(R.id.rbEvent, event));
            // Closes the first files page, so the lock happens with no page open and the next
            // gkTab reads a new listing.
            pages.endAll();
            // The live view's lock button: ControlViewModel.lock asks the camera through isEnabledAsync.
            ApiResult<Boolean> lock = Suspend.run(c -> DeviceHolder.INSTANCE.getCaseInstance().isEnabledAsync(c));
            assertTrue(lock.getData());
            // The locked clip is whichever file in emr is not the old one written before the test.
            File locked = new File(root, "sd/emr").listFiles(f -> !f.equals(old))[0];
            assertEquals(List.of("20240701120100_0002.MP4 9.10 kB",
                    locked.getName() + " " + Formatter.formatFileSize(RuntimeEnvironment.getApplication(), locked.length())), gkTab(R.id.rbEvent, event));
        } finally {
            gk.stop();
        }
    }

    /** A download is saved under its recording time and name. */
    private static boolean holds(File dir, String name) {
        File[] children = dir.listFiles();
        if (children != null) for (File c : children) if (c.getName().endsWith("_" + name) || holds(c, name)) return true;
        return false;
    }

    @Test
    public void selectAllAndDownloadBringsTheFilesToThePhone() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CAMERA_ALBUM);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        await(() -> { AlbumPageFragment<?> p = normalPage(activity); return p != null && shown(p).size() >= 2; });
        activity.findViewById(R.id.viewEdit).performClick();
        // Waits until the edit tap has put the adapter into select mode; Select All is only tapped
        // after that.
        await(() -> normalPage(activity).adapter.getSelectMode());
        activity.findViewById(R.id.viewSelectAll).performClick();
        // Runs the posted selection event before the count is read.
        shadowOf(Looper.getMainLooper()).idle(); // the page takes the selection from the posted event
        // The selected count must equal the number of files, because getData leaves day headers
        // out; a header picked up by Select All would make the count too high.
        assertEquals("select all took a day header too", normalPage(activity).adapter.getData().size(), normalPage(activity).adapter.getSelectedCount());
        activity.findViewById(R.id.viewDownload).performClick();
        // Falls back to the cache directory when MediaStorage has no directory, so holds searches
        // where the download goes.
        File phone = MediaStorage.INSTANCE.getDirectory() != null ? MediaStorage.INSTANCE.getDirectory() : MediaStorage.INSTANCE.getCacheDirectory();
        await(() -> holds(phone, "REC20240701-120000-0001.MP4") && holds(phone, "REC20240701-120100-0002.MP4"));
        assertTrue("the selected files were not downloaded", holds(phone, "REC20240701-120000-0001.MP4") && holds(phone, "REC20240701-120100-0002.MP4"));
    }

    @Test
    public void thePlayerOpenedFromTheAlbumDownloadsAndDeletesItsFile() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CAMERA_ALBUM);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        await(() -> { AlbumPageFragment<?> p = normalPage(activity); return p != null && shown(p).size() >= 2; });
        AlbumPageFragment<?> page = normalPage(activity);
        MediaItem item = page.adapter.getData().get(0);
        String name = new File(item.getMediaItemPath()).getName();
        // Opens the player as a tap on the first file does; the started intent is then launched as
        // its own activity.
        page.onItemClicked(0, item);
        ContentActivity player = pages.open(Robolectric.buildActivity(ContentActivity.class, shadowOf(activity).getNextStartedActivity())).get();

        player.findViewById(R.id.viewDownload).performClick();
        File phone = MediaStorage.INSTANCE.getDirectory() != null ? MediaStorage.INSTANCE.getDirectory() : MediaStorage.INSTANCE.getCacheDirectory();
        await(() -> holds(phone, name));
        assertTrue("the shown file was not downloaded", holds(phone, name));

        RecyclerView playlist = player.findViewById(R.id.viewPlayListRecyclerView);
        int listed = playlist.getAdapter().getItemCount();
        player.findViewById(R.id.viewDelete).performClick();
        // After the player's delete, both the album page and the player's playlist must drop the
        // file; the playlist must shrink by exactly one.
        await(() -> !shown(page).contains(name) && playlist.getAdapter().getItemCount() == listed - 1);
        assertFalse("the file is still on the camera", new File(StandInCamera.root(), item.getMediaItemPath().substring(item.getMediaItemPath().indexOf("/SD/"))).exists());
        assertFalse(shown(page).contains(name));
        assertEquals(listed - 1, playlist.getAdapter().getItemCount());
    }
}
