package com.bririrex.app.sdk.transport.model;

/** A command's result: 0 or an error number, and the raw reply. */
public class CmdResult {
    public int faultNo;
    public String dataStr;
}
