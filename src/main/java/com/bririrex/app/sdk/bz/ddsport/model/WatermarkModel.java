package com.bririrex.app.sdk.bz.ddsport.model;

import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.io.Serializable;

/** A downloaded watermark template: its id, name, URL and the folder it was unpacked into. */
public class WatermarkModel implements Serializable {
    public long id;
    public String name;
    public String url;
    public String localUrl;
    public int version;
    public String iconName;

    /** The file of the template (null when it is missing). */
    public String getFilePath(String fileName) {
        if (localUrl == null || fileName == null) return null;
        File f = new File(localUrl, fileName);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    /** Unpacked and present. */
    public boolean isTemplateValid() {
        return !StringUtils.isEmpty(localUrl) && new File(localUrl).isDirectory();
    }
}
