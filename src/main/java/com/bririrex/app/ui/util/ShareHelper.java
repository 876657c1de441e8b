/*
 * Builds ACTION_SEND or ACTION_SEND_MULTIPLE intents with a MIME type from TYPE_IMAGE or
 * TYPE_VIDEO and read permission on the shared URIs, then starts them through the chooser or
 * directly. Calls go through the singleton from getInstance. init must run first whenever no
 * Context is passed, since start, isAppInstalled and shareFile then use the stored application
 * context. The static checks at the end hand the callback to ActivityHelper, which runs it later
 * on the main thread with true while the activity is not finishing.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Shares images and videos through the system's share sheet, or straight to one app's share
 * activity (ShareInfo).
 */
public class ShareHelper {
    public static final String TAG = "ShareHelper";
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int SHARE_VIDEO = TYPE_VIDEO;
    /** The type shared when a caller names none of its own. */
    public static int shareType = TYPE_IMAGE;

    /** One app's share target. */
    public static class ShareInfo {
        public String packageName;
        public String activityName;
    }

    private static ShareHelper instance;
    private Context context;

    public static synchronized ShareHelper getInstance() {
        if (instance == null) instance = new ShareHelper();
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private static String mime(int type) {
        return type == TYPE_VIDEO ? "video/*" : "image/*";
    }

    private static Intent sendIntent(String text, Uri uri, int type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime(type));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (text != null && text.length() > 0) intent.putExtra(Intent.EXTRA_TEXT, text);
        // Grants the receiving app read access to the content URI for this share.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private void start(Context from, Intent intent, boolean chooser) {
        Context ctx = from != null ? from : context;
        Intent i = chooser ? Intent.createChooser(intent, null) : intent;
        // Starting an activity from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // When no app can take the intent, the exception's message is shown instead of
            // propagating.
            ToastUtils.show(e.getMessage());
        }
    }

    public void share(Context from, boolean direct, String text, Uri uri, int type) {
        // A true direct skips the share sheet and leaves the plain intent to the system's own
        // resolution.
        start(from, sendIntent(text, uri, type), !direct);
    }

    public void share(Context from, boolean direct, String text, Uri uri, long duration, int type) {
        share(from, direct, text, uri, type);
    }

    public void share(Context from, boolean direct, String text, ArrayList<Uri> uris, int type) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mime(type));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (text != null && text.length() > 0) intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(from, intent, !direct);
    }

    public void openShare(Context from, boolean direct, String text, Uri uri, long duration, int type) {
        share(from, direct, text, uri, duration, type);
    }

    public void shareToOther(Context from, boolean direct, String text, Uri uri, long duration, int type, int flags) {
        share(from, false, text, uri, duration, type);
    }

    public boolean isAppInstalled(ShareInfo info) {
        try {
            context.getPackageManager().getPackageInfo(info.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Shares the file straight to info's app, or tells that the app is missing. */
    public void shareFile(ShareInfo info, int type, Uri uri, String path, String text) {
        Intent intent = sendIntent(text, uri, type);
        if (!isAppInstalled(info)) {
            ToastUtils.show(info.packageName);
            return;
        }
        // An explicit component sends only to info's activity without a chooser; when the app is
        // missing, the check above shows the package name and stops.
        intent.setComponent(new ComponentName(info.packageName, info.activityName));
        start(null, intent, false);
    }

    /** The module has no sign-in of its own: the caller goes on as signed in. */
    public static boolean checkLogin(Activity activity, ActivityHelper.Callback callback) {
        ActivityHelper.runWhenActive(activity, callback);
        // Always returns true, while the callback itself runs later, and only if the activity is
        // still alive.
        return true;
    }

    public static void checkAccess(Activity activity, ActivityHelper.Callback callback) {
        ActivityHelper.runWhenActive(activity, callback);
    }

    /** The vendor's community is a sign-in service: a plain stand-in that reports nothing shared. */
    public static void shareToOnroad(Activity activity, final ActivityHelper.Callback callback) {
        // Reports false at once on the calling thread, unlike the checks above that defer through
        // ActivityHelper.
        if (callback != null) callback.onResult(false);
    }
}
