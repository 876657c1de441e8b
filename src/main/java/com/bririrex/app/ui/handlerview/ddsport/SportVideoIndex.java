package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririrex.app.VApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local videos that carry sport data (speed, track, g-sensor), kept between runs. A crop of
 * such a video carries it too.
 */
public class SportVideoIndex {
    private static final String PREFS = "sport_video_index";
    private static final String KEY = "paths";
    private static final String SEP = "\n";

    private static SharedPreferences prefs() {
        return VApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String normalize(String path) {
        return path == null ? null : path.replace("file://", "");
    }

    private static synchronized List<String> paths() {
        String all = prefs().getString(KEY, "");
        List<String> list = new ArrayList<>();
        if (!all.isEmpty()) list.addAll(Arrays.asList(all.split(SEP)));
        return list;
    }

    /** The video's place in the index, or -1 when it has no sport data. */
    public static synchronized int indexOf(String videoPath) {
        String p = normalize(videoPath);
        return p == null ? -1 : paths().indexOf(p);
    }

    public static synchronized void add(String videoPath) {
        String p = normalize(videoPath);
        if (p == null || indexOf(p) >= 0) return;
        List<String> list = paths();
        list.add(p);
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) sb.append(SEP);
            sb.append(s);
        }
        prefs().edit().putString(KEY, sb.toString()).apply();
    }
}
