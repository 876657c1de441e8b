/*
 * Opens MainActivity on a first start and waits for the consent dialog. It then clicks confirm or
 * cancel and checks both the stored AppSettings flag and whether the page finishes.
 * awaitConsentDialog polls for up to five seconds, idling the main looper each pass. It returns
 * the latest dialog once that dialog is showing, or null.
 */
package com.renvofen.shhcdvcam.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import app.core.AppSettings;
import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.MainActivity;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home shell asks for the privacy consent on the first start; the answer is kept or closes the app. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    /**
     * Returns null rather than failing, so the caller asserts with its own message.
     */
    private static Dialog awaitConsentDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog counts only once it is actually showing.
            if (dialog != null && dialog.isShowing()) return dialog;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void acceptingKeepsTheConsent() throws InterruptedException {
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        Dialog dialog = awaitConsentDialog();
        assertNotNull("no consent dialog on the first start", dialog);
        dialog.findViewById(R.id.viewActionConfirm).performClick();
        // Idles the looper so work posted by the click runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getInstance().isAgreed());
        assertFalse(main.isFinishing());
    }

    @Test
    public void decliningClosesTheApp() throws InterruptedException {
        MainActivity main = pages.open(Robolectric.buildActivity(MainActivity.class)).get();
        Dialog dialog = awaitConsentDialog();
        assertNotNull("no consent dialog on the first start", dialog);
        View cancel = dialog.findViewById(R.id.viewActionCancel);
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.getInstance().isAgreed());
        // Cancelling leaves consent unset and finishes the page.
        assertTrue(main.isFinishing());
    }
}
