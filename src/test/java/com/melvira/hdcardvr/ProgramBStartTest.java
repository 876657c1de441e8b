package com.melvira.hdcardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.melvira.hdcardvr.viewpresenter.MstarCameraActivity;
import com.melvira.support.view.tabbar.TabBarRadioItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Program B starts from its manifest and its launcher asks for the privacy consent first. */
@RunWith(RobolectricTestRunner.class)
public class ProgramBStartTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    @Test
    public void startShowsTheConsentDialogOverThePreview() {
        MstarCameraApplication app = (MstarCameraApplication) RuntimeEnvironment.getApplication();
        assertNotNull("the Dagger component is built in onCreate", app.getComponent());

        MstarCameraActivity activity = pages.open(Robolectric.buildActivity(MstarCameraActivity.class)).get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.preview_fragment_container));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the consent dialog", dialog);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.title_text);
        assertEquals(app.getString(R.string.user_protocol_and_privacy_policy), title.getText().toString());
    }

    @Test
    public void consentGivenBeforeShowsNoDialog() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user_privacy_policy", Context.MODE_PRIVATE).edit()
                .putString("user_key", "agree").commit();

        pages.open(Robolectric.buildActivity(MstarCameraActivity.class));

        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A tab's label changed once the tab bar is laid out: the tab asks to be laid out again for it. */
    @Test
    public void aTabLabelChangedAfterLayoutIsLaidOutAgain() {
        TabBarRadioItem tab = new TabBarRadioItem(RuntimeEnvironment.getApplication());
        tab.setText(R.string.tabbar_camera);
        tab.measure(exactly(160), exactly(56));
        tab.layout(0, 0, 160, 56);
        tab.setText(R.string.tabbar_album);
        assertTrue(tab.isLayoutRequested());
    }

    private static int exactly(int px) {
        return View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY);
    }
}
