/*
 * On/off switch for the settings screens that adds nothing to the platform Switch; each of its
 * three constructors passes its arguments to the matching platform one.
 */
package com.bririrex.app.ui.widget.switcher;

import android.content.Context;
import android.util.AttributeSet;

/** The settings screens' on/off switch. */
public class Switch extends android.widget.Switch {
    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
