package com.renvofen.shhcdvcam.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;

import app.camera.CameraHost;
import app.camera.core.ChipType;
import app.device.PreferenceChangeCoroutineKt;
import app.preference.PrefListener;
import app.preference.Preference;
import app.preference.PreferenceAdapter;
import app.preference.SwitchPreference;
import app.preference.WifiNamePreference;
import casemanager.DeviceHolder;
import com.renvofen.shhcdvcam.camera.Suspend;
import standin.camera.MStarCameraStandIn;

/** The settings model from the camera's menu: a switch row tapped is written back; when the camera doesn't take it, the row goes back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsModelTest {
    /**
     * Both ports below are bound on this address, so it differs from StandInCamera.HOST; two
     * servers on one address and port would clash.
     */
    private static final String HOST = "127.0.0.51";
    private MStarCameraStandIn camera;
    private String previousHost;
    /**
     * Set only by openSettingsList, so it stays null in the test that opens no page.
     */
    private ActivityController<ContentActivity> settings;

    interface Check { boolean ok(); }

    /**
     * Polls the check, running the main looper for 100 ms of virtual time and sleeping 20 ms of
     * real time between tries, and fails once 15 s of wall-clock time have passed.
     */
    private static void await(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!check.ok()) {
            assertTrue("the wait timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can put back exactly what was there, including no property at all.
        previousHost = System.getProperty(CameraHost.PROPERTY);
        System.setProperty(CameraHost.PROPERTY, HOST);
        camera = new MStarCameraStandIn(Files.createTempDirectory("settings-camera").toFile());
        camera.start(HOST, 80, 8000);
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
    }

    @After
    public void tearDown() {
        // settings is null when the test opened no page, so the page's lifecycle is wound down
        // only when one was built.
        if (settings != null) settings.pause().stop().destroy();
        camera.stop();
        DeviceHolder.INSTANCE.reset();
        if (previousHost == null) System.clearProperty(CameraHost.PROPERTY);
        else System.setProperty(CameraHost.PROPERTY, previousHost);
    }

    /** Opens the settings page and waits until its list holds the camera's rows. */
    private RecyclerView openSettingsList() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_SETTINGS);
        settings = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        ContentActivity activity = settings.get();
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            list[0] = activity.findViewById(R.id.viewRecyclerView);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
        });
        return list[0];
    }

    @Test
    public void switchRowIsWrittenBackAndRestoredWhenRefused() throws InterruptedException {
        RecyclerView list = openSettingsList();
        PreferenceAdapter adapter = (PreferenceAdapter) list.getAdapter();
        int row = -1;
        // There is no break, so if several switch keys contain MTD the last such row is the one
        // used.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Preference p = adapter.getPreferences().get(i);
            if (p instanceof SwitchPreference && p.getKey().contains("MTD")) row = i;
        }
        assertTrue("the camera's motion-detection switch is not listed", row >= 0);
        SwitchPreference motion = (SwitchPreference) adapter.getPreferences().get(row);
        // The row starts unchecked, so the first tap has to turn it on.
        assertFalse(motion.getChecked());

        // Scrolling and idling binds the row's view holder so its switch view can be found.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        View toggle = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.viewSwitch);
        assertNotNull(toggle);
        toggle.performClick();
        await(() -> "ON".equals(camera.settings().get("Camera.Menu.MTD")));
        assertEquals("ON", camera.settings().get("Camera.Menu.MTD"));
        assertTrue(motion.getChecked());
        // The page finishes the change (its wait dialog) before the next tap.
        long settle = System.currentTimeMillis() + 1000;
        // Unlike await, this loop has no exit condition and always spends about a second of
        // wall-clock time.
        while (System.currentTimeMillis() < settle) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        camera.stop();
        toggle.performClick();
        await(() -> motion.getChecked());
        assertTrue("a change the camera didn't take is undone on the row", motion.getChecked());
    }

    /** A saved change gets accept and then dismiss; a refused one gets reject and then dismiss. */
    @Test
    public void aChangeGetsItsOwnOutcomeThenDismiss() throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        PrefListener listener = new PrefListener() {
            @Override public void onAccept() { seen.append("accept "); }
            @Override public void onReject() { seen.append("reject "); }
            @Override public void onDismiss() { seen.append("dismiss "); }
        };
        // The two calls are made in turn through Suspend.run; true should give accept and false
        // reject, each followed by dismiss, which makes the string asserted below.
        Suspend.run(c -> PreferenceChangeCoroutineKt.notifyPreferenceChange(true, listener, c));
        Suspend.run(c -> PreferenceChangeCoroutineKt.notifyPreferenceChange(false, listener, c));
        assertEquals("accept dismiss reject dismiss ", seen.toString());
    }

    /**
     * Depth-first search of the dialog's view tree for the first EditText; returns null when there
     * is none.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The menu gives the Wi-Fi name a maxLength of 32: the name field keeps no more. */
    @Test
    public void wifiNameFieldKeepsTheMenusMaxLength() throws InterruptedException {
        RecyclerView list = openSettingsList();
        PreferenceAdapter adapter = (PreferenceAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getPreferences().get(i) instanceof WifiNamePreference) row = i;
        }
        assertTrue("the Wi-Fi name row is not listed", row >= 0);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the row opens the name dialog, and the idle lets it show so getLatestDialog
        // returns it.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        EditText name = editTextIn(dialog.getWindow().getDecorView());
        assertNotNull(name);
        // The text set is 41 characters long; a field capped at the menu's 32 keeps only 32 of
        // them.
        name.setText("KVX-dashcam-name-of-forty-characters-long");
        assertEquals(32, name.getText().length());
    }
}
