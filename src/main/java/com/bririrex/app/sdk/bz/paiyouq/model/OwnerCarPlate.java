package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/** A car plate of an owner. */
public class OwnerCarPlate implements Serializable {
    public long id;
    public String plateNo;
    public String province;
}
