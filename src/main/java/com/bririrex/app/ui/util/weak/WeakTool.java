package com.bririrex.app.ui.util.weak;

/** A helper that a screen holds only weakly and releases when the screen goes. */
public interface WeakTool {
    void release();
}
