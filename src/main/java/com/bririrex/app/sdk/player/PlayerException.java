package com.bririrex.app.sdk.player;

/** A player could not take its source. */
public class PlayerException extends RuntimeException {
    public PlayerException(String msg) { super(msg); }
}
