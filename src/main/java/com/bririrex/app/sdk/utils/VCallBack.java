package com.bririrex.app.sdk.utils;

/** A callback with one argument and a result. */
public interface VCallBack {
    Object callBack(Object arg);
}
