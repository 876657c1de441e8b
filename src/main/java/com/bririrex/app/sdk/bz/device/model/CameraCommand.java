package com.bririrex.app.sdk.bz.device.model;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings to write to a camera: text values (params, also named stringParams and strParams) and
 * numbers (intParams), sent together as one JSON object.
 */
public class CameraCommand {
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, String> stringParams = params;
    public final Map<String, String> strParams = params;
    public final Map<String, Integer> intParams = new LinkedHashMap<String, Integer>();

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) o.put(e.getKey(), e.getValue());
            for (Map.Entry<String, Integer> e : intParams.entrySet()) o.put(e.getKey(), e.getValue());
        } catch (Exception ignored) {
        }
        return o;
    }

    @Override
    public String toString() { return toJson().toString(); }
}
