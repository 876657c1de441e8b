package com.bririrex.app.ui.proxy;

import com.bririrex.app.sdk.player.proxy.ProxyDownload;

/**
 * The screens' local video proxy: the player reads http://127.0.0.1:port/url while the proxy
 * fetches url from the camera and caches it (ProxyDownload does the fetching and serving).
 */
public class LocalVideoProxy extends ProxyDownload {
    public LocalVideoProxy(String url, ProxyCallback callback) {
        super(url, callback);
    }
}
