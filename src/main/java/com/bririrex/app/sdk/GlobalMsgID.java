package com.bririrex.app.sdk;

/**
 * The module's message ids as the SDK layer sends them (SplashActivity checks in debug builds
 * that no two are equal).
 */
public class GlobalMsgID {
    public static final int LANGUAGE_CHANGED = 65538;
    public static final int DEVICE_CONNECT_STATE = 131073;
    public static final int DEVICE_STATE_CHANGED = 131074;
    public static final int ALBUM_CHANGED = 196609;
    public static final int THUMBNAILS_DONE = 198657;
    public static final int DEVICE_PARAMS_READ = 262145;
    public static final int STORAGE_STAT = 263170;
    public static final int STORAGE_FORMATTED = 263171;
    public static final int PLAYBACK_LIST = 265218;
    public static final int DEVICE_DATA = 265220;
    public static final int SERVER_ERROR = 655617;
    public static final int USER_FORCE_BIND_PHONE = 655620;
    public static final int GPS_POINT = 721153;
    public static final int RECORD_STARTED = 1114117;
    public static final int RECORD_STOPPED = 1114118;
    public static final int REMOTE_STATUS = 1114120;
    public static final int REMOTE_PLAY_URL = 1114121;
}
