/*
 * Opens ContentActivity on its go-download page, clicks the download view and checks the activity
 * it starts.
 */
package com.renvofen.shhcdvcam.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;
import com.melvira.hdcardvr.OpenPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "go download" page sends the user to the other camera app's store page. */
@RunWith(RobolectricTestRunner.class)
public class GoDownloadPageTest {
    private final OpenPages pages = new OpenPages();

    @After
    public void tearDown() {
        pages.endAll();
    }

    @Test
    public void downloadOpensTheStorePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("startType", ContentActivity.TYPE_GO_DOWNLOAD);
        ContentActivity activity = pages.open(Robolectric.buildActivity(ContentActivity.class, intent)).get();
        // Idles so the page's views exist before the click.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.viewGoDownload).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The view intent's URI must carry the other app's package as its pkgname query parameter.
        assertEquals("com.cam.youmera", store.getData().getQueryParameter("pkgname"));
    }
}
