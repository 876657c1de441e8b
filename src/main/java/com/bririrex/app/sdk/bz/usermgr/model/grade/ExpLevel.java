package com.bririrex.app.sdk.bz.usermgr.model.grade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One level and the experience it needs (read from the user server). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpLevel {
    public int level;
    public String name;
    public int minExp;
    public int maxExp;
}
