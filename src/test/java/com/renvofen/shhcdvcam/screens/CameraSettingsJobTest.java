package com.renvofen.shhcdvcam.screens;

import static com.renvofen.shhcdvcam.screens.StandInCamera.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import app.camera.CameraHost;
import app.camera.core.ChipType;
import app.preference.ListPreference;
import app.preference.Preference;
import app.preference.PreferenceAdapter;
import casemanager.DeviceHolder;
import player2.SettingsFragment;
import standin.camera.MStarCameraStandIn;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import player2.SdCardInfoFragment;

/** Device settings (ContentActivity start type 3) come from the stand-in camera's menu, and a change is written back to it; the SD card row opens the card page, whose format empties the card. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsJobTest {
    private MStarCameraStandIn camera;
    /**
     * Held so tearDown can take the screen through pause, stop and destroy; it stays null when a
     * test fails before openSettings returns.
     */
    private ActivityController<ContentActivity> settings;

    @Before
    public void setUp() throws Exception {
        camera = StandInCamera.fresh();
        System.setProperty(CameraHost.PROPERTY, StandInCamera.HOST);
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
    }

    @After
    public void tearDown() {
        // The null check covers a test that threw before the screen was opened.
        if (settings != null) settings.pause().stop().destroy();
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    @Test
    public void settingsListTheCameraMenuAndWriteAChange() throws InterruptedException {
        settings = StandInCamera.openSettings();
        ContentActivity activity = settings.get();
        RecyclerView list = activity.findViewById(R.id.viewRecyclerView);
        assertNotNull("the settings list is not shown", list);
        PreferenceAdapter adapter = (PreferenceAdapter) list.getAdapter();
        assertNotNull("no menu was loaded from the camera", adapter);

        ListPreference looping = null;
        Set<String> keys = new HashSet<>();
        // Each key goes into a set: add returns false for a key already seen, which fails the test
        // on a duplicated row.
        for (Preference p : adapter.getPreferences()) {
            // each row once, titled in words (the camera's menu names its own rows)
            assertTrue("row twice: " + p.getKey(), keys.add(p.getKey()));
            // A blank title, or one still starting with "pref_", fails the row, so every row must
            // carry readable words.
            assertTrue("row " + p.getKey() + " titled '" + p.getTitle() + "'", !p.getTitle().isBlank() && !p.getTitle().startsWith("pref_"));
            if (p instanceof ListPreference && p.getKey().contains("LoopingVideo")) looping = (ListPreference) p;
        }
        assertNotNull("the camera's loop-recording setting is not listed", looping);
        String other = null;
        // Keeps the last entry whose value differs from the current one; with entries "0", "1",
        // "2" and current value "1", other ends as "2".
        for (int i = 0; i < looping.getEntries().length; i++) {
            if (!looping.getEntries()[i].getValue().equals(looping.getValue())) other = looping.getEntries()[i].getValue();
        }
        // Null here means the list offers nothing but its current value, so no change could be
        // tested.
        assertNotNull(other);
        looping.setValue(other);
        // Setting the value alone only changes the row; the test relies on notifyChange to send
        // the change to the camera.
        looping.notifyChange(false, null);
        // The lambda needs an effectively final copy, since other is reassigned inside the loop.
        String expected = other;
        await(() -> expected.equals(camera.settings().get("Camera.Menu.LoopingVideo")));
        assertEquals(expected, camera.settings().get("Camera.Menu.LoopingVideo"));
        // After the write the settings fragment must still be the page shown, not replaced by
        // another.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.contentContain);
        assertTrue(shown instanceof SettingsFragment);

        // The Wi-Fi name row: the typed name is written to the camera.
        StandInCamera.clickSettingsRow(list, "Net.WIFI_AP.SSID");
        // The row click's dialog is the latest one shown; its text field is found by walking the
        // dialog's decor view.
        AlertDialog wifi = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(wifi.getWindow().getDecorView()).setText("MYCAR-1");
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "MYCAR-1".equals(camera.settings().get("Net.WIFI_AP.SSID")));
        assertEquals("MYCAR-1", camera.settings().get("Net.WIFI_AP.SSID"));
    }

    /**
     * Depth-first search that returns the first EditText under v, or null when there is none; a
     * view that is neither an EditText nor a ViewGroup ends the loop at once.
     */
    private static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editIn(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Clicks the confirm button of each dialog that is still showing and has one; isShowing skips
     * dialogs already dismissed.
     */
    private static void confirmShownDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View confirm = d.findViewById(R.id.viewActionConfirm);
            if (d.isShowing() && confirm != null) confirm.performClick();
        }
    }

    @Test
    public void sdCardRowShowsTheCardAndFormatEmptiesIt() throws Exception {
        File recorded = new File(StandInCamera.root(), "SD/Normal/F/REC20260101-000000-0001.MP4");
        assertTrue(recorded.getParentFile().mkdirs());
        Files.write(recorded.toPath(), new byte[4096]);
        settings = StandInCamera.openSettings();
        ContentActivity activity = settings.get();
        RecyclerView list = activity.findViewById(R.id.viewRecyclerView);
        StandInCamera.clickSettingsRow(list, "sd_info");
        // Confirms any dialog the row click raised, so the card page can open.
        confirmShownDialog();
        // Polls until the page is inflated and its used size reads "0.01".
        await(() -> activity.findViewById(R.id.viewTextUsedSize) != null
                && "0.01".contentEquals(((TextView) activity.findViewById(R.id.viewTextUsedSize)).getText()));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.contentContain);
        assertTrue("the SD card page is not open", shown instanceof SdCardInfoFragment);
        TextView usedNow = activity.findViewById(R.id.viewTextUsedSize);
        assertEquals("0.01", usedNow.getText().toString());

        // The poll below clicks confirm on each pass, so a confirmation dialog that shows up late
        // after the format tap is still accepted.
        activity.findViewById(R.id.viewActionFormat).performClick();
        await(() -> {
            confirmShownDialog();
            return !recorded.exists();
        });
        assertTrue("the card was not formatted", !recorded.exists());
        String success = activity.getString(R.string.tips_format_success);
        // The success toast can come after the file is gone, so it is awaited on its own.
        await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        // The same TextView read earlier now shows "0.00", so the page refreshed after the format.
        assertEquals("0.00", usedNow.getText().toString());
    }
}
