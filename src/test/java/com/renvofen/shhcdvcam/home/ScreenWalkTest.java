/*
 * Walks the app by touch from StartUpActivity on a 360x740 dp screen with native graphics,
 * checking each screen it reaches with assertWhole. follow turns the intent a page just started
 * into a real activity held by OpenPages, so the walk can carry on from there. assertWhole gathers
 * ScreenCheck.faults for a root view, drops the listed exceptions and adds any text cut off in
 * height. It fails with a dump of the view tree if anything remains.
 */
package com.renvofen.shhcdvcam.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.melvira.hdcardvr.OpenPages;
import com.melvira.hdcardvr.ScreenCheck;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.StartUpActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Program A without a camera on a 360x740 dp phone, by touch from its start: the consent dialog, the three tabs, the
 * album's edit mode, and the pages the Me tab opens (sign-in and its tabs, password reset, 4G sign-in, feedback,
 * agreement). Each screen reached shows every control and text whole, on the screen and reached by a touch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest {
    /** Not a fault: Send code takes the code field's height, and the sign-in tab hides the code field. */
    private static final String SIGN_IN_NO_CODE = "MaterialTextView viewTextSendCode is 164x0 px";

    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    @Test
    public void everyScreenWithinThreeTouchesIsWhole() throws InterruptedException {
        // Media and storage permissions are granted before the start, so any check of them
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // StartUpActivity starts the main page, and follow builds that page so the walk continues
        // there.
        Activity main = follow(pages.open(Robolectric.buildActivity(StartUpActivity.class)).get());
        Dialog consent = null;
        for (long end = System.currentTimeMillis() + 5000; consent == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) consent = ShadowDialog.getLatestDialog();
        }
        assertNotNull("no consent dialog on the first start", consent);
        assertWhole("consent", consent.getWindow().getDecorView());
        ScreenCheck.tap(consent.findViewById(R.id.viewActionConfirm));
        View root = main.getWindow().getDecorView();
        assertWhole("device tab", root);

        ScreenCheck.tap(main.findViewById(R.id.localAlbumFragment));
        assertWhole("album tab", root);
        ScreenCheck.tap(main.findViewById(R.id.viewEdit));
        assertWhole("album edit mode", root);
        // Back leaves edit mode before the next tab is tapped.
        ScreenCheck.tap(main.findViewById(R.id.viewBack));

        ScreenCheck.tap(main.findViewById(R.id.aboutFragment));
        assertWhole("Me tab", root);
        ScreenCheck.tap(main.findViewById(R.id.viewLoginButton));
        Activity login = follow(main);
        // The sign-in screen is the only one here where the zero-height send-code view is excused.
        assertWhole("sign-in", login.getWindow().getDecorView(), Arrays.asList(SIGN_IN_NO_CODE));
        TabLayout tabs = login.findViewById(R.id.viewTabLayout);
        ScreenCheck.tap(tabs.getTabAt(1).view);
        assertWhole("register", login.getWindow().getDecorView());
        // Returns to tab 0 before the forgot link is tapped.
        ScreenCheck.tap(tabs.getTabAt(0).view);
        ScreenCheck.tap(login.findViewById(R.id.viewTextForgot));
        assertWhole("password reset", follow(login).getWindow().getDecorView());
        // Each row opens its own page, which is checked under the row's ScreenCheck name.
        for (int row : new int[] {R.id.viewFourGAccountRow, R.id.viewFeedBack, R.id.viewUserAgreement}) {
            ScreenCheck.tap(main.findViewById(row));
            assertWhole(ScreenCheck.name(main.findViewById(row)), follow(main).getWindow().getDecorView());
        }
    }

    /** Opens the page that [from] started, as the system does, and keeps it to end. */
    private Activity follow(Activity from) throws InterruptedException {
        // Waits up to five seconds, idling between checks, for the next started intent that has a
        // component; intents without one are skipped.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    // The class is loaded by name and must be an Activity; asSubclass throws a
                    // ClassCastException otherwise.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity page = pages.open(Robolectric.buildActivity(type, next)).get();
                    // Idles once more so work the new page posts while starting is done before it
                    // is checked.
                    shadowOf(Looper.getMainLooper()).idle();
                    return page;
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " opened no page");
    }

    private static void assertWhole(String screen, View root) {
        assertWhole(screen, root, new ArrayList<>());
    }

    private static void assertWhole(String screen, View root, List<String> notFaults) {
        // Copied into a new list so removeAll works whatever kind of list ScreenCheck returns.
        List<String> faults = new ArrayList<>(ScreenCheck.faults(root));
        // removeAll drops every equal string, so an excused fault must match its text exactly.
        faults.removeAll(notFaults);
        cutText(root, faults);
        // Comparing with an empty list makes a failure print every remaining fault, with the view
        // dump in the message.
        assertEquals(screen + ":\n" + ScreenCheck.dump(root), new ArrayList<String>(), faults);
    }

    /** A text whose lines need more height than its view has: the user sees it cut off. */
    private static void cutText(View v, List<String> out) {
        // Hidden views and their subtrees are skipped; isShown is false when the view or any
        // ancestor is not visible.
        if (!v.isShown()) return;
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) {
            TextView t = (TextView) v;
            Layout layout = t.getLayout();
            // Views with no height yet are skipped. Otherwise the layout's height is compared with
            // the room inside the compound padding: a 60 px layout in a 48 px view with 4 px top
            // and bottom padding is cut off, since 60 is more than 40.
            if (layout != null && t.getHeight() > 0 && layout.getHeight() > t.getHeight() - t.getCompoundPaddingTop() - t.getCompoundPaddingBottom()) {
                out.add(t.getClass().getSimpleName() + ' ' + ScreenCheck.name(t) + " \"" + t.getText() + "\" is cut off");
            }
        }
        // Recurses into every child so nested texts are checked too.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cutText(((ViewGroup) v).getChildAt(i), out);
    }
}
