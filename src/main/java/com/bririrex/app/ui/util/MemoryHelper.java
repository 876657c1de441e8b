package com.bririrex.app.ui.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A process-wide object cache, cleared when memory runs low. */
public class MemoryHelper {
    public static MemoryHelper instance;
    public static MemoryHelper INSTANCE;
    public static MemoryHelper cache;

    private final Map<String, Object> objects = new HashMap<>();

    public static synchronized void init() {
        if (instance == null) {
            instance = new MemoryHelper();
            INSTANCE = instance;
            cache = instance;
        }
    }

    public synchronized void putObject(String key, Object value) {
        if (value instanceof List) value = new ArrayList<Object>((List<?>) value);
        objects.put(key, value);
    }

    /** The list stored under key, with only its elements of the given class, or null. */
    public synchronized <T> ArrayList<T> getObjectList(String key, Class<T> cls) {
        Object value = objects.get(key);
        if (!(value instanceof List)) return null;
        ArrayList<T> out = new ArrayList<>();
        for (Object o : (List<?>) value) {
            if (cls.isInstance(o)) out.add(cls.cast(o));
        }
        return out;
    }

    public synchronized void clearCache() {
        objects.clear();
    }
}
