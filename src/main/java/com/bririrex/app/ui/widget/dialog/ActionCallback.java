package com.bririrex.app.ui.widget.dialog;

/**
 * The result of a user-started action (a connection, a confirmation): the result code and
 * whether the action is over. Callers implement either name; the reporter calls onResult.
 */
public interface ActionCallback {
    default boolean onResult(Object result, boolean isFinish) {
        return onAction(result, isFinish);
    }

    default boolean onAction(Object result, boolean isFinish) {
        return false;
    }
}
