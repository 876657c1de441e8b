package com.bririrex.app.sdk.bz.usermgr.nao;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/** A refused server call: logs the server's error and tells the module's listeners (655617). */
public class ErrorHandler {
    public static final int MSG_SERVER_ERROR = 655617;

    /** The server's error code from its reply ({"errcode":n,...}), or -1. */
    public static int handleError(String body) {
        int code = -1;
        if (!StringUtils.isEmpty(body)) {
            try {
                code = new JSONObject(body).optInt("errcode", -1);
            } catch (Exception ignored) {
            }
        }
        VLog.w("ErrorHandler", "server error " + code + ": " + body);
        SdkManager.getInstance().msgMgr.notifyMessage(MSG_SERVER_ERROR, code);
        return code;
    }
}
