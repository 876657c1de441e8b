/*
 * Starts program B's launcher activity and checks two cases: it shows the privacy consent dialog
 * over the preview, and it skips the dialog once agreement is stored. It also checks how the tab
 * bar's TabBarRadioItem lays itself out and draws its label. Each test opens its activities
 * through OpenPages, and tearDown ends them in reverse order. This keeps an activity from one test
 * from still acting while the next test runs.
 */
package com.melvira.hdcardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Program B starts from its manifest and its launcher asks for the privacy consent first. */
@RunWith(RobolectricTestRunner.class)
public class ProgramBStartTest {
    /**
     * Holds every activity a test opens so that tearDown can end it.
     */
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    @Test
    public void startShowsTheConsentDialogOverThePreview() {
        // The application object is the one the manifest names, so its onCreate has already run
        // before the test body.
        MstarCameraApplication app = (MstarCameraApplication) RuntimeEnvironment.getApplication();
        assertNotNull("the Dagger component is built in onCreate", app.getComponent());

        // OpenPages.open runs setup(), which takes the activity through create, start and resume,
        // and keeps it so it can be ended later.
        MstarCameraActivity activity = pages.open(Robolectric.buildActivity(MstarCameraActivity.class)).get();

        // The preview fragment must already be attached to its container when the dialog appears
        // over it.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.preview_fragment_container));
        // The latest dialog created in this test; with no dialog it is null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the consent dialog", dialog);
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.title_text);
        assertEquals(app.getString(R.string.user_protocol_and_privacy_policy), title.getText().toString());
    }

    @Test
    public void consentGivenBeforeShowsNoDialog() {
        Context app = RuntimeEnvironment.getApplication();
        // Stores the answer "agree" under "user_key" before the activity starts, and commit writes
        // it at once so the launcher reads it on create.
        app.getSharedPreferences("user_privacy_policy", Context.MODE_PRIVATE).edit()
                .putString("user_key", "agree").commit();

        pages.open(Robolectric.buildActivity(MstarCameraActivity.class));

        // No dialog was created at all, not merely one that was hidden.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A tab's label changed once the tab bar is laid out: the tab asks to be laid out again for it. */
    @Test
    public void aTabLabelChangedAfterLayoutIsLaidOutAgain() {
        TabBarRadioItem tab = new TabBarRadioItem(RuntimeEnvironment.getApplication());
        tab.setText(R.string.tabbar_camera);
        // A fixed size of 160 by 56 px, followed by a layout, so the tab counts as laid out before
        // its label changes.
        tab.measure(exactly(160), exactly(56));
        tab.layout(0, 0, 160, 56);
        tab.setText(R.string.tabbar_album);
        // Changing the label after layout must request a new layout, or the old size would remain.
        assertTrue(tab.isLayoutRequested());
    }

    /** A tab that wraps its label, measured the first time: it is as wide and as tall as the label. */
    @Test
    public void aTabThatWrapsItsLabelTakesTheLabelsSizeOnItsFirstMeasure() {
        TabBarRadioItem tab = new TabBarRadioItem(RuntimeEnvironment.getApplication());
        tab.setText(R.string.tabbar_album);
        // AT_MOST 400 lets the tab choose any size up to 400 px on each side, which is how
        // wrap_content is measured.
        int wrap = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        tab.measure(wrap, wrap);
        int width = tab.getMeasuredWidth(), height = tab.getMeasuredHeight();
        tab.measure(wrap, wrap); // the label laid out by now either way
        assertTrue(width > 0);
        // Joins both sizes into one "WxH" string, so a failure shows the first and second measures
        // side by side.
        assertEquals(tab.getMeasuredWidth() + "x" + tab.getMeasuredHeight(), width + "x" + height);
    }

    /** A tab whose label colour is white from its layout: the label is drawn white. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWhiteTabLabelIsDrawnWhite() {
        // Builds attributes as a layout file would supply them: an opaque white label colour and
        // the camera tab's label.
        AttributeSet white = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tabBarRadioItemTextColor, "#ffffffff").addAttribute(R.attr.tabBarRadioItemText, "@string/tabbar_camera").build();
        TabBarRadioItem tab = new TabBarRadioItem(RuntimeEnvironment.getApplication(), white);
        tab.measure(exactly(160), exactly(56));
        tab.layout(0, 0, 160, 56);
        Bitmap drawn = Bitmap.createBitmap(160, 56, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes the drawing produce real pixels, which the scan below
        // inspects.
        tab.draw(new Canvas(drawn));
        // Starting at 0, which has alpha 0, any pixel with some coverage replaces it.
        int inked = 0; // the most opaque pixel of the label
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 56; y++) {
                if (Color.alpha(drawn.getPixel(x, y)) > Color.alpha(inked)) inked = drawn.getPixel(x, y);
            }
        }
        // An alpha above 128 means a solidly drawn glyph pixel was found, not just a faint
        // anti-aliased edge.
        assertTrue(Color.alpha(inked) > 128);
        // Setting full alpha compares only the colour channels, so a partly covered white pixel
        // still reads as ffffffff.
        assertEquals(Integer.toHexString(Color.WHITE), Integer.toHexString(inked | 0xff000000));
    }

    /**
     * Builds a MeasureSpec that fixes the size at px.
     */
    private static int exactly(int px) {
        return View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY);
    }
}
