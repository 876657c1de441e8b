package com.bririrex.app.sdk.bz.usermgr.model.grade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A privilege a level gives (read from the user server). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivilegeInfo {
    public long id;
    public String name;
    public String des;
    public int level;
    public String iconUrl;
}
