/*
 * Runs the 4G device list while the active network is Wi-Fi without Internet and a separate
 * cellular network has validated Internet. A background thread plays the phone's radio. It walks
 * the ConnectivityManager callbacks and calls onAvailable with the cellular network once for each
 * callback whose class is in app.fourg. setUp also registers and logs in an account whose IMEI
 * ends up bound. The test unbinds from the list, binds again through FourGAddDeviceActivity's
 * confirm dialog, then hands the result back to the list.
 */
package com.renvofen.shhcdvcam.fourg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.fourg.CloudHost;
import app.fourg.FourGService;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.camera.Suspend;
import com.melvira.hdcardvr.OpenPages;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.fourg.FourGCloudServer;

/**
 * The 4G device list on the camera's Wi-Fi (no Internet there): each cloud call asks for the cellular network,
 * which the phone hands over; the list shows the bound device, unbinds it and binds it again from the add screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FourGDeviceListTest {
    private final OpenPages pages = new OpenPages();

    private static final String IMEI = "860000000000071";
    private final FourGCloudServer cloud = new FourGCloudServer();
    /**
     * Holds the callbacks already given the cellular network; it is a concurrent set because the
     * radio thread adds to it and the test thread reads it.
     */
    private final Set<Object> answered = ConcurrentHashMap.newKeySet();
    /**
     * Marked volatile so the radio thread sees the false written in tearDown and leaves its loop.
     */
    private volatile boolean running = true;
    private FourGService service;

    @Before
    public void setUp() throws Exception {
        cloud.start("127.0.0.71", 0);
        System.setProperty(CloudHost.PROPERTY, "http://127.0.0.71:" + cloud.port());
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network carries only the Wi-Fi transport and no Internet capability, so cloud
        // calls cannot go out over it.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        Network cellular = ShadowNetwork.newInstance(71);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cellular, caps);
        // The phone's radio: every cellular request the 4G code makes is answered with the cellular network.
        Thread radio = new Thread(() -> {
            while (running) {
                try {
                    // The callbacks are copied first, so registrations from other threads do not
                    // change the list while it is walked.
                    for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                        // add returns false for a callback already seen, so each one gets
                        // onAvailable only once; callbacks from other packages are left alone.
                        if (cb.getClass().getName().startsWith("app.fourg.") && answered.add(cb)) cb.onAvailable(cellular);
                    }
                    Thread.sleep(20);
                } catch (Exception e) {
                    if (e instanceof InterruptedException) return; // a list changing under the copy: look again
                }
            }
        });
        // The thread is a daemon, so a loop still sleeping cannot keep the JVM alive after the
        // tests.
        radio.setDaemon(true);
        radio.start();

        service = FourGService.Companion.getInstance(RuntimeEnvironment.getApplication());
        service.clearSession();
        // Same order a user follows: request a code, read it from the server, register with it,
        // then log in.
        Suspend.run(c -> service.sendVerificationCode("13800138071", c));
        String code = cloud.lastCode("13800138071");
        Suspend.run(c -> service.register("13800138071", "secret1", IMEI, code, "secret1", c));
        Suspend.run(c -> service.loginAccount("13800138071", "secret1", c));
    }

    @After
    public void tearDown() {
        pages.endAll();
        running = false;
        service.clearSession();
        System.clearProperty(CloudHost.PROPERTY);
        cloud.stop();
    }

    /**
     * Polls for up to ten seconds, idling the main looper 100 ms at a time, then asserts so the
     * message names what never happened.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Only the direct children of fourGContent are collected; nested views are not searched.
     */
    private static List<View> views(Activity page) {
        List<View> all = new ArrayList<>();
        ViewGroup content = page.findViewById(R.id.fourGContent);
        for (int i = 0; i < content.getChildCount(); i++) all.add(content.getChildAt(i));
        return all;
    }

    /**
     * Returns the first direct child that is a TextView, Button included, whose text equals the
     * given text exactly, or null.
     */
    private static View labelled(Activity page, String text) {
        for (View v : views(page)) if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    @Test
    public void listUnbindAndBindAgain() throws Exception {
        FourGActivity page = pages.open(Robolectric.buildActivity(FourGActivity.class)).get();
        await("the bound device is not listed", () -> labelled(page, IMEI) != null);

        // Clicking this label removes the device from the page and from the cloud, as the next two
        // checks show.
        labelled(page, "解绑设备").performClick();
        await("the device is still listed", () -> labelled(page, IMEI) == null && labelled(page, "添加设备") != null);
        assertTrue(Suspend.<List<?>>run(service::refreshDevices).isEmpty());

        labelled(page, "添加设备").performClick();
        // The add screen is started for a result, so the test builds that page itself from the
        // same intent.
        Intent add = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(FourGAddDeviceActivity.class.getName(), add.getComponent().getClassName());
        FourGAddDeviceActivity adding = pages.open(Robolectric.buildActivity(FourGAddDeviceActivity.class, add)).get();
        // Child 1 of the add page's content is searched for each EditText, which is filled with
        // the IMEI, and for the button carrying the add label.
        ViewGroup section = (ViewGroup) ((ViewGroup) adding.findViewById(R.id.fourGContent)).getChildAt(1);
        for (int i = 0; i < section.getChildCount(); i++) {
            if (section.getChildAt(i) instanceof EditText) ((EditText) section.getChildAt(i)).setText(IMEI);
        }
        for (int i = 0; i < section.getChildCount(); i++) {
            View v = section.getChildAt(i);
            if (v instanceof Button && "添加设备".contentEquals(((Button) v).getText())) v.performClick();
        }
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The add page finishes itself once the bind succeeds, and the next line checks that its
        // result is RESULT_OK.
        await("the bind did not finish", adding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());

        // The add page's result is delivered to the list page by hand, as the system would; the
        // await after it shows the list reloads.
        shadowOf(page).receiveResult(add, Activity.RESULT_OK, null);
        await("the bound device is not listed again", () -> labelled(page, IMEI) != null);
        // At least one app.fourg callback received the cellular network, so the cloud calls above
        // took that path.
        assertFalse(answered.isEmpty());
    }
}
