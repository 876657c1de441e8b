/*
 * A screen's registry of weak tools that it adds and removes.
 */
package com.bririrex.app.ui.util.weak;

public interface WeakToolHost {
    void addWeakTool(WeakTool tool);

    void removeWeakTool(WeakTool tool);
}
