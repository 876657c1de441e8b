/*
 * Checks two privacy flows while no camera answers. Opening the MStar camera page shows a consent
 * dialog: its positive button closes the dialog and stores "agree" under user_key in the
 * user_privacy_policy preferences. The settings screen's privacy row starts the privacy page,
 * which must show the privacy_policy_text string. noCamera sets CameraHost.PROPERTY before each
 * test, and tearDown ends the opened pages and resets the property.
 */
package com.melvira.hdcardvr.jobs;

import static com.melvira.hdcardvr.jobs.JobSupport.HOST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvira.hdcardvr.CameraHost;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.ContainerActivity;
import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.DeviceSetActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.PrivacyPolicyActivity;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job J4: the consent gate remembers the answer; the settings screen opens the privacy text. */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndLegalTest {
    private final OpenPages pages = new OpenPages();

    @Before
    public void noCamera() {
        System.setProperty(CameraHost.PROPERTY, HOST + ":18179"); // nothing listens there
    }

    @After
    public void tearDown() {
        pages.endAll();
        System.setProperty(CameraHost.PROPERTY, "127.0.0.1");
    }

    @Test
    public void agreeingIsRemembered() {
        pages.open(Robolectric.buildActivity(MstarCameraActivity.class));
        // The consent dialog is taken as the latest dialog once the camera activity has been
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so anything the click posted runs before the dialog and
        // preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("agree", RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_privacy_policy", Context.MODE_PRIVATE).getString("user_key", null));
    }

    @Test
    public void settingsOpenThePrivacyText() {
        // DEVICE_SET "mstar" picks the MStar layout of the settings screen; KEY_SHOW_BACK is
        // passed as the screen's other pages expect.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSetActivity.class)
                .putExtra(ContainerActivity.KEY_SHOW_BACK, true).putExtra(DeviceSetActivity.DEVICE_SET, "mstar");
        DeviceSetActivity settings = pages.open(Robolectric.buildActivity(DeviceSetActivity.class, intent)).get();
        settings.findViewById(R.id.privacy_policy).performClick();
        // Robolectric records a started activity instead of launching it, so the privacy page is
        // built below from this captured intent.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());

        PrivacyPolicyActivity page = pages.open(Robolectric.buildActivity(PrivacyPolicyActivity.class, started)).get();
        TextView content = page.findViewById(R.id.content_text);
        // The page must show the whole privacy text resource, compared as a plain string.
        assertEquals(page.getString(R.string.privacy_policy_text), content.getText().toString());
    }
}
