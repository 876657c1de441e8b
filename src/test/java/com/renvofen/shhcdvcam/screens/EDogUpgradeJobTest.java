package com.renvofen.shhcdvcam.screens;

import static com.renvofen.shhcdvcam.screens.StandInCamera.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.melvira.hdcardvr.OpenPages;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.edog.EDogStandIn;

/** The BLE e-dog data upgrade (ContentActivity start type 12): the scan finds the stand-in e-dog, connecting reads its data version, and the newer file from the update server reaches it piece by piece. */
@RunWith(RobolectricTestRunner.class)
public class EDogUpgradeJobTest {
    /**
     * Collects the activities openAndConnect opens, for tearDown to end.
     */
    private final OpenPages pages = new OpenPages();

    private static final String MAC = "C0:FF:EE:00:00:61";
    /**
     * Filled in setUp with a fixed pattern, so a byte lost or reordered in transfer breaks the
     * array compare.
     */
    private final byte[] file = new byte[1000];
    private HttpServer updates;
    private EDogStandIn edog;

    @Before
    public void setUp() throws Exception {
        // Byte i is i*7 cut to 8 bits: for i = 40 that is 280, which wraps to 24.
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, read back below for the property; 4 is the
        // connection backlog.
        updates = HttpServer.create(new InetSocketAddress(StandInCamera.HOST, 0), 4);
        updates.createContext("/ddl/S8/TW_ADD/", ex -> {
            // Under this context a path ending in .txt gets the version text "8", and any other
            // path gets the file.
            byte[] body = ex.getRequestURI().getPath().endsWith(".txt") ? "8\n".getBytes(StandardCharsets.UTF_8) : file;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        updates.start();
        // Points the app's update lookups at this server; tearDown clears the property.
        System.setProperty("dashcam.updates.host", "http://" + StandInCamera.HOST + ":" + updates.getAddress().getPort());
        // The last argument is the data version the e-dog reports: 7 here, below the server's 8.
        edog = new EDogStandIn(MAC, 3, 7);
        edog.powerOn();
    }

    @After
    public void tearDown() {
        pages.endAll();
        edog.powerOff();
        updates.stop(0);
        System.clearProperty("dashcam.updates.host");
    }

    private static void pause() throws InterruptedException {
        // idleFor moves the looper clock past the debounce; the sleep gives real time to work
        // running off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the buttons' 1 s debounce
        Thread.sleep(1000);
    }

    /** Opens the upgrade page, downloads the server's file (version 8) and connects to the e-dog, whose data version then shows. */
    private ContentActivity openAndConnect(String shownVersion) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Scan, connect and fine location are granted, and location switched on, before the page
        // opens and starts its scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The phone's radio: the e-dog advertises its name and, once connected, shows its services.
        BluetoothDevice remote = adapter.getRemoteDevice(MAC);
        shadowOf(remote).setName(edog.getName());
        shadowOf(remote).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : edog.services()) shadowOf(gatt).addDiscoverableService(service);
        });
        // -40 is the signal strength reported with the scan result.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(remote, null, -40, 0));

        Intent intent = new Intent(app, ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_DEVICE_UPGRADE);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        TextView latest = activity.findViewById(R.id.viewLatestVersionValue);
        // The server's version text must show before the download is started.
        await(() -> "8".contentEquals(latest.getText()));
        assertEquals("8", latest.getText().toString());
        activity.findViewById(R.id.btnDownloadOrDelete).performClick();
        TextView download = activity.findViewById(R.id.btnDownloadOrDelete);
        // The button's label turning to delete is how the test knows the download finished.
        await(() -> app.getString(R.string.text_delete_file).contentEquals(download.getText()));
        pause();

        activity.findViewById(R.id.btnConnectOrUpgrade).performClick();
        // A one-element array lets the polling lambda hand back the list it found.
        RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            list[0] = d != null && d.isShowing() ? d.findViewById(R.id.viewDeviceList) : null;
            return list[0] != null;
        });
        assertNotNull("the scan lists no device", list[0]);
        // Without measure and layout the RecyclerView creates no child views, so getChildAt(0)
        // would be null.
        list[0].measure(0, 0);
        list[0].layout(0, 0, 720, 400);
        list[0].getChildAt(0).performClick();
        TextView version = activity.findViewById(R.id.viewDeviceVersionValue);
        await(() -> shownVersion.contentEquals(version.getText()));
        assertEquals("the e-dog's data version is not read", shownVersion, version.getText().toString());
        pause();
        return activity;
    }

    @Test
    public void upgradeSendsTheNewerDataToTheEDog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentActivity activity = openAndConnect("7");
        TextView version = activity.findViewById(R.id.viewDeviceVersionValue);
        // Pressed again now that the e-dog is connected, the button starts the upgrade.
        activity.findViewById(R.id.btnConnectOrUpgrade).performClick();
        // The shown version reaching 8 marks the end of the transfer.
        await(() -> "8".contentEquals(version.getText()));
        assertEquals(8, edog.dataVersion());
        assertArrayEquals(file, edog.data());
        assertEquals(app.getString(R.string.text_already_latest_version),
                ((TextView) activity.findViewById(R.id.viewUpgradeStatus)).getText().toString());
    }

    /** An e-dog whose data is newer than the server's is told it is up to date, and keeps its data. */
    @Test
    public void aNewerEDogKeepsItsData() throws Exception {
        edog.powerOff();
        edog = new EDogStandIn(MAC, 3, 9);
        edog.powerOn();
        ContentActivity activity = openAndConnect("9");
        activity.findViewById(R.id.btnConnectOrUpgrade).performClick();
        // The button still being enabled right after the press shows that no upgrade began.
        assertTrue("the upgrade of a newer e-dog began", activity.findViewById(R.id.btnConnectOrUpgrade).isEnabled());
        pause();
        assertEquals(9, edog.dataVersion());
        activity.findViewById(R.id.btnDisconnect).performClick(); // the BLE stack outlives the test's app
    }
}
