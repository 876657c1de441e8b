package com.renvofen.shhcdvcam.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drameria.acase.bean.Media;
import com.drameria.acase.bean.MediaItem;
import com.drameria.common.MediaStorage;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.viewmodel.CameraAlbumPageViewModel;
import com.renvofen.shhcdvcam.viewmodel.LocalAlbumPageViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.adapter.MediaDownloadCallback;
import app.media.adapter.MediaFileAdapter;

/** The phone album lists a downloaded video (newest first, named by its file, grouped by day) and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAlbumJobTest {
    private final List<List<Media>> loaded = new CopyOnWriteArrayList<>();
    private final List<List<String>> deleted = new CopyOnWriteArrayList<>();

    private final CameraAlbumPageViewModel.Event event = new CameraAlbumPageViewModel.Event() {
        @Override public void onLoadFileList(List<Media> mediaList, int page) { loaded.add(mediaList); }
        @Override public void onLoadFileListFailed(int page) { }
        @Override public void onDeleteCallback(List<String> deleteList, List<String> deletedList) { deleted.add(deletedList); }
        @Override public void onShowToast(int msgRes) { }
        @Override public void onDownloadCallback(List<String> deleteList, List<String> deletedList) { }
        @Override public void onDeleteProgressCallback(List<String> deleteList, List<String> deletedList) { }
        @Override public void onCoverUpdated(List<String> paths) { }
    };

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
        assertEquals(4, page.getItemCount());
        assertTrue(page.isGroupItem(0) && page.isGroupItem(2));
        assertFalse(page.isGroupItem(1) || page.isGroupItem(3));

        vm.delete(List.of(older.getAbsolutePath()));
        assertEquals(List.of(List.of(older.getAbsolutePath())), deleted);
        assertFalse(older.exists());
        assertTrue(newer.exists());
    }
}
