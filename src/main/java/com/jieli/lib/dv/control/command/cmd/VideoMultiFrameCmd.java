/*
 * Drives creation of a video multi-frame image through the THUMBNAILS PUT command. The setters
 * fill path, offset, count and interval, which getParams sends under the keys path, offset, num
 * and timeinv. parseResponse has two outcomes. Error number 11 from the base class carries the
 * result path, and otherwise the reply's status updates the stopped and running flags.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 创建视频多宫格
 */
public class VideoMultiFrameCmd extends BaseCmd {

    /**
     * 视频位置
     */
    public String path;
    /**
     * 起始的提取时间
     */
    public int offset;
    /**
     * 提取张数
     */
    public int count;
    /**
     * 每个画面的显示时间
     */
    public int interval;
    /**
     * 是否停止制作视频多宫格
     */
    public boolean stopped;
    /**
     * 是否正在制作视频多宫格
     */
    public boolean running;
    /**
     * 视频多宫格图片地址
     */
    public String resultPath;

    public VideoMultiFrameCmd() {
        super("THUMBNAILS", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> items = new ArrayMap<>();
        // The outgoing keys differ from the field names: count goes out as num and interval as
        // timeinv.
        items.put("path", path);
        items.put("offset", String.valueOf(offset));
        items.put("num", String.valueOf(count));
        items.put("timeinv", String.valueOf(interval));
        return items;
    }

    @Override
    public int parseResponse(JSONObject jsonObject) {
        // With error number 11, the reply's path is stored in resultPath and -1 is returned,
        // leaving stopped and running as they were.
        if(getErrno() == 11){
            resultPath = jsonObject.optString("path");
            return -1;
        }
        // Status 0 sets stopped and 1 sets running. A missing key, which gives -1, or any other
        // value clears both flags.
        int status = jsonObject.optInt("status", -1);
        stopped = (status == 0);
        running = (status == 1);
        return 0;
    }

    public String getResultPath() {
        return resultPath;
    }

    public boolean getRunning() {
        return running;
    }

    public boolean getStopped() {
        return stopped;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
