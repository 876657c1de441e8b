/*
 * Exercises the phone album and local playback under Robolectric. Album tests create files in
 * MediaStorage's folders. They then either call LocalAlbumPageViewModel with a recording Event, or
 * open ContentActivity and hand a Media list straight to the album page fragment, found by walking
 * nested fragment managers. Playback tests write small hand-built MP4 files, register them with
 * PlaybackSessionRegistry and give the player a SurfaceTexture. MediaFileAdapter is also checked
 * on its own for day headers and selection, and PageLoader against a local HTTP server. Waits
 * advance the main looper in 100 ms steps while sleeping real time.
 */
package com.renvofen.shhcdvcam.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.drameria.acase.bean.Media;
import com.drameria.acase.bean.MediaItem;
import com.drameria.common.MediaStorage;
import com.drameria.common.ex.ViewExKt;
import com.pribelio.alglib.AlgView;
import com.pribelio.alglib.PageLoader;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.viewmodel.CameraAlbumPageViewModel;
import com.renvofen.shhcdvcam.viewmodel.LocalAlbumPageViewModel;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.media.adapter.MediaDownloadCallback;
import app.media.adapter.MediaFileAdapter;
import app.media2.PlaybackSessionRegistry;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.melvira.hdcardvr.OpenPages;
import player2.LocalAlbumPageFragment;

/** The phone album lists a downloaded video (newest first, named by its file, grouped by day), deletes it and shares the selected one; a video with GPS plays with its track. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlbumJobTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    /**
     * Record each list the view model loads and each list it reports as deleted. Copy-on-write
     * lists can be filled from any thread.
     */
    private final List<List<Media>> loaded = new CopyOnWriteArrayList<>();
    private final List<List<String>> deleted = new CopyOnWriteArrayList<>();

    /**
     * Only onLoadFileList and onDeleteCallback record anything. The other callbacks do nothing.
     */
    private final CameraAlbumPageViewModel.Event event = new CameraAlbumPageViewModel.Event() {
        @Override public void onLoadFileList(List<Media> mediaList, int page) { loaded.add(mediaList); }
        @Override public void onLoadFileListFailed(int page) { }
        @Override public void onDeleteCallback(List<String> deleteList, List<String> deletedList) { deleted.add(deletedList); }
        @Override public void onShowToast(int msgRes) { }
        @Override public void onDownloadCallback(List<String> deleteList, List<String> deletedList) { }
        @Override public void onDeleteProgressCallback(List<String> deleteList, List<String> deletedList) { }
        @Override public void onCoverUpdated(List<String> paths) { }
    };

    /**
     * Writes a 4-byte file into the app's video folder and sets its last-modified time, which
     * decides the album order checked below. mkdirs covers the case where the folder does not
     * exist yet.
     */
    private static File video(String name, long time) throws Exception {
        File dir = MediaStorage.INSTANCE.getAppVideoDirectory();
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        f.setLastModified(time);
        return f;
    }

    @Test
    public void listsThenDeletesADownloadedVideo() throws Exception {
        // The two times are 100,000,000,000 ms apart (over a thousand days), so the files sort
        // apart and fall on different days.
        File older = video("clip_a.mp4", 1_600_000_000_000L);
        File newer = video("clip_b.mp4", 1_700_000_000_000L);
        LocalAlbumPageViewModel vm = new LocalAlbumPageViewModel();
        vm.initEvent(event);

        vm.loadAlbum(R.string.text_normal_video, 0);
        long end = System.currentTimeMillis() + 10000;
        while (loaded.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, loaded.size());
        List<Media> list = loaded.get(0);
        // clip_b, with the later time, comes first.
        assertEquals(2, list.size());
        assertEquals(newer.getAbsolutePath(), list.get(0).getMediaItemPath());
        assertEquals("clip_a.mp4", list.get(1).getMediaItemFileName());
        assertTrue(list.get(0).isMediaItemVideo());
        // The album page shows them under one header per day.
        MediaFileAdapter page = new MediaFileAdapter(false, R.string.text_normal_video, new MediaDownloadCallback<MediaItem>() {
            @Override public boolean isDownloaded(int pageId, MediaItem item) { return true; }
            @Override public void onItemClicked(int position, MediaItem item) { }
            @Override public void onSelectionChanged(int selectedCount) { }
        });
        page.setItems(new ArrayList<MediaItem>(list));
        // Two files on two days give four rows: header, clip_b, header, clip_a.
        assertEquals(4, page.getItemCount());
        assertTrue(page.isGroupItem(0) && page.isGroupItem(2));
        assertFalse(page.isGroupItem(1) || page.isGroupItem(3));

        // Checked with no wait, so delete reports before returning. Only the named file may be
        // removed.
        vm.delete(List.of(older.getAbsolutePath()));
        assertEquals(List.of(List.of(older.getAbsolutePath())), deleted);
        assertFalse(older.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void shareHandsTheSelectedVideoToTheShareSheet() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_ALBUM_ACCESS);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, open)).get();
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s for the normal-video page to exist and have its view. The assert fails
        // the test once time is up.
        while (page(activity) == null || page(activity).getView() == null) {
            assertTrue("the phone album shows no video page", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The page's own load result comes in before the list below is handed over, so that list
        // is not replaced by it.
        for (int i = 0; i < 15; i++) { // its own (empty) load first
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The phone's media index lists a downloaded video.
        Media media = new Media();
        media.setPath(new File(MediaStorage.INSTANCE.getMediaDirectory(), "TIME1700000000000_REC0001.MP4").getAbsolutePath());
        media.setFileName("TIME1700000000000_REC0001.MP4");
        media.setCreateTime(1_700_000_000_000L);
        // Media type 2 is the type the video entries here use; the photo test uses 1.
        media.setMediaType(2);
        // Hands the list straight to the page, as if its load had returned it.
        page(activity).onLoadFileList(List.of(media), 0);
        // Edit mode, select all, then share. Idling after each click lets the UI update before the
        // next one.
        activity.findViewById(R.id.viewEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.viewSelectAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.viewShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which carries the video type.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
    }

    @Test
    public void playingAVideoWithGpsShowsItsTrack() throws Exception {
        // An MP4 of 4 s (its movie header) with a fix a second in its data.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each of four rounds writes 2000 zero bytes and then one $GPRMC line. For i = 0 the
        // fields are 090000, 3016.2000 and 12009.1000. Each round adds 1 s, 0.0070 and 0.0120 to
        // them.
        for (int i = 0; i < 4; i++) {
            data.write(new byte[2000]);
            data.write(String.format(Locale.US, "$GPRMC,0900%02d,A,3016.%04d,N,12009.%04d,E,30.0,45.0,010325,,,A*6C\r\n", i, 2000 + i * 70, 1000 + i * 120).getBytes());
        }
        // The buffer holds a 24-byte ftyp box, a 116-byte moov box (an 8-byte header plus a
        // 108-byte mvhd), then an 8-byte mdat header and the data.
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 116 + 8 + data.size());
        mp4.putInt(24).put("ftypmp42".getBytes()).putInt(0).put("isommp42".getBytes());
        // After mvhd's version/flags and two zero times come timescale 1000 and duration 4000, so
        // 4000 / 1000 = 4 s. The rest of mvhd stays zero from allocate.
        mp4.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(4000);
        // Skips the rest of mvhd to the offset where mdat starts.
        mp4.position(24 + 116);
        mp4.putInt(8 + data.size()).put("mdat".getBytes()).put(data.toByteArray());
        File file = video("drive_gps.mp4", 1_700_000_000_000L);
        // Replaces the 4 bytes that video wrote with the MP4 built above.
        Files.write(file.toPath(), mp4.array());
        Media media = new Media();
        media.setPath(file.getAbsolutePath());
        media.setFileName(file.getName());
        media.setMediaType(2);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_PLAYBACK)
                .putExtra(ContentActivity.EXTRA_PLAYBACK_SESSION_ID, PlaybackSessionRegistry.INSTANCE.register(List.of(media)))
                .putExtra("isHome", true);
        // Built directly, not through pages, so the test can take it down itself at the end.
        ActivityController<ContentActivity> player = Robolectric.buildActivity(ContentActivity.class, open).setup();
        ContentActivity activity = player.get();
        shadowOf(Looper.getMainLooper()).idle();
        // No GPU here: the surface the renderer would hand over is given to the player by hand.
        TextureView surface = findTexture(activity.getWindow().getDecorView());
        // Texture name 0 at 1280×720 is handed to the player's listener as the available surface.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        // The track follows the playing position through the clip's 4 s and past its end.
        for (int i = 0; i < 60; i++) {
            // 60 rounds move the looper 6 s, past the clip's 4 s duration.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("no GPS track switch", activity.findViewById(R.id.viewModeSwitch).getVisibility() == View.VISIBLE);
        ViewGroup map = activity.findViewById(R.id.mapContainer);
        assertTrue("no track map", map.getVisibility() == View.VISIBLE && map.getChildCount() > 0);
        player.pause().stop().destroy(); // Back leaves the player
    }

    /** Back before the clip's car numbers (filesDir/REC0009.txt, kept from the camera's .ALG) have loaded: their load ends without the page. */
    @Test
    public void leavingThePlayerWhileItsCarNumbersLoad() throws Exception {
        File file = video("TIME1700000000000_REC0009.MP4", 1_700_000_000_000L);
        // A 108-byte moov holds a trak and a 92-byte tkhd. The tkhd runs from offset 16 to 108.
        // The absolute writes at 100 and 104 put width 1280 and height 720 in its last eight
        // bytes, in 16.16 fixed point.
        Files.write(file.toPath(), ByteBuffer.allocate(108).putInt(108).put("moov".getBytes()).putInt(100).put("trak".getBytes())
                .putInt(92).put("tkhd".getBytes()).putInt(100, 1280 << 16).putInt(104, 720 << 16).array());
        // The car-number file takes the REC0009 part of the video's name and is placed in
        // filesDir.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "REC0009.txt").toPath(), "1 1 A12345 100 120 80 40\n".getBytes());
        Media media = new Media();
        media.setPath(file.getAbsolutePath());
        media.setFileName(file.getName());
        media.setMediaType(2);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_PLAYBACK)
                .putExtra(ContentActivity.EXTRA_PLAYBACK_SESSION_ID, PlaybackSessionRegistry.INSTANCE.register(List.of(media)));
        ActivityController<ContentActivity> player = Robolectric.buildActivity(ContentActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        findTexture(player.get().getWindow().getDecorView()).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        AlgView overlay = player.get().findViewById(R.id.algView);
        // Waits up to 50 rounds for the overlay to create its page source.
        for (int i = 0; i < 50 && overlay.pageSource == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Keeps the page source's callback so it can still be called after the player is gone.
        PageLoader.CountListener loaded = overlay.pageSource.callback;
        player.pause().stop().destroy(); // Back leaves the player
        // The test passes when this late report throws nothing.
        loaded.onCount(1); // then the load reports its pages
    }

    /** Car numbers served over HTTP: a plain GET gets the whole file (200), and its pages load. */
    @Test
    public void carNumbersLoadFromANetworkSource() throws Exception {
        // Port 0 picks a free port. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/REC0010.txt", exchange -> {
            byte[] body = "1 1 A12345 100 120 80 40\n2 1 B67890 110 130 80 40\n".getBytes();
            // Sends status 200 with the exact body length before the body itself.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CopyOnWriteArrayList<Integer> counts = new CopyOnWriteArrayList<>();
            // Creating the loader starts the load, with counts::add as its count listener.
            new PageLoader("http://127.0.0.1:" + server.getAddress().getPort() + "/REC0010.txt", counts::add);
            // Polls real time only, up to 50 rounds of 100 ms.
            for (int i = 0; i < 50 && counts.isEmpty(); i++) Thread.sleep(100);
            // The body has two lines, and the loader must report 2 exactly once.
            assertEquals(List.of(2), counts);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Depth-first search of the view tree for the first TextureView. Returns null if there is
     * none.
     */
    private static TextureView findTexture(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureView found = findTexture(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Breadth-first walk: each fragment's children are appended to the list as the index moves on,
     * so nested pages are reached. Returns the normal-video page, or null.
     */
    static LocalAlbumPageFragment page(ContentActivity activity) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof LocalAlbumPageFragment && ((LocalAlbumPageFragment) all.get(i)).getPageId() == R.string.text_normal_video) return (LocalAlbumPageFragment) all.get(i);
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /**
     * The same walk as page, with the match given as a predicate.
     */
    private static Fragment find(ContentActivity activity, Predicate<Fragment> wanted) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (wanted.test(all.get(i))) return all.get(i);
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** A file removed from the album page leaves the selection on the files that were selected. */
    @Test
    public void removingAVideoKeepsTheOtherSelected() {
        MediaFileAdapter page = new MediaFileAdapter(false, R.string.text_normal_video, new MediaDownloadCallback<MediaItem>() {
            @Override public boolean isDownloaded(int pageId, MediaItem item) { return false; }
            @Override public void onItemClicked(int position, MediaItem item) { }
            @Override public void onSelectionChanged(int selectedCount) { }
        });
        List<MediaItem> files = new ArrayList<>();
        for (long time : new long[] {1_700_000_000_000L, 1_600_000_000_000L}) {
            Media media = new Media();
            media.setPath("/sdcard/DCIM/" + time + ".MP4");
            media.setCreateTime(time);
            files.add(media);
        }
        page.setItems(files); // header, newer, header, older
        // Position 3 is the older file, after its header at position 2.
        page.setItemSelected(3, true);
        // Removing the newer file at position 1 shifts the rows after it. The selection must still
        // be the older file, files.get(1).
        page.removeItem(1);
        assertEquals(List.of(files.get(1)), page.getSelectedItems());
    }

    /** The phone album's photo viewer deletes the photo it shows from the phone. */
    @Test
    public void photoViewerDeletesItsPhoto() throws Exception {
        File photo = new File(MediaStorage.INSTANCE.getMediaDirectory(), "TIME1700000000000_IMG0001.JPG");
        // Creates the media folder if it is missing before the photo is written.
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1});
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_ALBUM_ACCESS);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, open)).get();
        // Switches the album to its photo page.
        activity.findViewById(R.id.rbPhoto).performClick();
        for (int i = 0; i < 15; i++) { // its own (empty) load first
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        LocalAlbumPageFragment page = (LocalAlbumPageFragment) find(activity, f -> f instanceof LocalAlbumPageFragment && ((LocalAlbumPageFragment) f).getPageId() == R.string.text_photo);
        Media media = new Media();
        media.setPath(photo.getAbsolutePath());
        media.setFileName(photo.getName());
        media.setCreateTime(1_700_000_000_000L);
        media.setMediaType(1);
        page.onLoadFileList(List.of(media), 0);
        // Clicking the first adapter item opens the photo viewer fragment. Idling lets it attach
        // before its delete view is looked up.
        page.onItemClicked(0, page.adapter.getData().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so the delete click is not judged against earlier clicks.
        ViewExKt.getLastClickTimes().clear();
        find(activity, f -> f instanceof player2.PhotoPreviewFragment).getView().findViewById(R.id.viewDelete).performClick();
        // Polls for up to 20 rounds until the photo is gone.
        for (int i = 0; i < 20 && photo.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertFalse("the photo is still on the phone", photo.exists());
    }
}
