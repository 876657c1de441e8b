/*
 * Adds up usage counts per count type, caching them in an EnumMap and writing each new total to
 * preferences. It also keeps the latest status per type and device, and event tallies held in
 * memory. getCount falls back to the stored value, so record adds onto totals from earlier runs.
 */
package com.bririrex.app.sdk.bz.statistic.service;

import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.prefs.PrefsStore;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Adds up the module's usage counts (kept in its preferences) and the last reported states. */
public class StatisticManager {
    private final Map<StatisticConstant.STATISTIC_COUNT_INFO, Long> counts =
            new EnumMap<StatisticConstant.STATISTIC_COUNT_INFO, Long>(StatisticConstant.STATISTIC_COUNT_INFO.class);
    private final Map<String, StatisticStatusInfo> states = new LinkedHashMap<String, StatisticStatusInfo>();
    private final Map<String, Integer> events = new LinkedHashMap<String, Integer>();

    public synchronized void record(StatisticCountInfo info) {
        if (info == null) return;
        // getCount reads with the same key, so the two must stay in step.
        String key = "stat_" + info.type.name() + "_taglong";
        // For example, a stored total of 5 and a count of 1 give 6, which is cached and written
        // back.
        long total = getCount(info.type) + info.count;
        counts.put(info.type, total);
        try {
            PrefsStore.put(key, total);
        } catch (Exception ignored) {
            // no context yet: kept in memory only
        }
    }

    public void addCount(StatisticCountInfo info) { record(info); }

    public void addCountInfo(StatisticCountInfo info) { record(info); }

    public synchronized long getCount(StatisticConstant.STATISTIC_COUNT_INFO type) {
        Long c = counts.get(type);
        if (c == null) {
            try {
                // A value read here isn't cached. Only record puts totals into the map.
                c = (Long) PrefsStore.get("stat_" + type.name() + "_taglong", 0L);
            } catch (Exception e) {
                c = 0L;
            }
        }
        return c;
    }

    /** Keeps the state; when replace is false an earlier state of the same device stays. */
    public synchronized void addStatusInfo(StatisticStatusInfo info, boolean replace) {
        // The key is the type name plus the device id, so one device keeps one state per type. A
        // null id becomes "null" in the key.
        String key = info.type.name() + "/" + info.deviceUuid;
        if (replace || !states.containsKey(key)) states.put(key, info);
    }

    public synchronized StatisticStatusInfo getStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO type, String deviceUuid) {
        return states.get(type.name() + "/" + deviceUuid);
    }

    public synchronized void onEvent(String event) {
        Integer n = events.get(event);
        // Event tallies are kept only in memory and start at 1.
        events.put(event, n == null ? 1 : n + 1);
    }
}
