/*
 * Issues the PHOTO_CTRL PUT command with no parameters and fills one MediaInfo from the reply. The
 * photo details arrive as a JSON object encoded inside the desc string. parseResponse decodes that
 * in two stages and copies each short key into photoInfo.
 */
package com.jieli.lib.dv.control.command.cmd;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import model.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照
 */
public class TakePhotoCmd extends BaseCmd {
    /**
     * Created once in the constructor and reused, so each successful parse overwrites its fields
     * in place.
     */
    public final MediaInfo photoInfo;

    public TakePhotoCmd() {
        super("PHOTO_CTRL", "PUT");
        photoInfo = new MediaInfo();
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        int result = 0;
        // Error number 2 from the base class stops parsing with -1 and leaves photoInfo unchanged.
        if (getErrno() == 2) {
            return -1;
        }
        String jsonStr = jsonObject.optString("desc");
        if (TextUtils.isEmpty(jsonStr)) return -2;
        JSONObject photoObj = null;
        try {
            photoObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A malformed desc leaves photoObj null after the stack trace, so it returns -2 just like
        // an empty desc.
        if (photoObj == null) return -2;
        photoInfo.setType(photoObj.optInt("y"));
        // Camera type, height and width fall back to -1 when absent, while type and size default
        // to 0 and the strings to empty.
        photoInfo.setCameraType(photoObj.optInt("c", -1));
        photoInfo.setHeight(photoObj.optInt("h", -1));
        photoInfo.setWidth(photoObj.optInt("w", -1));
        photoInfo.setPath(photoObj.optString("f"));
        photoInfo.setCreateTime(photoObj.optString("t"));
        photoInfo.setEndTime(photoObj.optString("e"));
        photoInfo.setSize(photoObj.optLong("s"));
        return result;
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    public MediaInfo getPhotoInfo() {
        return photoInfo;
    }
}
