package com.renvofen.shhcdvcam.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.CheckBox;

import app.core.AppSettings;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.LoginActivity;
import com.renvofen.shhcdvcam.wxapi.WXEntryActivity;
import com.melvira.hdcardvr.OpenPages;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.app.AppServer;
import standin.wechat.WeChatApp;
import standin.wechat.WeChatServer;

/** WeChat login from the login screen: WeChat app (stand-in) → code → token → user info → app server → signed in. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    private final OpenPages pages = new OpenPages();

    private static final String HOST = "127.0.0.71";
    private final WeChatServer wechat = new WeChatServer();
    private final AppServer appServer = new AppServer();

    @Before
    public void setUp() throws Exception {
        wechat.start(HOST, 0);
        appServer.start(HOST, 0);
        System.setProperty("dashcam.wechat.host", "http://" + HOST + ":" + wechat.port());
        System.setProperty("dashcam.app.host", "http://" + HOST + ":" + appServer.port());
        // The WeChat app is installed: the SDK checks its package and signing certificate.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) cert.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
    }

    @After
    public void tearDown() {
        pages.endAll();
        System.clearProperty("dashcam.wechat.host");
        System.clearProperty("dashcam.app.host");
        wechat.stop();
        appServer.stop();
    }

    /**
     * Polls the application for its next started activity, moving the looper 100 ms per round.
     * Returns null after 10 s of real time.
     */
    private static Intent awaitStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void signsInWithWeChat() throws Exception {
        // Sets the user that the WeChat server will sign in.
        wechat.signIn("Driver Wang");
        ActivityController<LoginActivity> login = pages.open(Robolectric.buildActivity(LoginActivity.class));
        LoginActivity screen = login.get();
        ((CheckBox) screen.findViewById(R.id.checkView)).setChecked(true);
        screen.findViewById(R.id.viewWeiXin).performClick();

        Intent toWeChat = awaitStarted();
        assertNotNull("the WeChat app was not asked", toWeChat);
        // WeChatApp answers the request intent using the WeChat server. True means it produced an
        // answer.
        assertTrue(WeChatApp.answer(RuntimeEnvironment.getApplication(), toWeChat, wechat));
        Intent answer = awaitStarted();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        pages.open(Robolectric.buildActivity(WXEntryActivity.class, answer));
        Intent back = awaitStarted();
        assertNotNull("the auth code was not exchanged", back);
        // Delivers the exchanged result to the login activity that is already open, rather than
        // starting a new one.
        login.newIntent(back);

        long end = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("the login screen stayed open", screen.isFinishing());
        // The locally stored nickname and the user recorded by the app server both come from the
        // name set on the WeChat server.
        assertEquals("Driver Wang", AppSettings.getInstance().getWxUser().nickname);
        assertTrue(appServer.wechatUsers().containsKey("Driver Wang"));
    }
}
