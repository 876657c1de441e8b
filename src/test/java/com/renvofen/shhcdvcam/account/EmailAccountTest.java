package com.renvofen.shhcdvcam.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.viewmodel.LoginViewModel;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.account.AccountServer;

/** The e-mail account: code, register, sign in (and a wrong password refused) against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {
    private AccountServer server;
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private final List<String> registered = new CopyOnWriteArrayList<>();
    private final List<UserInfo> signedIn = new CopyOnWriteArrayList<>();

    private final LoginViewModel.Event event = new LoginViewModel.Event() {
        @Override public boolean isNetworkEnable() { return true; }
        @Override public void onShowMessage(int strId) { messages.add(strId); }
        @Override public void onShowToast(int strId) { messages.add(strId); }
        @Override public void onShowLoading(boolean show) { }
        @Override public void onSignInCallback(UserInfo userInfo) { signedIn.add(userInfo); }
        @Override public void onRegisterCallback(String account) { registered.add(account); }
        @Override public void onSendEmailVCodeDownCount(int count) { }
        @Override public void onWXLoginSuccess(Object result) { }
    };

    @Before
    public void startServer() throws Exception {
        server = new AccountServer();
        server.start(0);
        System.setProperty("dashcam.account.host", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        System.clearProperty("dashcam.account.host");
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The view model's delays run on the main looper's clock, which only moves when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void registerThenSignIn() throws InterruptedException {
        LoginViewModel vm = new LoginViewModel();
        vm.initEvent(event);
        String email = "driver@example.com";

        vm.getEmailVCode(email, "Driver");
        await(() -> server.lastCode(email) != null);
        vm.register(email, "secret1", "Driver", server.lastCode(email));
        await(() -> !registered.isEmpty());

        vm.signIn(email, "wrong-password");
        await(() -> messages.contains(R.string.tips_profile_username_or_pws_wrong));

        vm.signIn(email, "secret1");
        await(() -> !signedIn.isEmpty());
        UserInfo user = signedIn.get(0);
        assertNotNull(user);
        assertEquals("Driver", user.getName());
        assertEquals(email, user.getEmail());
    }

    @Test
    public void signInIsRefusedWhileOnTheCameraWifi() {
        System.setProperty("dashcam.camera.host", "127.0.0.1");
        casemanager.DeviceHolder.INSTANCE.setCaseInstance(app.camera.core.ChipType.GK);
        try {
            LoginViewModel vm = new LoginViewModel();
            vm.initEvent(event);
            vm.signIn("driver@example.com", "secret1");
            assertEquals(List.of(R.string.tips_failed_profile_network_unavailable), messages);
            assertTrue(signedIn.isEmpty());
        } finally {
            casemanager.DeviceHolder.INSTANCE.setCaseInstance(app.camera.core.ChipType.None);
            System.setProperty("dashcam.camera.host", "127.0.0.1");
        }
    }

    @Test
    public void wrongCodeIsRefused() throws InterruptedException {
        LoginViewModel vm = new LoginViewModel();
        vm.initEvent(event);
        vm.getEmailVCode("a@example.com", "A");
        await(() -> server.lastCode("a@example.com") != null);
        vm.register("a@example.com", "secret1", "A", "000000".equals(server.lastCode("a@example.com")) ? "111111" : "000000");
        await(() -> messages.contains(R.string.tips_vcode_error));
        assertTrue(registered.isEmpty());
    }
}
