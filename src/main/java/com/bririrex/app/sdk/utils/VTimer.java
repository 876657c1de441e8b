package com.bririrex.app.sdk.utils;

import java.util.Timer;

/** A named daemon timer. */
public class VTimer extends Timer {
    public VTimer(String name) {
        super(name, true);
    }
}
