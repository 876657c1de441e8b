/*
 * Tests the playback time ruler at two levels. The first test builds a PlaybackTimeRulerController
 * with plain views and a listener that records each playback start, feeds it two days of clips,
 * and seeks into a gap. The second test drives TimelineLayout directly: it lays clips out on a
 * pixel strip and maps points on the strip, or times, to a clip and a moment. Clips are built by a
 * helper that uses the id for both id and name and marks every clip NORMAL.
 */
package com.renvofen.shhcdvcam.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvofen.playbacktimeruler.timeline.CameraPlaybackTimeRulerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.playback.timeline.PlaybackTimeRulerController;
import app.playback.timeline2.ClipType;
import app.playback.timeline2.RecordingClip;
import app.playback.timeline2.RecordingDay;
import app.playback.timeline2.TimelineLayout;
import app.playback.timeline2.TimelineSelection;

/** The time ruler's data: clips laid out on the strip, a seek or a drag lands on a clip. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTimelineTest {
    /**
     * One day in milliseconds, used to put the test's recording days a whole day apart.
     */
    private static final long DAY = 86_400_000L;

    private static RecordingClip clip(String id, long start, long end) {
        // Passes the id twice and null as the last argument, so the controller title seen in the
        // tests is the clip's id.
        return new RecordingClip(id, id, start, end, ClipType.NORMAL, null);
    }

    /** As the time-ruler screen joins them: the newest clip is titled first; a seek between clips plays the nearer one from its start. */
    @Test
    public void seekBetweenClipsPlaysTheNearerClip() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView title = new TextView(activity);
        List<String> started = new CopyOnWriteArrayList<>();
        PlaybackTimeRulerController controller = new PlaybackTimeRulerController(activity,
                new PlaybackTimeRulerController.RulerViews(new View(activity), new ImageView(activity), title,
                        new View(activity), new CameraPlaybackTimeRulerView(activity)),
                new CameraPlaybackTimeRulerView.Listener() {
                    // Records each start as "id@time" so a single list comparison checks both
                    // which clip played and from which moment.
                    @Override public void onPlaybackStarted(RecordingClip clip, long timeMs) { started.add(clip.getId() + "@" + timeMs); }
                    @Override public void onPlaybackStopped() { }
                    @Override public void onClipChanged(RecordingClip clip) { }
                }, true, true);
        // Day 20 after the epoch. Clips a and b sit on it, a at 0 to 60 s and b at 120 to 180 s,
        // and clip c starts one day later.
        long day1 = 20 * DAY;
        controller.setDays(List.of(
                new RecordingDay(day1, List.of(clip("a", day1, day1 + 60_000), clip("b", day1 + 120_000, day1 + 180_000))),
                new RecordingDay(day1 + DAY, List.of(clip("c", day1 + DAY, day1 + DAY + 60_000)))));
        // Right after setDays, before any seek, the title shows c, the clip on the later day.
        assertEquals("c", title.getText().toString());

        // The point 100 s into day1 lies in the gap between a and b: 40 s after a ends but only 20
        // s before b starts. So b is the nearer clip, and it must start from its first
        // millisecond.
        controller.seekTo(day1 + 100_000, true);
        // Playback start is delivered through the main looper, so 600 ms of simulated time is run
        // before the listener list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("b@" + (day1 + 120_000)), started);
        assertEquals("b", title.getText().toString());
    }

    /** A pause within the tolerance joins clips, a longer one shrinks to the gap; a point in a gap or past the end snaps to a clip. */
    @Test
    public void layoutCollapsesPausesAndSnapsToClips() {
        // The asserted widths show the scale: 0.001 px per ms, so 60 000 ms is 60 px, an 8 px band
        // for a long gap, and a 1000 ms tolerance for short pauses.
        TimelineLayout layout = new TimelineLayout(0.001f, 8f, 1000L);
        layout.buildSegments(List.of(new RecordingDay(0, List.of(
                clip("a", 0, 60_000), clip("b", 60_500, 120_500), clip("c", 3_600_000, 3_660_000)))));
        // Clip a takes 0 to 60 px. The 500 ms pause before b is within the tolerance and takes no
        // width, so b takes 60 to 120 px. The hour-long gap before c shrinks to 8 px, so c takes
        // 128 to 188 px.
        assertEquals(188f, layout.getTotalWidth(), 1e-3);
        assertEquals(128f, layout.getSegments().get(2).getStartDistancePx(), 1e-3);

        // 121 px is inside the 8 px gap and nearer its left edge, so it snaps to b's last
        // millisecond, 120 499, one before b's end.
        TimelineSelection nearLeft = layout.findSelectionAtDistance(121f);
        assertEquals("b", nearLeft.getClip().getId());
        assertEquals(120_499L, nearLeft.getTimeMs());
        // 127 px is nearer the gap's right edge, so it snaps to c's first millisecond.
        TimelineSelection nearRight = layout.findSelectionAtDistance(127f);
        assertEquals("c", nearRight.getClip().getId());
        assertEquals(3_600_000L, nearRight.getTimeMs());
        // A distance far past the 188 px total snaps to the last clip's last millisecond.
        assertEquals(3_659_999L, layout.findSelectionAtDistance(1000f).getTimeMs());
        // 90 500 ms is 30 000 ms into b, which starts at 60 px, so the round trip from time to
        // position gives 60 + 30 = 90 px.
        assertEquals(90f, layout.positionOf(layout.findSelectionAtTime(90_500L, null)), 1e-3);
    }
}
