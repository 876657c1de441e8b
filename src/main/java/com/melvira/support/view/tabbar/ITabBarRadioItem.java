/*
 * A checkable tab item that reports each change of its checked state to a listener, passing the
 * view and the new state.
 */
package com.melvira.support.view.tabbar;

import android.view.View;
import android.widget.Checkable;

public interface ITabBarRadioItem extends Checkable {
    interface OnCheckedChangeListener {
        void onCheckedChange(View view, boolean checked);
    }

    void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
