/*
 * Lets a component hand a DialogFragment to something able to show it.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.support.v4.app.DialogFragment;

public interface ShowDialogExecutor {
    void showDialog(DialogFragment fragment);
}
