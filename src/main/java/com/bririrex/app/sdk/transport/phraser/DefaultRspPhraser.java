package com.bririrex.app.sdk.transport.phraser;

import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;

import org.json.JSONObject;

/**
 * JSON replies: faultNo is the reply's "errcode" (or the HTTP code when that is not 200), the
 * object is kept in json.
 */
public class DefaultRspPhraser implements RspPhraser {
    @Override
    public CmdResult phrase(String rsp, int httpCode) {
        CmdResult plain = new CmdResult();
        plain.dataStr = rsp;
        if (httpCode != 200) {
            plain.faultNo = httpCode;
            return plain;
        }
        try {
            JSONObject json = new JSONObject(rsp);
            CmdResponse r = new CmdResponse();
            r.dataStr = rsp;
            r.json = json;
            r.faultNo = json.optInt("errcode", 0);
            return r;
        } catch (Exception e) {
            plain.faultNo = -1;
            return plain;
        }
    }
}
