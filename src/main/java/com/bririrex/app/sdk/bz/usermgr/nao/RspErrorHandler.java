package com.bririrex.app.sdk.bz.usermgr.nao;

/** The same handling as ErrorHandler, as named by some callers. */
public class RspErrorHandler extends ErrorHandler {
}
