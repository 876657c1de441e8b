/*
 * Colors a clamped range of a text view's characters.
 */
package com.bririrex.app.ui.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class TextSpanHelper {

    /** Shows text with the characters start..end (clamped to the text) in color. */
    public static void applyColorSpan(TextView view, String text, int color, int start, int end) {
        SpannableString span = new SpannableString(text);
        int s = Math.max(0, Math.min(start, text.length()));
        // Held at or above s: start 5 and end 2 on an 11-character text give s = e = 5, so no span
        // is set and the plain text shows.
        int e = Math.max(s, Math.min(end, text.length()));
        if (e > s) span.setSpan(new ForegroundColorSpan(color), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span);
    }
}
