/*
 * Shows toasts from any thread. Every public method ends in post with a short or long duration,
 * and resource ids are first turned into strings. The application context and a main-looper
 * handler are filled in by init on first use, so callers need not call it first.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bririrex.app.VApplication;

/** Toasts from any thread, on the module's application context. */
public class ToastUtils {
    private static Handler handler;
    private static Context context;

    public static void init() {
        context = VApplication.getContext();
        handler = new Handler(Looper.getMainLooper());
    }

    private static void post(final CharSequence text, final int duration) {
        if (text == null) return;
        // The context check also covers the handler, since init always sets both together.
        if (context == null) init();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        };
        // Runs at once on the main thread, so the toast is shown before this call returns; other
        // threads hand it to the main looper, where Toast can be created.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }

    /**
     * Resolves against the application context; an id that does not exist makes getString throw.
     */
    private static String res(int resId) {
        if (context == null) init();
        return context.getString(resId);
    }

    /**
     * Every alias below ends in show (short) or showLong (long); they differ only in name.
     */
    public static void show(CharSequence text) { post(text, Toast.LENGTH_SHORT); }
    public static void show(int resId) { show(res(resId)); }
    public static void showShort(CharSequence text) { show(text); }
    public static void showShort(int resId) { show(resId); }
    public static void showToast(CharSequence text) { show(text); }
    public static void showToast(int resId) { show(resId); }
    public static void showToastText(CharSequence text) { show(text); }
    public static void showText(CharSequence text) { show(text); }
    public static void showText(int resId) { show(resId); }
    public static void showTextRes(int resId) { show(resId); }
    public static void showRes(int resId) { show(resId); }
    public static void showTip(CharSequence text) { show(text); }
    public static void showTip(int resId) { show(resId); }
    public static void showTipRes(int resId) { show(resId); }
    public static void showMessage(CharSequence text) { show(text); }
    public static void showMessage(int resId) { show(resId); }
    public static void showNotice(CharSequence text) { show(text); }
    public static void showNotice(int resId) { show(resId); }
    public static void showError(CharSequence text) { show(text); }
    public static void showError(int resId) { show(resId); }
    public static void showFailure(CharSequence text) { show(text); }
    public static void showFailure(int resId) { show(resId); }
    public static void showLong(CharSequence text) { post(text, Toast.LENGTH_LONG); }
    public static void showLong(int resId) { showLong(res(resId)); }
    public static void showLongText(CharSequence text) { showLong(text); }
    public static void showLongText(int resId) { showLong(resId); }
    public static void showLongToast(CharSequence text) { showLong(text); }
    public static void showLongToast(int resId) { showLong(resId); }
}
