/*
 * Checks the handoff into the module. DDPaiSDK.startCameraMoudule starts SplashActivity. Once its
 * permissions are granted, the splash sets up SdkManager's managers, shows the package-refusal
 * toast and starts no main screen. The second test passes permission results straight to
 * onRequestPermissionsResult. It shows that a denied storage permission brings up a ConfirmDialog,
 * while a denied location permission does not.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.util.DDPaiSDK;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Program B hands a 193.168 camera to the module; the module's splash sets the SDK up and keeps its package check. */
@RunWith(RobolectricTestRunner.class)
public class HandOffJobTest {

    @After
    public void tearDown() {
        // Called with null, because no test here starts a camera.
        ModuleRig.stopCamera(null);
    }

    @Test
    public void handOffOpensTheSplashWhosePackageCheckRefusesProgramB() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ModuleRig.fresh();
        DDPaiSDK.startCameraMoudule(app);
        // The handoff starts the splash from the application context, so its intent is taken from
        // the application's queue of started activities and reused to build the splash.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        // All four permissions are granted up front, so the splash goes straight to setup instead
        // of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // The package check ends in a toast, so waiting for any toast means setup has reached the
        // check.
        ModuleRig.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("APP不能使用SDK", ShadowToast.getTextOfLatestToast());
        assertNotNull("the SDK's managers are set up", SdkManager.getInstance().configMgr);
        assertNotNull(SdkManager.getInstance().uiHandler);
        // getNextStartedActivity takes intents off the queue, and the splash intent was already
        // taken above. A null here therefore means the splash itself started nothing.
        assertNull("no main screen under another app's package", shadowOf(app).getNextStartedActivity());
        assertFalse(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void aDeniedStoragePermissionAsksAgainButADeniedLocationDoesNot() throws Exception {
        ModuleRig.fresh();
        Application app = RuntimeEnvironment.getApplication();
        DDPaiSDK.startCameraMoudule(app);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
        int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;

        // Request code 1, with storage granted and location denied.
        c.get().onRequestPermissionsResult(1, asked, new int[] {g, d});
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        // the set-up it started runs on to the package check before the splash goes, so none of it lands in the next test
        ModuleRig.await(() -> ShadowToast.getTextOfLatestToast() != null);
        c.destroy();

        // A fresh splash, so the dialog checked next comes from this result: storage denied and
        // location granted.
        c = Robolectric.buildActivity(SplashActivity.class).setup();
        c.get().onRequestPermissionsResult(1, asked, new int[] {d, g});
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        c.destroy();
    }
}
