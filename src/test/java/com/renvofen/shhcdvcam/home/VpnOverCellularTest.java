/*
 * Checks the VPN path MainActivity takes when the camera's Wi-Fi has no Internet, and the cleanup
 * of LocalVpnService. The first test points the camera host and the network-test URL at a loopback
 * address, allows write-settings, makes VpnService report that consent is needed and selects the
 * GK chip. A Wi-Fi signal then leads the page to ask for VPN consent. Accepting starts
 * LocalVpnService, whose cellular request is answered so ShadowVpnServiceBuilder records the built
 * interface. The second test destroys the service before any network is offered. restore puts the
 * properties and chip type back after each test.
 */
package com.renvofen.shhcdvcam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.os.Process;

import app.camera.core.ChipType;
import casemanager.DeviceHolder;
import com.android.internal.net.VpnConfig;
import com.drameria.common.net.wifi.WifiStatusObserver;
import com.quasalor.vpnkit.LocalVpnService;
import com.renvofen.shhcdvcam.ShadowVpnServiceBuilder;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import com.melvira.hdcardvr.OpenPages;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import standin.vpn.LibNet;

/** On the camera's Wi-Fi with no Internet through it, the home shell asks for the VPN consent, and accepting it starts the VPN that routes over cellular. */
@RunWith(RobolectricTestRunner.class)
public class VpnOverCellularTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    /**
     * Read when the test object is built, before the test changes the property, so restore can put
     * the earlier value back.
     */
    private final String cameraHost = System.getProperty("dashcam.camera.host");

    @After
    public void restore() {
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.None);
        if (cameraHost == null) System.clearProperty("dashcam.camera.host");
        else System.setProperty("dashcam.camera.host", cameraHost);
        System.clearProperty("dashcam.nettest.url");
    }

    @Test
    public void noInternetOnTheCameraWifiStartsTheVpn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("dashcam.camera.host", "127.0.0.71");
        System.setProperty("dashcam.nettest.url", "http://127.0.0.71:9/"); // nothing answers: no Internet
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent consentDialog = new Intent("com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result is what VpnService.prepare returns while consent is still
        // needed, so the page has to launch it.
        ShadowVpnService.setPrepareResult(consentDialog); // the VPN is not yet allowed
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.GK);

        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        Network wifi = ShadowNetwork.newInstance(7);
        // The Wi-Fi callback is fired by hand, as if the phone had just joined the camera's
        // network.
        WifiStatusObserver.Companion.getInstance().getWifiNetworkCallback().onAvailable(wifi);
        ShadowActivity.IntentForResult consent = null;
        long end = System.currentTimeMillis() + 10000;
        // Other started activities are skipped; the loop ends only on an intent with the consent
        // dialog's action, or at the deadline.
        while ((consent == null || !consentDialog.getAction().equals(consent.intent.getAction())) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            consent = shadowOf(main).getNextStartedActivityForResult();
        }
        assertNotNull("the VPN consent was not asked", consent);
        // the user accepts: the VPN starts at once
        ShadowVpnService.setPrepareResult(null);
        // The consent result is delivered as the system would after the user accepts.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent started = null;
        end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started = shadowOf(app).getNextStartedService();
            Thread.sleep(20);
        }
        assertNotNull("the VPN service was not started", started);
        assertEquals(LocalVpnService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("token").length() > 0);
        assertTrue("the library check was not asked", LibNet.checks() > 0);
        // the system runs the service, which asks for the cellular network; the phone offers it: the interface is built
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Callbacks registered before the service starts are copied, so what is new after
        // startCommand is the service's own request.
        List<ConnectivityManager.NetworkCallback> appCallbacks = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        ServiceController<LocalVpnService> vpn = Robolectric.buildService(LocalVpnService.class, started).create().startCommand(0, 1);
        List<ConnectivityManager.NetworkCallback> cellularRequests = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        cellularRequests.removeAll(appCallbacks);
        // The first new callback is given a cellular network with id 8, which lets the service
        // build its interface.
        cellularRequests.get(0).onAvailable(ShadowNetwork.newInstance(8));
        VpnConfig tun = ShadowVpnServiceBuilder.established();
        assertEquals("[10.1.10.1/32]", tun.addresses.toString());
        assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4", "208.67.222.222", "114.114.114.114"), tun.dnsServers);
        InetAddress internet = InetAddress.getByName("8.8.8.8");
        assertTrue("the Internet is not routed through the interface", tun.routes.stream().anyMatch(r -> r.matches(internet)));
        InetAddress camera = InetAddress.getByName("192.168.1.1");
        assertTrue("the camera is routed through the interface", tun.routes.stream().noneMatch(r -> r.matches(camera)));
        // the phone leaves the camera's Wi-Fi: the VPN stops
        WifiStatusObserver.Companion.getInstance().getWifiNetworkCallback().onLost(wifi);
        shadowOf(Looper.getMainLooper()).idle();
        // Losing Wi-Fi makes the app send the service a stop_vpn_service intent, which the test
        // feeds to the running service.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop_vpn_service", stop.getAction());
        vpn.withIntent(stop).startCommand(0, 2);
        assertTrue("the VPN did not stop", shadowOf(vpn.get()).isStoppedBySelf());
        // Stopping also unregisters the cellular request.
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(cellularRequests.get(0)));
    }

    @Test
    public void aServiceStoppedBeforeCellularIsOfferedReleasesItsRequestAndContext() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        List<ConnectivityManager.NetworkCallback> before = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        ServiceController<LocalVpnService> vpn = Robolectric.buildService(LocalVpnService.class).create();
        List<ConnectivityManager.NetworkCallback> requests = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        requests.removeAll(before);
        // jni_context is private, so it is read by reflection to get the handle of the native
        // context the service holds.
        Field context = LocalVpnService.class.getDeclaredField("jni_context");
        context.setAccessible(true);
        long tunnel = context.getLong(vpn.get());
        // The service is destroyed before any network is offered; its request must still be
        // unregistered, and LibNet must no longer know the handle.
        vpn.destroy();
        assertFalse("the cellular request stays registered", shadowOf(cm).getNetworkCallbacks().contains(requests.get(0)));
        assertNull("the native context was not released", LibNet.tunnel(tunnel));
    }
}
