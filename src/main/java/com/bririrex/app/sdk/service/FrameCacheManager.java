package com.bririrex.app.sdk.service;

import java.util.HashMap;
import java.util.Map;

/** Which videos have frames cached, and of which kind (2: the cover strip). */
public class FrameCacheManager {
    private final Map<String, Integer> records = new HashMap<String, Integer>();

    public synchronized void addRecord(String videoPath, int kind) { records.put(videoPath, kind); }

    public synchronized void updateRecord(String videoPath, int kind) { records.put(videoPath, kind); }

    public synchronized boolean hasRecord(String videoPath) { return records.containsKey(videoPath); }
}
