/*
 * Generic command for any topic and op given by the caller; it sends no params and keeps nothing
 * from the reply beyond what BaseCmd stores.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 自定义命令
 */
public class CustomCmd extends BaseCmd {

    public CustomCmd(String topic, String op) {
        super(topic, op);
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        return 0;
    }
}
