package com.bririrex.app.sdk.bz.usermgr.model.device;

import java.io.Serializable;

/** The camera a feedback is about. */
public class TerminalDevice implements Serializable {
    public String model;
    public String version;
    public String uuid;
}
