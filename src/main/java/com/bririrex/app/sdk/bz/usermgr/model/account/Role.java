package com.bririrex.app.sdk.bz.usermgr.model.account;

import java.io.Serializable;

/** A role a user holds on the server. */
public class Role implements Serializable {
    public long id;
    public String name;
}
