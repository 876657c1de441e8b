package com.bririrex.app.sdk.bz.usermgr.nao;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Base of the server access objects: the JSON mapper and the signed-in user's cookie. */
public class BaseNao {
    protected static final ObjectMapper omapper = JsonUtils.getObjectMapper();

    /** The session cookie of the signed-in user, or "". */
    public String getCookie() {
        String c = SdkManager.getInstance().accountService.getCookie();
        return c == null ? "" : c;
    }
}
