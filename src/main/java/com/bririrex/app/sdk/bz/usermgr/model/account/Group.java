package com.bririrex.app.sdk.bz.usermgr.model.account;

import java.io.Serializable;

/** A group a user belongs to. */
public class Group implements Serializable {
    public long id;
    public String name;
}
