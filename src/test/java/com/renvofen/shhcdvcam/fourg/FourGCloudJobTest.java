/*
 * Drives the 4G account through FourGService against a local FourGCloudServer on a loopback
 * address: verification code, register, login, bind, unbind and the session page. setUp starts the
 * server and points CloudHost.PROPERTY at it, keeping the earlier value. It also marks the active
 * network as having validated Internet and clears the service session. tearDown undoes each of
 * these steps. Each callback-based service call goes through run, which waits on Suspend.run until
 * the call finishes.
 */
package com.renvofen.shhcdvcam.fourg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.renvofen.shhcdvcam.camera.Suspend;

import app.fourg.CloudHost;
import app.fourg.DeviceException;
import app.fourg.FourGBoundDevice;
import app.fourg.FourGService;
import standin.fourg.FourGCloudServer;

/** The 4G cloud account through FourGService against the cloud stand-in: code, register, log in, bind and unbind, the remote view's page. */
@RunWith(RobolectricTestRunner.class)
public class FourGCloudJobTest {
    private static final String PHONE = "13800138000";
    private static final String IMEI = "860000000000001";

    private final FourGCloudServer cloud = new FourGCloudServer();
    private FourGService service;
    private String previousHost;

    /**
     * This is a generic helper so a call's result comes back typed where it is used; T is inferred
     * from the assignment, as in bound's device list.
     */
    private static <T> T run(Suspend.Call call) throws InterruptedException {
        return Suspend.run(call);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, which port() then reads back for the host
        // property.
        cloud.start("127.0.0.51", 0);
        // The earlier value is kept so tearDown can restore it, or clear the property if there was
        // none.
        previousHost = System.getProperty(CloudHost.PROPERTY);
        System.setProperty(CloudHost.PROPERTY, "http://127.0.0.51:" + cloud.port());
        // The phone has a validated Internet connection.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The service comes from getInstance, so any session an earlier call left behind is
        // cleared before use.
        service = FourGService.Companion.getInstance(RuntimeEnvironment.getApplication());
        service.clearSession();
    }

    @After
    public void tearDown() {
        service.clearSession();
        if (previousHost == null) System.clearProperty(CloudHost.PROPERTY);
        else System.setProperty(CloudHost.PROPERTY, previousHost);
        cloud.stop();
    }

    /**
     * Returns the IMEIs of the devices bound to the logged-in account, fetched fresh through
     * refreshDevices.
     */
    private List<String> bound() throws InterruptedException {
        List<FourGBoundDevice> devices = run(service::refreshDevices);
        List<String> imeis = new ArrayList<>();
        for (FourGBoundDevice d : devices) imeis.add(d.getImei());
        return imeis;
    }

    @Test
    public void registerLogInUnbindAndBind() throws Exception {
        run(c -> service.sendVerificationCode(PHONE, c));
        // The server records the last code it sent for each phone, so the test reads the code back
        // from it.
        String code = cloud.lastCode(PHONE);
        run(c -> service.register(PHONE, "secret1", IMEI, code, "secret1", c));
        run(c -> service.loginAccount(PHONE, "secret1", c));
        assertEquals(List.of(IMEI), bound());

        run(c -> service.unbind(IMEI, c));
        assertEquals(List.of(), bound());
        run(c -> service.bind(IMEI, c));
        assertEquals(List.of(IMEI), bound());

        // The remote view's page comes from the cloud: the account's device, online once logged in.
        run(c -> service.loginDevice(IMEI, "123456", c));
        // buildSessionUrl points at the cloud server, so the page is fetched over plain HTTP and
        // decoded as UTF-8.
        String page = new String(new URL(service.buildSessionUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains(PHONE) && page.contains(IMEI + "  在线"));
    }

    /** A wrong code is refused with the cloud's reason, and a wrong password logs nobody in. */
    @Test
    public void wrongCodeAndWrongPasswordAreRefused() throws Exception {
        run(c -> service.sendVerificationCode(PHONE, c));
        try {
            // Picks a code that cannot match the one sent: if the real code is 000000, 111111 is
            // used, otherwise 000000.
            run(c -> service.register(PHONE, "secret1", IMEI, "000000".equals(cloud.lastCode(PHONE)) ? "111111" : "000000", "secret1", c));
            fail("registered with a wrong code");
        } catch (Exception e) {
            assertEquals("VerificationError", ((DeviceException) e).getReason());
        }
        String code = cloud.lastCode(PHONE);
        run(c -> service.register(PHONE, "secret1", IMEI, code, "secret1", c));
        try {
            run(c -> service.loginAccount(PHONE, "wrong", c));
            fail("logged in with a wrong password");
        } catch (Exception e) {
            assertTrue(e instanceof DeviceException);
            // A refused login must leave no account on the service.
            assertTrue(service.getAccount() == null);
        }
    }
}
