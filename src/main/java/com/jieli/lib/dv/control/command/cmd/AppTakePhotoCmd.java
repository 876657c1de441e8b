/*
 * NOTIFY command for APP_TAKE_PHOTO that sends no params and keeps nothing from the reply.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

public class AppTakePhotoCmd extends BaseCmd {

    public AppTakePhotoCmd() {
        super("APP_TAKE_PHOTO", "NOTIFY");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        // Returning null makes toJson leave out the param field.
        return null;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        return 0;
    }
}
