/*
 * Copies each page title that a WebView reports onto the title of the activity given at
 * construction.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Shows the page's title in the screen's title bar. */
public class WebChromeHelper extends WebChromeClient {
    private final Activity activity;

    public WebChromeHelper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Null titles and titles beginning with http, such as a bare address, leave the current
        // title as it is.
        if (title != null && !title.startsWith("http")) activity.setTitle(title);
    }
}
