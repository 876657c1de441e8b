/*
 * Defines a RESET PUT with no parameters: getParams returns null and parseResponse ignores the
 * reply, returning 0.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 重启 命令
 */

public class RebootCmd extends BaseCmd {

    public RebootCmd() {
        super("RESET", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject response) {
        return 0;
    }
}
