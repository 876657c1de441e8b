package com.bririrex.app.sdk.bz.phone.model;

/** The phone's screen was locked or unlocked. */
public class ScreenLockEvent {
    public final boolean unlocked;

    public ScreenLockEvent(boolean unlocked) { this.unlocked = unlocked; }
}
