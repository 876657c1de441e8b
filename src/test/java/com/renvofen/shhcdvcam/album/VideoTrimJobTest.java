package com.renvofen.shhcdvcam.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.core.PageEvent;
import app.core.PageViewModel;
import com.drameria.common.MediaStorage;
import com.drameria.common.base.BaseApp;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.renvofen.shhcdvcam.ui.activity.VideoEditActivity;
import com.mobile.ffmpeg.util.FFmpegUtils;
import com.velromex.videotrans.AvcNaluParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import player2.LocalAlbumPageFragment;

/** Trimming a phone-album video: handles moved, Done, the transcoder stand-in writes the clip beside it and the phone album lists it. */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimJobTest {
    private ActivityController<ContentActivity> albumPage;
    private ActivityController<VideoEditActivity> trimPage;

    @Before
    public void setUp() throws ReflectiveOperationException {
        forgetFileRoots();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        if (trimPage != null) trimPage.pause().stop().destroy();
        if (albumPage != null) albumPage.pause().stop().destroy();
        forgetFileRoots();
    }

    /** The album names its files through FileProvider, which keeps the folders of the first app that asks for the whole JVM; each test's app has folders of its own. */
    private static void forgetFileRoots() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A 4 s clip: an H.263 video track of four one-second samples, its movie header after them (the player reads its length; nothing decodes it here). */
    private static byte[] clip() {
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] ftyp = box("ftyp", "3gp4".getBytes(), ints(0), "isom3gp4".getBytes());
        byte[] mdat = box("mdat", new byte[4 * 16]);
        byte[] entry = ByteBuffer.allocate(78).putShort(6, (short) 1).putShort(24, (short) 176).putShort(26, (short) 144)
                .putInt(28, 0x480000).putInt(32, 0x480000).putShort(40, (short) 1).putShort(74, (short) 24).putShort(76, (short) -1).array();
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("s263", entry, box("d263", "none".getBytes(), new byte[] {0, 10, 0}))),
                box("stts", ints(0, 1, 4, 1000)), box("stsc", ints(0, 1, 1, 4, 1)), box("stsz", ints(0, 16, 4)),
                box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 4000, 0x55c40000)), box("hdlr", ints(0, 0), "vide".getBytes(), new byte[13]), minf);
        byte[] trak = box("trak", box("tkhd", ints(3, 0, 0, 1, 0, 4000, 0, 0, 0, 0), ints(matrix), ints(176 << 16, 144 << 16)), mdia);
        byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, 4000, 0x10000, 0x1000000, 0, 0), ints(matrix), new byte[24], ints(2)), trak);
        return ByteBuffer.allocate(ftyp.length + mdat.length + moov.length).put(ftyp).put(mdat).put(moov).array();
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteBuffer box = ByteBuffer.allocate(8 + Arrays.stream(parts).mapToInt(p -> p.length).sum()).putInt(0).put(type.getBytes());
        for (byte[] part : parts) box.put(part);
        return box.putInt(0, box.capacity()).array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer ints = ByteBuffer.allocate(4 * values.length);
        for (int value : values) ints.putInt(value);
        return ints.array();
    }

    @Test
    public void trimmedClipLandsBesideTheVideo() throws Exception {
        File dir = MediaStorage.INSTANCE.getAppVideoDirectory();
        dir.mkdirs();
        File video = new File(dir, "drive.mp4");
        byte[] content = clip();
        Files.write(video.toPath(), content);

        // The phone album lists the video.
        albumPage = Robolectric.buildActivity(ContentActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_ALBUM_ACCESS)).setup();
        ContentActivity album = albumPage.get();
        awaitListed(album, "drive.mp4");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class).putExtra("path", video.getAbsolutePath());
        trimPage = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        VideoEditActivity screen = trimPage.get();
        // The player has read the clip's length once the end label shows it.
        TextView length = screen.findViewById(R.id.viewEndTime);
        long ready = System.currentTimeMillis() + 10000;
        while (!"00:04".contentEquals(length.getText())) {
            assertTrue("the player never read the clip's length", System.currentTimeMillis() < ready);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The trim view reports the handles as fractions of the length while they are dragged.
        screen.onSeekStart();
        screen.onLeftSeek(0.25f);
        screen.onRightSeek(0.75f);
        screen.onSeekEnd();
        screen.findViewById(R.id.viewActionDone).performClick();

        long end = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("the trim did not finish", screen.isFinishing());
        assertEquals(VideoEditActivity.RESULT_TRIMMED, shadowOf(screen).getResultCode());
        File clip = new File(dir, "drive_trim1.mp4");
        assertArrayEquals(content, Files.readAllBytes(clip.toPath()));
        PageViewModel pages = ((BaseApp) RuntimeEnvironment.getApplication()).getAppViewModelProvider().get(PageViewModel.class);
        PageEvent last = pages.getOverlayState().getValue();
        assertTrue(last instanceof PageEvent.TrimFinished && ((PageEvent.TrimFinished) last).getSuccess());
        awaitListed(album, "drive_trim1.mp4");
    }

    private static void awaitListed(ContentActivity album, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!listed(PhoneAlbumJobTest.page(album), name)) {
            assertTrue("the phone album does not list " + name, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static boolean listed(LocalAlbumPageFragment page, String name) {
        return page != null && page.getView() != null && page.getAdapter().getData().stream().anyMatch(m -> name.equals(m.getMediaItemFileName()));
    }

    /** A range inside one whole second (1600-1640 ms of the 4 s clip) is cut as one second, not as an empty clip. */
    @Test
    @Config(shadows = CutLength.class, instrumentedPackages = "com.mobile.ffmpeg.util")
    public void aRangeInsideOneSecondIsCutAsOneSecond() throws Exception {
        File video = new File(MediaStorage.INSTANCE.getAppVideoDirectory(), "short.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), clip());
        trimPage = Robolectric.buildActivity(VideoEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class)
                .putExtra("path", video.getAbsolutePath())).setup();
        VideoEditActivity screen = trimPage.get();
        TextView length = screen.findViewById(R.id.viewEndTime);
        for (long ready = System.currentTimeMillis() + 10000; !"00:04".contentEquals(length.getText()); Thread.sleep(20)) {
            assertTrue("the player never read the clip's length", System.currentTimeMillis() < ready);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        screen.onSeekStart();
        screen.onLeftSeek(0.40f);
        screen.onRightSeek(0.41f);
        screen.onSeekEnd();
        CutLength.seen.clear();
        screen.findViewById(R.id.viewActionDone).performClick();
        assertEquals(List.of(1), CutLength.seen);
    }

    /** A High-profile H.264 SPS of 1280x720 that carries a scaling list: the transcoder's SPS parser steps over the list and reads the size. */
    @Test
    public void aHighProfileSpsWithAScalingListGivesItsSize() {
        String bits = "01100111" + "01100100" + "00000000" + "00101000" // SPS NAL header, profile 100, no constraints, level 4.0
                + "1" + "010" + "1" + "1" + "0" // id 0, 4:2:0, 8-bit luma and chroma, no bypass
                + "1" + "1" + "000010000" + "111111111111111" + "0000000" // scaling matrix: list 0 (deltas 8, then 15 x 0), lists 1-7 absent
                + "1" + "1" + "1" + "010" + "0" // frame_num and POC sizes, POC type 0, 1 reference frame, no gaps
                + "0000001010000" + "00000101101" + "1" + "1" + "0" + "0" + "1"; // 80 x 45 macroblocks, frames only, stop bit
        byte[] sps = new byte[(bits.length() + 7) / 8];
        for (int b = 0; b < bits.length(); b++) if (bits.charAt(b) == '1') sps[b / 8] |= 0x80 >> (b % 8);
        assertTrue(AvcNaluParser.parseSPS(sps));
        assertEquals(1280, AvcNaluParser.width);
        assertEquals(720, AvcNaluParser.height);
    }

    /** A Baseline H.264 SPS of 1280x720 (level 4.1, two reference frames) that holds no "00 00 03": the parser reads its size from every byte. */
    @Test
    public void aBaselineSpsWithoutEscapesGivesItsSize() {
        byte[] sps = {0x67, 0x42, (byte) 0xc0, 0x29, (byte) 0x92, 0x46, 0x02, (byte) 0x80, 0x2d, (byte) 0xc8};
        assertTrue(AvcNaluParser.parseSPS(sps));
        assertEquals(1280, AvcNaluParser.width);
        assertEquals(720, AvcNaluParser.height);
    }

    /** Notes the length in seconds that the trim screen asks the transcoder to cut. */
    @Implements(FFmpegUtils.class)
    public static class CutLength {
        static final List<Integer> seen = new ArrayList<>();

        @Implementation
        protected static String[] cutVideo(String input, int start, int duration, boolean copy, String output) {
            seen.add(duration);
            return FFmpegUtils.cutVideo(input, (long) start, (long) duration, copy, output);
        }
    }
}
