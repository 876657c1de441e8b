package com.bririrex.app.sdk.bz.selection.cache;

import com.bririrex.app.sdk.bz.location.model.CityInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The pictures picked for a post, kept while the picker screens come and go, with their places. */
public class ResCache {
    private static final ResCache INSTANCE = new ResCache();
    public final List<ResObj> allResList = new ArrayList<ResObj>();
    public final List<ResObj> selectedResList = new ArrayList<ResObj>();
    public boolean keepAllRes;
    private final Map<String, ResLocation> locations = new HashMap<String, ResLocation>();

    /** A picture's place. */
    public static class ResLocation {
        public CityInfo cityInfo;
        public long time;
        /** The place was set by the user and is not looked up again. */
        public boolean isLocked;
    }

    public static ResCache getInstance() { return INSTANCE; }

    public List<ResObj> getSelectedList() { return new ArrayList<ResObj>(selectedResList); }

    /** The place of the picture (an empty one when none was found yet). */
    public synchronized ResLocation getLocation(ResObj res) {
        String k = res == null ? "" : String.valueOf(res.localPath);
        ResLocation l = locations.get(k);
        if (l == null) locations.put(k, l = new ResLocation());
        return l;
    }

    public synchronized void putLocation(String path, CityInfo city) {
        ResLocation l = new ResLocation();
        l.cityInfo = city;
        locations.put(String.valueOf(path), l);
    }
}
