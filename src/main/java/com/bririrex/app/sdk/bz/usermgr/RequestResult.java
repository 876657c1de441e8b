package com.bririrex.app.sdk.bz.usermgr;

/** A server call's result: its data and 0, or null and an error code (-1 no answer, -3 refused). */
public class RequestResult<T> {
    public final T result;
    public final int code;

    public RequestResult(T result, int code) {
        this.result = result;
        this.code = code;
    }

    public boolean isSuccess() { return code == 0; }
}
