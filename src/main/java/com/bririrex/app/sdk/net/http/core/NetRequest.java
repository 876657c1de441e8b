package com.bririrex.app.sdk.net.http.core;

import com.github.kevinsawicki.http.HttpRequest;

/** An HTTP request to the module's servers (the library's request, made by URL). */
public class NetRequest extends HttpRequest {
    public NetRequest(CharSequence url, String method) {
        super(url, method);
    }

    public static NetRequest get(CharSequence url) { return new NetRequest(url, METHOD_GET); }

    public static NetRequest post(CharSequence url) { return new NetRequest(url, METHOD_POST); }
}
