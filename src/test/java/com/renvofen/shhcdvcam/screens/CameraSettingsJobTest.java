package com.renvofen.shhcdvcam.screens;

import static com.renvofen.shhcdvcam.screens.StandInCamera.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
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

import java.time.Duration;

import app.camera.CameraHost;
import app.camera.core.ChipType;
import app.preference.ListPreference;
import app.preference.Preference;
import app.preference.PreferenceAdapter;
import casemanager.DeviceHolder;
import player2.SettingsFragment;
import standin.camera.MStarCameraStandIn;

/** Device settings (ContentActivity start type 3) come from the stand-in camera's menu, and a change is written back to it. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsJobTest {
    private MStarCameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        camera = StandInCamera.fresh();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.MStar);
    }

    @After
    public void tearDown() {
        DeviceHolder.INSTANCE.reset();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    @Test
    public void settingsListTheCameraMenuAndWriteAChange() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_SETTINGS);
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            list[0] = activity.findViewById(R.id.viewRecyclerView);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
        });
        assertNotNull("the settings list is not shown", list[0]);
        PreferenceAdapter adapter = (PreferenceAdapter) list[0].getAdapter();
        assertNotNull("no menu was loaded from the camera", adapter);

        ListPreference looping = null;
        for (Preference p : adapter.getPreferences()) {
            if (p instanceof ListPreference && p.getKey().contains("LoopingVideo")) looping = (ListPreference) p;
        }
        assertNotNull("the camera's loop-recording setting is not listed", looping);
        String other = null;
        for (int i = 0; i < looping.getEntries().length; i++) {
            if (!looping.getEntries()[i].getValue().equals(looping.getValue())) other = looping.getEntries()[i].getValue();
        }
        assertNotNull(other);
        looping.setValue(other);
        looping.notifyChange(false, null);
        String expected = other;
        await(() -> expected.equals(camera.settings().get("Camera.Menu.LoopingVideo")));
        assertEquals(expected, camera.settings().get("Camera.Menu.LoopingVideo"));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.contentContain);
        assertTrue(shown instanceof SettingsFragment);
    }
}
