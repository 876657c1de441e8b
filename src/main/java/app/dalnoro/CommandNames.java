/*
 * Holds command names as string constants, each one equal to its own identifier, so the text of a
 * command can be matched against them with equals. Since identifiers in a class are unique, no two
 * constants share a value, and a match picks out exactly one name. The constants are plain
 * compile-time strings with no behavior.
 */
package app.dalnoro;

/**
 * 命令名.
 */
public final class CommandNames {
    /**
     * Several names come in pairs that share a suffix, such as OPEN_RT_STREAM and CLOSE_RT_STREAM,
     * or OPEN_PHONE_MODE and CLOSE_PHONE_MODE; each member of a pair is a separate name, and
     * nothing in this class links the two.
     */
    public static final String
            OPEN_RT_STREAM = "OPEN_RT_STREAM",
            NET_SCR = "NET_SCR",
            CLOSE_RT_STREAM = "CLOSE_RT_STREAM",
            APP_VIDEO_REC = "APP_VIDEO_REC",
            OPEN_AUDIO_RT_STREAM = "OPEN_AUDIO_RT_STREAM",
            APP_TAKE_PHOTO = "APP_TAKE_PHOTO",
            CLOSE_AUDIO_RT_STREAM = "CLOSE_AUDIO_RT_STREAM",

            WIFI_MODE = "WIFI_MODE",
            OPEN_PHONE_MODE = "OPEN_PHONE_MODE",
            WIFI_RUN_MODE = "WIFI_RUN_MODE",
            CLOSE_PHONE_MODE = "CLOSE_PHONE_MODE",
            NET_OTA_SINGLE = "NET_OTA_SINGLE",
            BROWSE_MODE = "BROWSE_MODE",

            // media
            FORWARD_MEDIA_FILES_LIST = "FORWARD_MEDIA_FILES_LIST",
            BEHIND_MEDIA_FILES_LIST = "BEHIND_MEDIA_FILES_LIST",
            THUMBNAILS = "THUMBNAILS",
            THUMBNAILS_CTRL = "THUMBNAILS_CTRL",
            MULTI_COVER_FIGURE = "MULTI_COVER_FIGURE",
            FILES_DELETE = "FILES_DELETE",
            TIME_AXIS_PLAY = "TIME_AXIS_PLAY",
            TIME_AXIS_PLAY_CTRL = "TIME_AXIS_PLAY_CTRL",
            TIME_AXIS_FAST_PLAY = "TIME_AXIS_FAST_PLAY",
            TIME_AXIS_PLAY_STREAM = "TIME_AXIS_PLAY_STREAM",
            LAST_VIDEO_TIME = "LAST_VIDEO_TIME",
            LAST_PHOTO_NUMS = "LAST_PHOTO_NUMS",

            WHITE_BALANCE = "WHITE_BALANCE",
            DIGITAL_ZOOM = "DIGITAL_ZOOM",
            DATE_TIME = "DATE_TIME",
            LANGUAGE = "LANGUAGE",
            AP_SSID_INFO = "AP_SSID_INFO",
            STA_SSID_INFO = "STA_SSID_INFO",
            CLOSE_WIFI = "CLOSE_WIFI",
            CTP_KEEP_ALIVE = "CTP_KEEP_ALIVE",
            RESET = "RESET",
            KEEP_ALIVE_INTERVAL = "KEEP_ALIVE_INTERVAL",
            FORMAT = "FORMAT",
            APP_ACCESS = "APP_ACCESS",
            FIRMWARE_UPDATE = "FIRMWARE_UPDATE",
            SD_STATUS = "SD_STATUS",
            TF_CAP = "TF_CAP",
            BAT_STATUS = "BAT_STATUS",
            VIDEO_MIC = "VIDEO_MIC",
            UUID = "UUID";

    /**
     * Marked deprecated, like DEV_REQ_PROJECTION below: the constant still compiles and keeps its
     * value, but the compiler warns at each place that uses it.
     */
    @Deprecated
    public static final String APP_SET_PROJECTION = "APP_SET_PROJECTION";
    /**
     * KEY_VOICE sits among the command names and, unlike the lowercase keys in ParamKeys, has an
     * uppercase value equal to its identifier.
     */
    public static final String KEY_VOICE = "KEY_VOICE";
    @Deprecated
    public static final String DEV_REQ_PROJECTION = "DEV_REQ_PROJECTION";
    /**
     * Editing a value changes every comparison or message that uses the constant, and would break
     * the one-to-one match between identifier and value that the rest of this class keeps.
     */
    public static final String
            LIGHT_FRE = "LIGHT_FRE",
            PHOTO_QUALITY = "PHOTO_QUALITY",
            AUTO_SHUTDOWN = "AUTO_SHUTDOWN",
            GEN_CHK = "GEN_CHK",
            SCREEN_PRO = "SCREEN_PRO",
            VIDEO_BUMPING = "VIDEO_BUMPING",
            TV_MODE = "TV_MODE",
            VIDEO_PAR_CAR = "VIDEO_PAR_CAR",
            DOUBLE_VIDEO = "DOUBLE_VIDEO",
            GRA_SEN = "GRA_SEN",
            VIDEO_LOOP = "VIDEO_LOOP",
            VIDEO_DATE = "VIDEO_DATE",
            VIDEO_WDR = "VIDEO_WDR",
            PHOTO_SHARPNESS = "PHOTO_SHARPNESS",
            VIDEO_EXP = "VIDEO_EXP",
            PHOTO_ISO = "PHOTO_ISO",
            MOVE_CHECK = "MOVE_CHECK",
            PHOTO_EXP = "PHOTO_EXP",
            VIDEO_INV = "VIDEO_INV",
            ANTI_TREMOR = "ANTI_TREMOR",
            VIDEO_PARAM = "VIDEO_PARAM",
            PHOTO_DATE = "PHOTO_DATE",
            VIDEO_CTRL = "VIDEO_CTRL",
            RT_TALK_CTL = "RT_TALK_CTL",
            VIDEO_FINISH = "VIDEO_FINISH",
            PULL_VIDEO_STATUS = "PULL_VIDEO_STATUS",
            PHOTO_RESO = "PHOTO_RESO",
            FILE_LOCK = "FILE_LOCK",
            PHOTO_CTRL = "PHOTO_CTRL",
            PULL_VIDEO_PARAM = "PULL_VIDEO_PARAM",
            SELF_TIMER = "SELF_TIMER",
            VIDEO_CYC_SAVEFILE = "VIDEO_CYC_SAVEFILE",
            BURST_SHOT = "BURST_SHOT",
            BOARD_VOICE = "BOARD_VOICE",
            OPEN_PULL_RT_STREAM = "OPEN_PULL_RT_STREAM",
            SYSTEM_DEFAULT = "SYSTEM_DEFAULT",
            CLOSE_PULL_RT_STREAM = "CLOSE_PULL_RT_STREAM",
            DEVICE_UPGRADE_SUCCESS = "DEVICE_UPGRADE_SUCCESS";
}
