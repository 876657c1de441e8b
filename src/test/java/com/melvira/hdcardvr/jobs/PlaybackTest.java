/*
 * Tests that HdIjkPlayerActivity, opened on an HTTP clip at a camera address nothing answers,
 * loads a GPS log stored under the clip's name and shows the map, and hides the map when no log
 * exists. It also checks that southern and western fixes become negative degrees under a German
 * locale, and that DeviceVideoPlayer builds its player for a file on the phone. play opens the
 * activity through OpenPages before writing the log, so the checks wait with waitFor instead of
 * asserting at once. Private fields are read by reflection through field and get.
 */
package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.DeviceVideoPlayer;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.GPSDataAnalysis;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.HdIjkPlayerActivity;
import com.melvira.hdcardvr.OpenPages;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job J7: a clip plays with its GPS track beside it; without a track the map is hidden. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Keeps each activity the tests open, so tearDown can end them all.
     */
    private final OpenPages pages = new OpenPages();

    /**
     * Two RMC sentences one second apart, so the parsed track must hold exactly two points; the
     * first latitude, 2232.1000 N, is 22 + 32.1/60 = 22.535 degrees.
     */
    private static final String NMEA = "$GPRMC,100000.000,A,2232.1000,N,11357.2000,E,0.0,0.0,010124,,,A*00\r\n"
            + "$GPRMC,100001.000,A,2232.1100,N,11357.2100,E,0.0,0.0,010124,,,A*00\r\n";

    @After
    public void tearDown() {
        pages.endAll();
        // Resets the camera address to loopback, so the next test does not inherit the unreachable
        // one.
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    @Test
    public void clipWithItsGpsLogShowsTheTrackAndOneWithoutHidesTheMap() throws Exception {
        System.setProperty(CameraHost.PROPERTY, HOST + ":18189"); // nothing listens there
        HdIjkPlayerActivity withLog = play("REC20240101-100000-0001.MOV", NMEA);
        waitFor(() -> this.<Boolean>get(withLog, "mGpsExist"));
        List<?> track = get(withLog, "mLocationList");
        // A missing list maps to -1, so the assertion fails with a value instead of a
        // NullPointerException.
        assertEquals(2, track == null ? -1 : track.size());
        assertEquals(View.VISIBLE, withLog.findViewById(R.id.map_layout).getVisibility());

        // No log is written for this clip, so the map must end up GONE.
        HdIjkPlayerActivity without = play("REC20240101-100100-0002.MOV", null);
        waitFor(() -> without.findViewById(R.id.map_layout).getVisibility() == View.GONE);
    }

    /** A track recorded south and west, played on a phone set to German (decimal comma): the fixes land there. */
    @Test
    @Config(qualifiers = "de")
    public void southWestTrackOnAGermanPhone() throws Exception {
        System.setProperty(CameraHost.PROPERTY, HOST + ":18189");
        // 3436.2000 S is 34 + 36.2/60 = 34.603333 degrees, negated for south; 05822.3000 W is 58 +
        // 22.3/60 = 58.371667, negated for west.
        HdIjkPlayerActivity activity = play("REC20240101-100200-0003.MOV",
                "$GPRMC,100000.000,A,3436.2000,S,05822.3000,W,0.0,0.0,010124,,,A*00\r\n");
        waitFor(() -> this.<Boolean>get(activity, "mGpsExist"));
        List<GPSDataAnalysis.GPSData> fixes = get(activity, "mGPSDataList");
        // The de qualifier gives a locale with a decimal comma, and these values match only if the
        // NMEA numbers are read without regard to the locale.
        assertEquals(-34.603333, fixes.get(0).getWeidu(), 1e-6);
        assertEquals(-58.371667, fixes.get(0).getJingdu(), 1e-6);
    }

    /** A clip on the phone handed to the device player: the player is made and prepared to play it. */
    @Test
    public void aClipOnThePhoneIsPreparedByTheDevicePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalStorage storage = new LocalStorage(app, "player");
        File clip = new File(storage.videoDir(), "REC20240101-100300-0004.MP4");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[64]);
        DeviceVideoPlayer player = new DeviceVideoPlayer(app);
        // The clip is 64 zero bytes, so only the creation of the player is checked, not the
        // decoding of real video.
        player.startPlayer("file://" + clip.getPath(), storage, app);
        assertNotNull(field(player, "mVideoPlayer"));
        // Stops the player so it does not outlive the test.
        player.stopPlayer();
    }

    /**
     * Opens the player on one HTTP clip in the camera's SD/Normal/F folder. When log is not null,
     * it writes the log as the clip's .NMEA file in the activity's own gpsdata directory.
     */
    private HdIjkPlayerActivity play(String clip, String log) throws Exception {
        ArrayList<String> urls = new ArrayList<>();
        urls.add("http://" + HOST + ":18189/SD/Normal/F/" + clip);
        // Index 0 selects the only URL in media_urls_key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HdIjkPlayerActivity.class)
                .putExtra("current_media_url_index_key", 0).putExtra("video_type", "HTTP")
                .putExtra("file_name", clip).putExtra("media_urls_key", urls);
        HdIjkPlayerActivity activity = pages.open(Robolectric.buildActivity(HdIjkPlayerActivity.class, intent)).get();
        if (log != null) {
            // The log is written after the activity exists because the LocalStorage, and so the
            // directory, is taken from the activity's field.
            LocalStorage storage = field(activity, "mLocalStorage");
            // REC20240101-100000-0001.MOV becomes REC20240101-100000-0001.NMEA.
            File file = new File(storage.gpsdataDir(), clip.replace(".MOV", ".NMEA"));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), log.getBytes());
        }
        return activity;
    }

    /**
     * Reads a field by reflection, with its type inferred from the caller, and turns any failure
     * into an AssertionError so callers need no throws clause.
     */
    private <T> T get(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
