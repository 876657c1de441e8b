/*
 * Abstract stream-close request that always sends status 1 and records whether the reply's status
 * is "1".
 */
package com.jieli.lib.dv.control.command.base;

import androidx.collection.ArrayMap;

import org.json.JSONObject;

/**
 * 关闭预览
 */
public abstract class CloseCameraStreamCmd extends BaseCmd {
    public boolean closed;

    public CloseCameraStreamCmd(String topic, String op) {
        super(topic, op);
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("status", "1");
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // Any status other than the text "1", including a missing one, leaves closed false.
        closed = "1".equals(jsonParams.optString("status"));
        return 0;
    }

    public boolean isClosed() {
        return closed;
    }
}
