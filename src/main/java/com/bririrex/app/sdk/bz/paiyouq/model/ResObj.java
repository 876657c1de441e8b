package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/** A picture or video picked for a post: its local file, kind (1 picture, 2 video) and caption. */
public class ResObj implements Serializable {
    public int type;
    public String localPath;
    public String remotePath;
    public String des;

    @Override
    public boolean equals(Object o) {
        return o instanceof ResObj && localPath != null && localPath.equals(((ResObj) o).localPath);
    }

    @Override
    public int hashCode() { return localPath == null ? 0 : localPath.hashCode(); }
}
