package com.bririrex.app.sdk.bz.usermgr.model.account;

import java.io.Serializable;

/** A user's points and place in the ranking. */
public class Points implements Serializable {
    public long id;
    public int totalPoints;
    public int lastSyncPoints;
    public int lastWeekPoints;
    public int curWeekPoints;
    public int curWeekSort;
    public User user;
}
