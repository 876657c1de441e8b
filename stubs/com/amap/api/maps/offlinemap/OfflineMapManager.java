/*
 * Stand-in for AMap's OfflineMapManager (see README, "Stand-ins"). The registry's class (3dmap 6.9.2)
 * downloads each city's package from AMap's server, an outside service it offers no setting to point
 * elsewhere; this one takes its place at the boundary program B's offline-map screen calls. It lists the
 * provinces and cities of the library's own data file (offlinemapv4.png: the app's assets, else the 3dmap
 * jar on the class path), downloads a city's package from the address that file names, with its host
 * replaced by -Ddashcam.offlinemap.host when set, into <external files>/offlinemap, unpacks it there and
 * reports progress and the result to the listener on the main thread. A city whose package is in that
 * folder counts as downloaded.
 */
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.maps.AMapException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the province and city list synchronously in the constructor from the bundled data file,
 * and marks a city downloaded when <adcode>.zip sits in the offlinemap folder. downloadByCityName
 * fetches that package on its own thread into a .part file, unpacks it into a folder named by the
 * adcode, and then renames it to that marker zip. Each status change is posted to the listener on
 * the main thread until destroy clears it.
 */
public final class OfflineMapManager {
    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String cityName);

        void onCheckUpdate(boolean hasNew, String cityName);

        void onRemove(boolean success, String cityName, String describe);
    }

    public interface OfflineLoadedListener {
        void onVerifyComplete();
    }

    public static final String HOST_PROPERTY = "dashcam.offlinemap.host";

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile OfflineMapDownloadListener listener;
    private final File dir;
    private final ArrayList<OfflineMapProvince> provinces = new ArrayList<>();

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
        this.dir = new File(context.getExternalFilesDir(null), "offlinemap");
        try {
            JSONArray list = new JSONObject(readList(context)).getJSONObject("result")
                    .getJSONObject("offlinemap_with_province_vfour").getJSONObject("offlinemapinfo_with_province")
                    .getJSONArray("provinces");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                OfflineMapProvince province = new OfflineMapProvince();
                province.setProvinceName(p.optString("name"));
                province.setProvinceCode(p.optString("adcode"));
                ArrayList<OfflineMapCity> cities = new ArrayList<>();
                JSONArray cs = p.optJSONArray("cities");
                for (int j = 0; cs != null && j < cs.length(); j++) {
                    JSONObject c = cs.getJSONObject(j);
                    OfflineMapCity city = new OfflineMapCity();
                    city.setCity(c.optString("name"));
                    city.setCode(c.optString("citycode"));
                    city.setAdcode(c.optString("adcode"));
                    city.setUrl(c.optString("url"));
                    city.setSize(c.optLong("size"));
                    city.setVersion(c.optString("version"));
                    // Only the file's presence counts: the listed version is not compared, and
                    // onCheckUpdate is never called from this class.
                    if (packageOf(city).isFile()) {
                        city.setState(OfflineMapStatus.SUCCESS);
                        city.setCompleteCode(100);
                    }
                    cities.add(city);
                }
                province.setCityList(cities);
                provinces.add(province);
            }
        } catch (Exception e) {
            Log.w("OfflineMapManager", "no offline map list", e);
        }
    }

    private static String readList(Context context) throws IOException {
        InputStream in;
        try {
            in = context.getAssets().open("offlinemapv4.png");
        } catch (IOException e) {
            in = OfflineMapManager.class.getClassLoader().getResourceAsStream("assets/offlinemapv4.png");
            if (in == null) throw e;
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(is, out, -1, null, null);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public void setOnOfflineLoadedListener(final OfflineLoadedListener loaded) {
        // The call is posted even when the list failed to load, and then the province list is
        // simply empty.
        main.post(loaded::onVerifyComplete); // the folder was checked while the list was read
    }

    public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
        return provinces;
    }

    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        ArrayList<OfflineMapCity> done = new ArrayList<>();
        for (OfflineMapProvince p : provinces) {
            for (OfflineMapCity c : p.getCityList()) if (c.getState() == OfflineMapStatus.SUCCESS) done.add(c);
        }
        return done;
    }

    private OfflineMapCity find(String name) {
        for (OfflineMapProvince p : provinces) {
            for (OfflineMapCity c : p.getCityList()) if (c.getCity().equals(name)) return c;
        }
        return null;
    }

    private File packageOf(OfflineMapCity city) {
        return new File(dir, city.getAdcode() + ".zip");
    }

    public void downloadByCityName(final String name) throws AMapException {
        final OfflineMapCity city = find(name);
        if (city == null) throw new AMapException(AMapException.ERROR_INVALID_PARAMETER);
        report(city, OfflineMapStatus.WAITING, 0);
        new Thread(() -> download(city), "offline-map-" + city.getAdcode()).start();
    }

    private void download(OfflineMapCity city) {
        File file = packageOf(city);
        try {
            URL url = new URL(city.getUrl());
            String host = System.getProperty(HOST_PROPERTY);
            // URL.getFile keeps the path and query but not the port, so a port has to be part of
            // the property's value along with the host; the scheme stays as listed.
            if (host != null && !host.isEmpty()) url = new URL(url.getProtocol() + "://" + host + url.getFile());
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            if (http.getResponseCode() != 200) throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
            dir.mkdirs();
            File part = new File(dir, file.getName() + ".part");
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                copy(in, out, http.getContentLengthLong(), this, city);
            }
            report(city, OfflineMapStatus.UNZIP, 0);
            unzip(part, new File(dir, city.getAdcode()));
            if (!part.renameTo(file)) throw new IOException("cannot keep " + file);
            report(city, OfflineMapStatus.SUCCESS, 100);
        } catch (IOException e) {
            Log.w("OfflineMapManager", "download of " + city.getCity() + " failed", e);
            report(city, OfflineMapStatus.EXCEPTION_NETWORK_LOADING, 0);
        }
    }

    private static void unzip(File zip, File to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File f = new File(to, e.getName());
                if (!f.getCanonicalPath().startsWith(to.getCanonicalPath())) continue;
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    copy(in, out, -1, null, null);
                }
            }
        }
    }

    /** Copies in to out; for a city's download, reports each new percent of total. */
    private static void copy(InputStream in, OutputStream out, long total, OfflineMapManager progress, OfflineMapCity city) throws IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        int last = -1;
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            done += n;
            int percent = total > 0 ? (int) (done * 100 / total) : 0;
            if (progress != null && percent != last) progress.report(city, OfflineMapStatus.LOADING, last = percent);
        }
    }

    private void report(final OfflineMapCity city, final int status, final int percent) {
        city.setState(status);
        city.setCompleteCode(percent);
        final OfflineMapDownloadListener to = listener;
        if (to != null) main.post(() -> to.onDownload(status, percent, city.getCity()));
    }

    public void remove(final String name) {
        OfflineMapCity city = find(name);
        final boolean removed = city != null && packageOf(city).delete();
        if (removed) {
            deleteTree(new File(dir, city.getAdcode()));
            city.setState(0); // as listed
            city.setCompleteCode(0);
        }
        final OfflineMapDownloadListener to = listener;
        if (to != null) main.post(() -> to.onRemove(removed, name, removed ? "" : "not downloaded"));
    }

    /** Lets the screen's listener go: nothing more is reported, and a download under way still completes on disk. */
    public void destroy() {
        listener = null;
        main.removeCallbacksAndMessages(null);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
