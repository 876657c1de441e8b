package com.bririrex.app.sdk.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.utils.VLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider table whose rows are objects kept as JSON under a key (rkey): the plain form of
 * the module's record tables (albums, images, events, configs, tracks, ...).
 */
public class JsonContract<T> extends BaseDao<T> {
    public static final String KEY = "rkey";
    public static final String DATA = "data";
    public static final String TIME = "rtime";
    /** Rows hold the objects' fields (not their getters), without their transient ones. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    protected final Uri uri;
    protected final Class<T> type;

    public JsonContract(Context context, Uri uri, Class<T> type) {
        super(context);
        this.uri = uri;
        this.type = type;
    }

    /** The SQL that makes such a table. */
    public static String createSql(String table) {
        return "CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY + " VARCHAR, "
                + DATA + " TEXT, " + TIME + " BIGINT)";
    }

    /** The row's key: its "key" from keyOf, by default the object's toString. */
    protected String keyOf(T data) { return String.valueOf(data); }

    @Override
    public void insert(T data) {
        ContentValues v = values(data);
        mContext.getContentResolver().insert(uri, v);
    }

    private ContentValues values(T data) {
        ContentValues v = new ContentValues();
        v.put(KEY, keyOf(data));
        try {
            v.put(DATA, MAPPER.writeValueAsString(data));
        } catch (Exception e) {
            VLog.e("JsonContract", "encode " + type.getSimpleName(), e);
        }
        v.put(TIME, System.currentTimeMillis());
        return v;
    }

    @Override
    public List<T> queryAll() { return query(null, null); }

    public List<T> queryByKey(String key) { return query(KEY + "=?", new String[]{key}); }

    protected List<T> query(String selection, String[] args) {
        List<T> list = new ArrayList<T>();
        Cursor c = mContext.getContentResolver().query(uri, null, selection, args, "_id ASC");
        if (c == null) return list;
        try {
            int col = c.getColumnIndex(DATA);
            while (c.moveToNext()) {
                try {
                    list.add(MAPPER.readValue(c.getString(col), type));
                } catch (Exception e) {
                    VLog.e("JsonContract", "decode " + type.getSimpleName(), e);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Replaces the row with the object's key, or adds it; the number of rows changed. */
    @Override
    public int update(T data) {
        int n = mContext.getContentResolver().update(uri, values(data), KEY + "=?", new String[]{keyOf(data)});
        if (n == 0) {
            insert(data);
            n = 1;
        }
        return n;
    }

    public int deleteByKey(String key) {
        return mContext.getContentResolver().delete(uri, KEY + "=?", new String[]{key});
    }

    public int deleteAll() {
        return mContext.getContentResolver().delete(uri, null, null);
    }
}
