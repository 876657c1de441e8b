package com.bririrex.app.sdk.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getObjectMapper() { return MAPPER; }

    /** A JSON array as a list of elementClass; empty on bad input. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> toObjectList(ObjectMapper mapper, String json, Class<? extends Collection> collectionClass, Class<T> elementClass) {
        if (StringUtils.isEmpty(json)) return new ArrayList<T>();
        try {
            JavaType type = mapper.getTypeFactory().constructCollectionType((Class<? extends Collection>) collectionClass, elementClass);
            return (List<T>) mapper.readValue(json, type);
        } catch (Exception e) {
            VLog.e("JsonUtils", "toObjectList", e);
            return new ArrayList<T>();
        }
    }

    /** The value at the index of value in values, or the first value's when not found. */
    public static String turnInt2String(int value, int[] values, String[] names) {
        for (int i = 0; i < values.length && i < names.length; i++) if (values[i] == value) return names[i];
        return names.length > 0 ? names[0] : null;
    }

    /** The number for json[key] by its place in names, or the first number when not found. */
    public static int turnString2Int(JSONObject json, String key, String[] names, int[] values) {
        String v = json == null ? null : json.optString(key, null);
        for (int i = 0; v != null && i < names.length && i < values.length; i++) if (names[i].equalsIgnoreCase(v)) return values[i];
        return values.length > 0 ? values[0] : 0;
    }

    /** A camera's general reply carries its fields under "data" (or at the top when there is none). */
    public static JSONObject unpackGeneralRes2Comm(JSONObject json) {
        if (json == null) return new JSONObject();
        JSONObject data = json.optJSONObject("data");
        if (data != null) return data;
        String s = json.optString("data", null);
        if (s != null) {
            try {
                return new JSONObject(s);
            } catch (Exception ignored) {
            }
        }
        return json;
    }
}
