/*
 * Checks that the device search screen refuses a six-character Wi-Fi password when its scan
 * results hold one WPA2 access point and location permission is granted. After the confirm tap,
 * the field must carry an error, the Wi-Fi manager must hold no configured networks, and no
 * activity may have been started. Together these show the refusal comes before any join or
 * hand-on. tearDown ends the opened screen and resets the camera host property; no camera is
 * started.
 */
package com.melvira.hdcardvr.cameramodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.cam.cre_app.R;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Pairing: a camera's access point is offered, and a password under 8 characters is refused before any join. */
@RunWith(RobolectricTestRunner.class)
public class PairingJobTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
        ModuleRig.stopCamera(null);
    }

    @Test
    public void aShortWifiPasswordIsRefused() {
        ModuleRig.startSdk();
        ScanResult ap = new ScanResult();
        ap.SSID = "standin_cam01";
        ap.BSSID = "aa:bb:cc:dd:ee:01";
        ap.capabilities = "[WPA2-PSK]";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The scan result gives the screen an access point to offer, so the confirm tap reaches
        // the password check.
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceSearchActivity search = pages.open(Robolectric.buildActivity(DeviceSearchActivity.class)).get();
        EditText pwd = search.findViewById(R.id.pwd_input);

        // Six characters, two short of the eight the refusal requires.
        pwd.setText("abc123");
        search.findViewById(R.id.confirm_button).performClick();

        assertNotNull("the password is refused", pwd.getError());
        // An empty list of configured networks shows that no network was added for a join.
        assertEquals(0, wifi.getConfiguredNetworks().size());
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
