/*
 * Each constant pairs a numeric code with a command name. CommandSender copies both into the
 * request as cmdCode and name. The codes are grouped by their top hex digit, 0x1 through 0x5.
 */
package com.bririrex.app.sdk.cmd;

/** The camera commands the module sends: a numeric code and the name the camera's HTTP server takes. */
public enum CommandType {
    HOSTSPOT_GET_BASE_INFO(0x1001, "get_base_info"),
    DEV_LOGIN_SESSION_REQ(0x1002, "login_session"),
    DEV_GET_BANMASYNC(0x1003, "get_bandmasync"),
    DEV_GET_REAR_CAM_CONNECT_INFO(0x1004, "get_rear_cam_connect_info"),
    RES_EVENT_QUERY(0x2001, "event_query"),
    RES_EVENT_QUERY_REAR(0x2002, "event_query_rear"),
    PLAYBACK_FILE_LIST_QUERY_POST_CAM(0x2003, "playback_file_list_rear"),
    PLAYBACK_FILE_LIST_QUERY(0x2004, "playback_file_list"),
    DEV_GET_SETTINGS(0x3001, "get_settings"),
    DEV_SET_SETTINGS(0x3002, "set_settings"),
    DEV_SET_AUTH(0x3003, "set_auth"),
    DEV_SET_WIFI(0x3004, "set_wifi"),
    DEV_GET_SYSTEM_INFO(0x3005, "get_system_info"),
    DEV_GET_LOGON_LIST(0x3006, "get_logon_list"),
    DEV_REBOOT(0x3007, "reboot"),
    STORAGE_GET_STAT(0x4001, "get_storage_stat"),
    STORAGE_FORMAT(0x4002, "format_sdcard"),
    FILE_DELETE(0x4003, "delete_file"),
    DEV_START_LIVE(0x5001, "start_live");

    public final int code;
    public final String cmdName;

    /**
     * Both values are final. Nothing here checks that codes or names are unique, so a new constant
     * must choose unused ones.
     */
    CommandType(int code, String cmdName) {
        this.code = code;
        this.cmdName = cmdName;
    }
}
