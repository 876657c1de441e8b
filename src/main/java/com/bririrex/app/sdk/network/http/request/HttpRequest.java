/*
 * Setters only record the URL, headers, content type and body, and each returns the request so
 * calls chain. The first getResponseCode or getResponseBody builds the library request through
 * run() and keeps it, so later calls read that same response and setters called afterwards do not
 * change it.
 */
package com.bririrex.app.sdk.network.http.request;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the module's API server. A GET's JSON body goes into the query string; a POST's
 * is sent as its body. The request runs when its response is first asked for.
 */
public class HttpRequest {
    private final String url;
    private final boolean post;
    private String contentType;
    private String body;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Null until the first response call; run() builds it once and then returns this one.
     */
    private com.github.kevinsawicki.http.HttpRequest req;

    private HttpRequest(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public static HttpRequest getRequest(String url) { return new HttpRequest(url, false); }

    public static HttpRequest postRequest(String url) { return new HttpRequest(url, true); }

    public HttpRequest setContentType(String type) { contentType = type; return this; }

    public HttpRequest header(String name, String value) { if (value != null) headers.put(name, value); return this; }

    public HttpRequest setBody(String body) { this.body = body; return this; }

    private com.github.kevinsawicki.http.HttpRequest run() {
        if (req != null) return req;
        String u = url;
        if (!post && body != null) {
            try {
                JSONObject o = new JSONObject(body);
                StringBuilder q = new StringBuilder();
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    q.append(q.length() == 0 ? "" : "&").append(k).append('=')
                            .append(URLEncoder.encode(String.valueOf(o.get(k)), "UTF-8"));
                }
                if (q.length() > 0) u = u + (u.contains("?") ? "&" : "?") + q;
            } catch (Exception ignored) {
            }
        }
        req = post ? com.github.kevinsawicki.http.HttpRequest.post(u) : com.github.kevinsawicki.http.HttpRequest.get(u);
        // 10 s to connect and 15 s to read.
        req.connectTimeout(10000).readTimeout(15000);
        for (Map.Entry<String, String> h : headers.entrySet()) req.header(h.getKey(), h.getValue());
        if (contentType != null) req.contentType(contentType);
        if (post && body != null) req.send(body);
        return req;
    }

    public int getResponseCode() { return run().code(); }

    public String getResponseBody() { return run().body(); }
}
