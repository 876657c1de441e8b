package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.config.ApiKeys;
import com.bririrex.app.sdk.utils.StringUtils;

/** URLs of the cloud's copies of files: a picture scaled by the cloud to width x height (0: original). */
public class FileSizeService {
    public String getUrl(String kind, String path, int width, int height) {
        if (StringUtils.isEmpty(path)) return null;
        if (StringUtils.isNetworkUrl(path)) return path;
        String prefix = "img".equals(kind) ? ApiKeys.qiniuDownPreOther : ApiKeys.qiniuDownPreVideo;
        String url = (prefix == null ? "" : prefix) + (path.startsWith("/") ? path.substring(1) : path);
        if (width > 0 && height > 0) url += "?imageView2/1/w/" + width + "/h/" + height;
        return url;
    }
}
