package com.bririrex.app.sdk.bz.usermgr;

import com.bririrex.app.sdk.config.ApiKeys;

/** Ranking endpoints: %d is the list size. */
public class UserServerApi {
    public static final String topPointsUrl = ApiKeys.apiServer() + "/vapi/points/top?size=%d";
    public static final String curWeekTopPointsUrl = ApiKeys.apiServer() + "/vapi/points/week?size=%d";
}
