package com.bririrex.app.sdk.bz.paiyouq.model;

import java.io.Serializable;

/** A refund of an order. */
public class Refund implements Serializable {
    public long id;
    public long orderId;
    public double amount;
    public int status;
    public long time;
}
