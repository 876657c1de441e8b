package com.melvira.hdcardvr.domain.device.file;

/**
 * A file to download: the name it is saved under and the URL it comes from.
 */
public class BaseFile {
    private final String name;
    private final String url;

    public BaseFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
