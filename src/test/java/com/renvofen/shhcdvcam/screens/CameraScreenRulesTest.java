/*
 * Tests three rules the camera screens rest on, each against its real class with no camera in
 * play. The first is SettingsViewModel's check that a server firmware version is newer. The second
 * is GpsInfo's parsing of an RMC record into degrees, speed, heading and status. The third is
 * MediaFileAdapter's grouping of files under one header per day.
 */
package com.renvofen.shhcdvcam.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drameria.acase.bean.Media;
import com.drameria.acase.bean.MediaItem;
import com.renvofen.shhcdvcam.bean.GroupItem;
import com.renvofen.shhcdvcam.viewmodel.SettingsViewModel;
import com.solnevo.camera.gpsparser.GpsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.adapter.MediaDownloadCallback;
import app.media.adapter.MediaFileAdapter;

/** The rules the camera screens rest on: firmware version order, GPS records, album day grouping. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenRulesTest {

    @Test
    public void firmwareIsNewerOnlyWhenTheServerVersionIsHigher() {
        SettingsViewModel model = new SettingsViewModel();
        // Parts compare as numbers: 9 < 10, so V1.2.10 is newer, though it sorts before V1.2.9 as
        // text.
        assertTrue(model.isHaiSiFirmwareNewer("V1.2.9", "V1.2.10"));
        assertFalse(model.isHaiSiFirmwareNewer("V1.2.10", "V1.2.9"));
        // Equal versions are not newer.
        assertFalse(model.isHaiSiFirmwareNewer("1.3.0", "1.3.0"));
        // A version with an extra part is newer than its shorter prefix.
        assertTrue(model.isHaiSiFirmwareNewer("1.3", "1.3.1"));
    }

    @Test
    public void gpsRecordGivesDegreesSpeedAndStatus() {
        // The record holds degrees and minutes: 2232.5000 N is 22 + 32.5 / 60 = 22.541667, and
        // 11403.0000 E is 114 + 3 / 60 = 114.05.
        GpsInfo fix = new GpsInfo("$GPRMC,083559.00,A,2232.5000,N,11403.0000,E,10.0,90.5,150724");
        assertEquals('A', fix.getStatus());
        assertEquals(22.541667, fix.getLatitude(), 1e-5);
        assertEquals(114.05, fix.getLongitude(), 1e-5);
        assertEquals(10.0, fix.getSpeed(), 1e-9);
        assertEquals(90.5f, fix.getAngle(), 1e-6);
        // An empty string gives a record that reports itself empty.
        assertTrue(new GpsInfo("").isEmpty());
        // Without the "$GPRMC," prefix the fields still parse; S and W give negative latitude and
        // longitude, and V is kept as the status.
        GpsInfo south = new GpsInfo("083559.00,V,3351.0000,S,15112.0000,W,0,0,150724");
        assertEquals('V', south.getStatus());
        assertTrue(south.getLatitude() < 0 && south.getLongitude() < 0);
    }

    private static Media media(String path, long time) {
        // The path doubles as the file name, so every item is named by its path.
        Media m = new Media();
        m.setPath(path);
        m.setFileName(path);
        m.setCreateTime(time);
        m.setMediaType(2);
        return m;
    }

    @Test
    public void albumListPutsOneHeaderBeforeEachDay() {
        MediaFileAdapter adapter = new MediaFileAdapter(true, 0, new MediaDownloadCallback<MediaItem>() {
            @Override public boolean isDownloaded(int pageId, MediaItem item) { return false; }
            @Override public void onItemClicked(int position, MediaItem item) { }
            @Override public void onSelectionChanged(int selectedCount) { }
        });
        // Files a and b are a minute apart on one day, and c is a full day later, so the adapter
        // shows two headers and three files: 2 + 3 = 5 rows.
        long day = 24L * 3600 * 1000;
        long noon = 1_720_000_000_000L;
        List<MediaItem> files = new ArrayList<>(Arrays.asList(
                media("a.MP4", noon), media("b.MP4", noon + 60_000), media("c.MP4", noon + day)));
        adapter.addItems(files);
        assertEquals(5, adapter.getItemCount());
        // Row 0 is the first day's header, rows 1 and 2 are a and b, and row 3 is the second day's
        // header before c.
        assertTrue(adapter.isGroupItem(0));
        assertFalse(adapter.isGroupItem(1));
        assertFalse(adapter.isGroupItem(2));
        assertTrue(adapter.isGroupItem(3));
        assertTrue(adapter.getItems().get(3) instanceof GroupItem);
        // getData leaves the headers out and returns only the three files.
        assertEquals(3, adapter.getData().size());
    }
}
