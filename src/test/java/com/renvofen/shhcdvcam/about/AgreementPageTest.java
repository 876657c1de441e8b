package com.renvofen.shhcdvcam.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renvofen.shhcdvcam.R;
import com.renvofen.shhcdvcam.ui.activity.ContentActivity;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About → the user agreement and privacy pages open the bundled page of the phone's language. */
@RunWith(RobolectricTestRunner.class)
public class AgreementPageTest {

    private String open(int titleRes) throws Exception {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("startType", ContentActivity.TYPE_TITLED_PAGE).putExtra("title", title);
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf((WebView) activity.findViewById(R.id.viewWeb)).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length());
        try (InputStream in = activity.getAssets().open(asset)) {
            assertTrue(in.read() > 0);
        }
        return asset;
    }

    @Test
    public void agreementAndPrivacyPagesOpen() throws Exception {
        assertEquals("user_agreement_en.html", open(R.string.text_user_agreement));
        assertEquals("privacy_en.html", open(R.string.text_privacy_agreement));
    }
}
