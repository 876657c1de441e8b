// Stand-in for MobSDK's entry class (Mob's ShareSDK, not served by Maven Central): a share
// service, so it only keeps what init was given; nothing is sent anywhere.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;
    private static String appKey;
    private static String appSecret;

    public static void init(Context ctx, String key, String secret) {
        context = ctx == null ? null : ctx.getApplicationContext();
        appKey = key;
        appSecret = secret;
    }

    /** The key and secret come from the manifest in Mob's SDK; none is read here. */
    public static void init(Context ctx) {
        init(ctx, null, null);
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppkey() {
        return appKey;
    }
}
