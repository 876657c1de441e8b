package com.bririrex.app.ui.widget.dialog;

import android.content.Context;

/** The tip shown when keeping the original quality is switched. */
public class QualityTipsDialog extends TipDialog {
    public QualityTipsDialog(Context context) {
        super(context);
    }
}
