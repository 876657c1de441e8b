package com.bririrex.app.sdk.provider;

import android.content.Context;

import java.util.List;

/** A table of the module's provider, read and written through the content resolver. */
public abstract class BaseDao<T> {
    protected final Context mContext;

    public BaseDao(Context context) {
        mContext = context;
    }

    public abstract void insert(T data);

    public abstract List<T> queryAll();

    public abstract int update(T data);
}
