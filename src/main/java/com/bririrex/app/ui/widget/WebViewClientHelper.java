/*
 * Keeps http, https and file links loading in the same WebView, and forwards page start and finish
 * events to a listener given at construction, which may be null.
 */
package com.bririrex.app.ui.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps links inside the WebView and tells the screen when a page starts and finishes. */
public class WebViewClientHelper extends WebViewClient {

    public interface WebViewListener {
        void onPageLoadStarted(WebView view, String url, Bitmap favicon);

        void onPageLoadFinished(WebView view, String url);
    }

    private final WebViewListener listener;

    public WebViewClientHelper(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView the load is handled here through loadUrl; any other
        // scheme returns false and the WebView proceeds on its own.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
            view.loadUrl(url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Super runs first either way; a null listener just drops the event.
        if (listener != null) listener.onPageLoadStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) listener.onPageLoadFinished(view, url);
    }
}
