/*
 * Handles the VIDEO_FINISH NOTIFY command, which carries no outgoing parameters, so getParams
 * returns null. parseResponse reads the status flag first. It then decodes the desc string as a
 * nested JSON object and copies its short keys into the single reused finishInfo.
 */
package com.jieli.lib.dv.control.command.cmd;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import model.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备端返回给APP的录像完成通知
 */
public class VideoFinishCmd extends BaseCmd {

    public boolean finished;
    public final MediaInfo finishInfo;

    public VideoFinishCmd() {
        super("VIDEO_FINISH", "NOTIFY");
        finishInfo = new MediaInfo();
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // finished is set before desc is checked, so it is updated even when the rest of the parse
        // fails.
        finished = "1".equals(jsonObject.optString("status"));
        String jsonStr = jsonObject.optString("desc");
        // A missing or empty desc returns -1, while a desc that is not valid JSON returns -2. In
        // both cases finishInfo keeps its earlier values.
        if (TextUtils.isEmpty(jsonStr)) return -1;
        JSONObject videoObj = null;
        try {
            videoObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (videoObj == null) return -2;

        finishInfo.setType(videoObj.optInt("y"));
        finishInfo.setDuration(videoObj.optInt("d"));
        finishInfo.setHeight(videoObj.optInt("h"));
        finishInfo.setWidth(videoObj.optInt("w"));
        finishInfo.setRate(videoObj.optInt("p"));
        finishInfo.setPath(videoObj.optString("f"));
        finishInfo.setCreateTime(videoObj.optString("t"));
        finishInfo.setEndTime(videoObj.optString("e"));
        finishInfo.setSize(videoObj.optLong("s"));
        // Only camera type falls back to -1 here, while height and width default to 0, unlike
        // TakePhotoCmd, which uses -1 for all three.
        finishInfo.setCameraType(videoObj.optInt("c", -1));
        return 0;
    }

    @Override
    public ArrayMap<String, String> getParams() {
        return null;
    }

    public MediaInfo getFinishInfo() {
        return finishInfo;
    }

    public boolean getFinished() {
        return finished;
    }
}
