package com.bririrex.app.ui.util;

import android.view.MotionEvent;
import android.view.View;

public class TouchUtils {

    /** A fling mostly sideways: its angle to the horizontal is under maxDegrees. */
    public static boolean isHorizontalFling(MotionEvent e1, MotionEvent e2, int maxDegrees) {
        if (e1 == null || e2 == null) return false;
        double dx = Math.abs(e2.getX() - e1.getX());
        double dy = Math.abs(e2.getY() - e1.getY());
        return dx > 0 && Math.toDegrees(Math.atan2(dy, dx)) < maxDegrees;
    }

    public static boolean isVerticalFling(MotionEvent e1, MotionEvent e2, int maxDegrees) {
        if (e1 == null || e2 == null) return false;
        double dx = Math.abs(e2.getX() - e1.getX());
        double dy = Math.abs(e2.getY() - e1.getY());
        return dy > 0 && Math.toDegrees(Math.atan2(dx, dy)) < maxDegrees;
    }

    public static boolean isTouchInView(View view, MotionEvent e) {
        return isTouchInView(view, e, 0, 0);
    }

    /** Whether the event's screen point falls in the view, grown by slop and shifted down by offsetY. */
    public static boolean isTouchInView(View view, MotionEvent e, int slop, int offsetY) {
        if (view == null || e == null || view.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        float x = e.getRawX();
        float y = e.getRawY() - offsetY;
        return x >= loc[0] - slop && x <= loc[0] + view.getWidth() + slop
                && y >= loc[1] - slop && y <= loc[1] + view.getHeight() + slop;
    }
}
