package com.bririrex.app.sdk.bz.usermgr.model.grade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** How much experience an action earns (read from the user server). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddRule {
    public String action;
    public String name;
    public int exp;
    public int gold;
    public int dailyLimit;
}
