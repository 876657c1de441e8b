package com.bririrex.app.sdk.utils.decoder;

/** The size of the decoded video. */
public class VMediaVideoFormater {
    public int width;
    public int height;
}
