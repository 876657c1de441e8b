// Stand-in for Qiniu PLDroidPlayer's AVOptions (the player is a vendor jar with native code, served
// by no registry): keeps the integer options the module sets.
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {
    private final Map<String, Integer> ints = new HashMap<>();

    public void setInteger(String key, int value) {
        ints.put(key, value);
    }

    public int getInteger(String key, int def) {
        Integer v = ints.get(key);
        return v == null ? def : v;
    }

    public boolean containsKey(String key) {
        return ints.containsKey(key);
    }
}
