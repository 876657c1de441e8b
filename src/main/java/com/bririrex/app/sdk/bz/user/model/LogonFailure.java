package com.bririrex.app.sdk.bz.user.model;

/** Why signing in failed: the server's code and message. */
public class LogonFailure {
    public final int code;
    public final String message;

    public LogonFailure(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
