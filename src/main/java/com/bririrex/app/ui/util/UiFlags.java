package com.bririrex.app.ui.util;

/** UI states that several screens read. */
public class UiFlags {
    /** A first-use guide covers the live view. */
    public static volatile boolean isGuideShowing = false;
}
