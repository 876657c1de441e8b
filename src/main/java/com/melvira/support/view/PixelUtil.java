/*
 * Converts sp, dp or any other TypedValue unit to whole pixels, using the display metrics of the
 * given context's resources.
 */
package com.melvira.support.view;

import android.content.Context;
import android.util.TypedValue;

public class PixelUtil {
    public static int sp2px(float spf, Context c) {
        return dimension2px(TypedValue.COMPLEX_UNIT_SP, spf, c);
    }

    public static int dp2px(float dipf, Context c) {
        return dimension2px(TypedValue.COMPLEX_UNIT_DIP, dipf, c);
    }

    public static int dimension2px(int unit, float dimension, Context c) {

        float px = TypedValue.applyDimension(unit, dimension, c.getResources().getDisplayMetrics());
        // Adding 0.5 before the int cast truncates rounds positive values to the nearest pixel:
        // 10.5 dp at density 1.5 is 15.75 px, and 16.25 truncates to 16.
        return (int) (px + 0.5f);
    }
}
