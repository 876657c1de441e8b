package com.bririrex.app.sdk.bz.ddsport.service;

import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkRes;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The watermark templates on the phone: each is a folder whose watermarkJSON.txt names it
 * ({"id":..,"name":..,"version":..}); the list of known templates, loading and removing one.
 */
public class WatermarkManager {
    /** Where the templates live. */
    public static class Store {
        public final String dir;

        public Store(String dir) { this.dir = dir; }
    }

    public final Store store = new Store(PathUtils.WATERMARK_DIR);
    public List<WatermarkRes> watermarkResList = new ArrayList<WatermarkRes>();

    /** The template whose description is at path (a file, or a folder holding watermarkJSON.txt); null when unreadable. */
    public WatermarkModel loadWatermark(String path, boolean isDefault) {
        if (path == null) return null;
        File f = new File(path);
        if (f.isDirectory()) f = new File(f, "watermarkJSON.txt");
        if (!f.isFile()) return null;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            WatermarkModel m = new WatermarkModel();
            m.id = o.optLong("id");
            m.name = o.optString("name");
            m.url = o.optString("url", null);
            m.version = o.optInt("version");
            m.localUrl = f.getParentFile().getAbsolutePath();
            return m;
        } catch (Exception e) {
            VLog.e("WatermarkManager", "load " + path, e);
            return null;
        }
    }

    /** Forgets the template (its folder is deleted by the caller). */
    public synchronized void removeWatermark(String path) {
        for (int i = watermarkResList.size() - 1; i >= 0; i--) {
            if (path != null && path.equals(watermarkResList.get(i).path)) watermarkResList.remove(i);
        }
        if (path != null && !new File(path).exists()) VLog.v("WatermarkManager", "removed " + FileUtils.getFileName(path));
    }
}
