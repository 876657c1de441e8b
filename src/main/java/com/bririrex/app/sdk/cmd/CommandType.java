package com.bririrex.app.sdk.cmd;

/** The camera commands the module sends: a numeric code and the name the camera's HTTP server takes. */
public enum CommandType {
    HOSTSPOT_GET_BASE_INFO(0x1001, "get_base_info"),
    DEV_LOGIN_SESSION_REQ(0x1002, "login_session"),
    DEV_GET_BANMASYNC(0x1003, "get_bandmasync"),
    DEV_GET_REAR_CAM_CONNECT_INFO(0x1004, "get_rear_cam_connect_info"),
    RES_EVENT_QUERY(0x2001, "event_query"),
    RES_EVENT_QUERY_REAR(0x2002, "event_query_rear"),
    PLAYBACK_FILE_LIST_QUERY_POST_CAM(0x2003, "playback_file_list_rear");

    public final int code;
    public final String cmdName;

    CommandType(int code, String cmdName) {
        this.code = code;
        this.cmdName = cmdName;
    }
}
