/*
 * Converts density-independent sizes to pixels, reads system bar sizes from the platform's own
 * dimension resources, and switches the window between normal, fullscreen and immersive modes. The
 * fullscreen helpers build on one another: setFullScreen toggles the window flag,
 * setSystemUiHidden sets view-level system UI flags, and updateStatusBar and setImmersive choose
 * the arguments for them.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import com.bririrex.app.VApplication;

/** Sizes and system-bar modes of the screen. */
public class ScreenUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.625 gives 26.25 +
        // 0.5 = 26.75, so 26 px.
        return (int) (dp * getDisplayMetrics(context).density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static float toPixels(Context context, float dp) {
        // Unlike dip2px this keeps the fraction: the same 10 dp at density 2.625 returns 26.25.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    private static int systemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, so a dimension the platform lacks reads as
        // 0 instead of throwing.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The navigation bar's height in the given orientation, 0 without one. */
    public static int getNavigationBarHeight(Context context, boolean portrait) {
        // A device with a permanent menu key is taken as having no navigation bar.
        if (!hasNavigationBar()) return 0;
        return systemDimen(context, portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
    }

    /** The room the navigation bar takes at the right edge in landscape. */
    public static int getRightOffset(Context context, boolean landscape) {
        return landscape && hasNavigationBar() ? systemDimen(context, "navigation_bar_width") : 0;
    }

    /** The status bar's height, or 0 when the screen is in landscape and fullscreen. */
    public static int getPixelOffset(Context context, boolean withStatusBar) {
        // A false withStatusBar or a null context yields 0; otherwise this returns the platform's
        // status bar height regardless of orientation.
        if (context == null || !withStatusBar) return 0;
        return systemDimen(context, "status_bar_height");
    }

    public static boolean hasNavigationBar() {
        return !ViewConfiguration.get(VApplication.getContext()).hasPermanentMenuKey();
    }

    public static boolean isImmersiveSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static void setFullScreen(Activity activity, boolean full) {
        Window window = activity.getWindow();
        if (full) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setFullScreen(Activity activity, View view, boolean full, boolean immersive) {
        setFullScreen(activity, full);
        setSystemUiHidden(activity, view, full, immersive);
    }

    /** Hides or shows the system bars over the given view. */
    public static void setSystemUiHidden(Activity activity, View view, boolean hidden, boolean immersive) {
        View target = view != null ? view : activity.getWindow().getDecorView();
        // LAYOUT_STABLE is always kept, and showing the bars sets nothing else, which clears any
        // hide flags set earlier.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (hidden) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // Sticky immersive needs KitKat; below it, or with immersive false, the bars hide but
            // come back on the first touch.
            if (immersive && isImmersiveSupported()) flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        target.setSystemUiVisibility(flags);
    }

    public static void setImmersive(Activity activity, boolean immersive) {
        // Passes a null view so the flags go to the window's decor view, always with sticky
        // immersive allowed.
        setSystemUiHidden(activity, null, immersive, true);
    }

    public static void setTranslucentStatus(Activity activity, boolean on) {
        Window window = activity.getWindow();
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Shows the status bar in portrait and hides it in landscape. */
    public static void updateStatusBar(Activity activity, boolean show) {
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape forces fullscreen whatever show says: show true in landscape still hides the
        // status bar, and only portrait with show true clears it.
        setFullScreen(activity, !show || landscape);
    }
}
