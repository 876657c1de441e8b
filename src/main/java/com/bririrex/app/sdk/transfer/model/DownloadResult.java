package com.bririrex.app.sdk.transfer.model;

/** What a transfer fetched: its source, where it went, and its size. */
public class DownloadResult {
    public String url;
    public String path;
    public long size;
    public Object data;

    public DownloadResult(String url, String path, long size) {
        this.url = url;
        this.path = path;
        this.size = size;
    }
}
