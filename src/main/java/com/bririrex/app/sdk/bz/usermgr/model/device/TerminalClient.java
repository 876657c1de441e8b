package com.bririrex.app.sdk.bz.usermgr.model.device;

import java.io.Serializable;

/** The phone a feedback comes from. */
public class TerminalClient implements Serializable {
    public String os;
    public String osVersion;
    public String model;
    public String appVersion;
}
