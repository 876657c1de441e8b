package com.melvira.hdcardvr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen as a phone shows it: each shown view's size and place, the faults a user meets (a control or text of 0 px,
 * off the screen or cut off, covered so that a touch misses it, text in its background's colour, a button with no word
 * or picture), a picture of it, and a touch at a view's centre.
 */
public final class ScreenCheck {
    private ScreenCheck() {
    }

    /** Lists each shown view under root: class, id, place and size in px, and its text. */
    public static String dump(View root) {
        StringBuilder out = new StringBuilder();
        dump(root, 0, out);
        return out.toString();
    }

    private static void dump(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        out.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(' ').append(name(v))
                .append(" @").append(at[0]).append(',').append(at[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" \"").append(((TextView) v).getText()).append('"');
        out.append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1, out);
    }

    /** The faults on the window of root: one line each, none when the screen is usable. */
    public static List<String> faults(View root) {
        List<String> out = new ArrayList<>();
        faults(root, root, out);
        return out;
    }

    private static void faults(View root, View v, List<String> out) {
        if (!v.isShown()) return;
        if (used(v)) {
            String what = v.getClass().getSimpleName() + ' ' + name(v);
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                out.add(what + " is " + v.getWidth() + "x" + v.getHeight() + " px");
            } else if (!scrolls(v)) {
                Rect seen = new Rect();
                if (!v.getGlobalVisibleRect(seen) || seen.width() * seen.height() < v.getWidth() * v.getHeight() * 9 / 10
                        || !inside(root, v)) {
                    out.add(what + " is off the screen or cut off");
                }
            }
            if (v.isClickable() && v.isEnabled() && v.getWidth() > 0 && v.getHeight() > 0 && !reached(root, v)
                    && !(scrolls(v) && !centreSeen(v))) {
                View hit = target(root, centre(v)[0], centre(v)[1]);
                out.add(what + " is covered: a touch at its centre reaches " + (hit == null ? "nothing" : hit.getClass().getSimpleName() + ' ' + name(hit)));
            }
            if (!v.isClickable() && v.getWidth() > 0 && v.getHeight() > 0) {
                View top = drawnAt(root, centre(v)[0], centre(v)[1]);
                if (top != null && !within(top, v) && !within(v, top)) {
                    out.add(what + " is covered by " + top.getClass().getSimpleName() + ' ' + name(top));
                }
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                Integer back = background(v);
                if (back != null && (back | 0xff000000) == (((TextView) v).getCurrentTextColor() | 0xff000000)) {
                    out.add(what + " has text in its background's colour");
                }
            }
            if (v.isClickable() && !(v instanceof ViewGroup) && v.getBackground() == null
                    && (!(v instanceof TextView) || ((TextView) v).getText().length() == 0)
                    && (!(v instanceof ImageView) || ((ImageView) v).getDrawable() == null)
                    && (!(v instanceof TextView) || !hasCompound((TextView) v))) {
                out.add(what + " has no word or picture");
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) faults(root, ((ViewGroup) v).getChildAt(i), out);
    }

    /** A view that code looks up (it has an id), a control, or a text; a layout's helper (a Group, a Guideline) draws nothing. */
    private static boolean used(View v) {
        if (helper(v)) return false;
        return v.getId() != View.NO_ID && !(v instanceof ViewGroup) || v.isClickable()
                || v instanceof TextView && ((TextView) v).getText().length() > 0;
    }

    private static boolean helper(View v) {
        for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals("ConstraintHelper") || c.getSimpleName().equals("Guideline")) return true;
        }
        return false;
    }

    private static boolean hasCompound(TextView v) {
        for (Drawable d : v.getCompoundDrawables()) if (d != null) return true;
        return false;
    }

    /** True where the view lies in a list, a scrolling view or a pager's page, which moves it into sight. */
    private static boolean scrolls(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            View pv = (View) p;
            if (pv instanceof ScrollView || pv instanceof HorizontalScrollView || pv instanceof AbsListView
                    || pv.getClass().getName().endsWith("RecyclerView") || pv.getClass().getName().endsWith("ViewPager")
                    || pv.getClass().getName().endsWith("ViewPager2")
                    || pv.getClass().getName().endsWith("NestedScrollView")) return true;
        }
        return false;
    }

    /** True where the view's centre lies in the part of it that shows (a list row scrolled partly out of sight: not). */
    private static boolean centreSeen(View v) {
        Rect seen = new Rect();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return v.getGlobalVisibleRect(seen) && seen.contains(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
    }

    private static boolean inside(View root, View v) {
        int[] a = new int[2], r = new int[2];
        v.getLocationInWindow(a);
        root.getLocationInWindow(r);
        return a[0] >= r[0] && a[1] >= r[1] && a[0] + v.getWidth() <= r[0] + root.getWidth() && a[1] + v.getHeight() <= r[1] + root.getHeight();
    }

    private static Integer background(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            Drawable d = ((View) p).getBackground();
            if (d instanceof ColorDrawable && ((ColorDrawable) d).getAlpha() > 0) return ((ColorDrawable) d).getColor();
            if (d != null) return null;
        }
        return null;
    }

    private static int[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new int[] {at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    /** True where v is shown in its parent and x, y (window px) lies in it. */
    private static boolean holds(View v, int x, int y) {
        if (v.getVisibility() != View.VISIBLE) return false;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return x >= at[0] && y >= at[1] && x < at[0] + v.getWidth() && y < at[1] + v.getHeight();
    }

    /** The view that a touch at x, y (window px) goes to, as a window hands it on: the topmost view there that takes touches. */
    private static View target(View v, int x, int y) {
        if (!holds(v, x, y)) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View t = target(g.getChildAt(i), x, y);
                if (t != null) return t;
            }
        }
        return v.isClickable() || v.isLongClickable() ? v : null;
    }

    /** The topmost view that draws something at x, y (window px): a background, a picture or a text. */
    private static View drawnAt(View v, int x, int y) {
        if (v.getAlpha() == 0 || !holds(v, x, y)) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View t = drawnAt(g.getChildAt(i), x, y);
                if (t != null) return t;
            }
        }
        boolean draws = v.getBackground() != null || v instanceof ImageView && ((ImageView) v).getDrawable() != null
                || v instanceof TextView && ((TextView) v).getText().length() > 0;
        return draws ? v : null;
    }

    /** True where inner is outer or lies in it. */
    private static boolean within(View inner, View outer) {
        for (Object p = inner; p instanceof View; p = ((View) p).getParent()) if (p == outer) return true;
        return false;
    }

    private static boolean reached(View root, View v) {
        int[] c = centre(v);
        for (View t = target(root, c[0], c[1]); t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t == v) return true;
        }
        return false;
    }

    /** Touches the view's centre as a finger does (down, then up), through its window; fails where the touch misses it. */
    public static void tap(View v) {
        View root = v.getRootView();
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0 || !reached(root, v)) {
            throw new AssertionError(v.getClass().getSimpleName() + ' ' + name(v) + " is not reached by a touch: " + faults(root));
        }
        int[] c = centre(v);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, c[0], c[1], 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, c[0], c[1], 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a picture of root's window, at its laid-out size, to path. */
    public static void snapshot(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static String name(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }
}
