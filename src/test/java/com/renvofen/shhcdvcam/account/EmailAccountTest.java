/*
 * Tests the e-mail account flow against an AccountServer whose loopback URL is set in
 * dashcam.account.host before each test and cleared after. One test drives LoginActivity's tabs
 * end to end. The others call LoginViewModel directly through a recording Event. The server's
 * lastCode shows the code it sent, so a test can type the right code or pick a wrong one.
 * Asynchronous results are awaited by polling until a condition holds or 10 s pass.
 */
package com.renvofen.shhcdvcam.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.camera.core.ChipType;
import app.core.AppSettings;
import casemanager.DeviceHolder;
import com.google.android.material.tabs.TabLayout;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.LoginActivity;
import com.renvofen.shhcdvcam.viewmodel.LoginViewModel;
import com.melvira.hdcardvr.OpenPages;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.account.AccountServer;

/** The e-mail account: code, register, sign in (on the login screen's tabs) against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    private AccountServer server;
    /**
     * The lists record Event callbacks. Copy-on-write lists can be added to from any thread and
     * read by the polling loops.
     */
    private final List<Integer> messages = new CopyOnWriteArrayList<>();
    private final List<String> registered = new CopyOnWriteArrayList<>();
    private final List<UserInfo> signedIn = new CopyOnWriteArrayList<>();

    /**
     * Reports the network as usable, so view-model calls get past that check. Messages and toasts
     * go into one list by string id.
     */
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

    /**
     * Fails with "timed out" if the condition is still false after the last round.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The view model's delays run on the main looper's clock, which only moves when told.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /** On the login screen: the Register tab with its e-mail code, then the Sign in tab it returns to. */
    @Test
    public void registerThenSignIn() throws InterruptedException {
        LoginActivity login = pages.open(Robolectric.buildActivity(LoginActivity.class)).get();
        // The Sign in tab is selected at start, so the name and code fields must be hidden.
        assertFalse("the Sign in tab shows register fields", login.findViewById(R.id.viewEditTextName).isShown() || login.findViewById(R.id.viewEditTextCode).isShown());
        TabLayout tabs = login.findViewById(R.id.viewTabLayout);
        // Tab 1 is Register. Tab 0 is Sign in, which a successful registration returns to.
        tabs.getTabAt(1).select();
        String email = "driver@example.com";
        type(login, R.id.viewEditTextName, "Driver");
        type(login, R.id.viewEditTextEmail, email);
        type(login, R.id.viewEditTextPassword, "secret1");
        ((CheckBox) login.findViewById(R.id.checkView)).setChecked(true);
        login.findViewById(R.id.viewTextSendCode).performClick();
        // Waits until the server has issued a code for this address. The code field must then be
        // shown, and it is filled with that exact code.
        await(() -> server.lastCode(email) != null);
        assertTrue(login.findViewById(R.id.viewEditTextCode).isShown());
        type(login, R.id.viewEditTextCode, server.lastCode(email));
        login.findViewById(R.id.viewButtonAction).performClick();
        await(() -> tabs.getSelectedTabPosition() == 0);

        assertTrue(login.findViewById(R.id.checkView).isShown());
        // A wrong password must leave the screen open and show the wrong-name-or-password tip
        // before the right password is tried.
        type(login, R.id.viewEditTextPassword, "wrong-password");
        login.findViewById(R.id.viewButtonAction).performClick();
        TextView tips = login.findViewById(R.id.viewTextTips);
        await(() -> login.getString(R.string.tips_profile_username_or_pws_wrong).contentEquals(tips.getText()));
        type(login, R.id.viewEditTextPassword, "secret1");
        login.findViewById(R.id.viewButtonAction).performClick();
        // A successful sign-in finishes the activity and stores the name given at registration.
        await(login::isFinishing);
        assertEquals("Driver", AppSettings.getInstance().getUserName(login));
    }

    @Test
    public void signInIsRefusedWhileOnTheCameraWifi() {
        // Points the camera host at loopback and sets the GK case, so the view model sees the
        // phone as on the camera's Wi-Fi.
        System.setProperty("dashcam.camera.host", "127.0.0.1");
        DeviceHolder.INSTANCE.setCaseInstance(ChipType.GK);
        try {
            LoginViewModel vm = new LoginViewModel();
            vm.initEvent(event);
            vm.signIn("driver@example.com", "secret1");
            // Checked right after signIn with no wait, so the refusal is reported before signIn
            // returns, and nothing reaches signedIn.
            assertEquals(List.of(R.string.tips_failed_profile_network_unavailable), messages);
            assertTrue(signedIn.isEmpty());
        } finally {
            // Puts the case instance back to None so later tests are not on the camera's Wi-Fi.
            DeviceHolder.INSTANCE.setCaseInstance(ChipType.None);
            System.setProperty("dashcam.camera.host", "127.0.0.1");
        }
    }

    @Test
    public void wrongCodeIsRefused() throws InterruptedException {
        LoginViewModel vm = new LoginViewModel();
        vm.initEvent(event);
        vm.getEmailVCode("a@example.com", "A");
        await(() -> server.lastCode("a@example.com") != null);
        // Takes whichever of 000000 and 111111 differs from the code sent, so the code given is
        // always wrong.
        vm.register("a@example.com", "secret1", "A", "000000".equals(server.lastCode("a@example.com")) ? "111111" : "000000");
        await(() -> messages.contains(R.string.tips_vcode_error));
        assertTrue(registered.isEmpty());
    }

    /** An address with other text around it is refused; a code sent is told at once, not after the 60 s resend countdown. */
    @Test
    public void codeRequestChecksTheWholeAddressAndTellsTheCodeSent() throws InterruptedException {
        LoginViewModel vm = new LoginViewModel();
        vm.initEvent(event);
        vm.getEmailVCode("to b@example.com", "B");
        // Also checked with no wait: the format check refuses the address before any request is
        // made.
        assertEquals(List.of(R.string.tips_email_format_error), messages);
        vm.getEmailVCode("b@example.com", "B");
        // Waits for the code-sent message that follows the server's reply.
        await(() -> messages.contains(R.string.tips_vcode_sent));
    }
}
