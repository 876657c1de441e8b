/*
 * Abstract get/set of video parameters: width, height, fps, bitrate and format travel as w, h,
 * fps, rate and format in both the request and the reply.
 */
package com.jieli.lib.dv.control.command.base;

import androidx.collection.ArrayMap;

import org.json.JSONObject;

/**
 * 获取/设置视频参数
 */
public abstract class VideoParamCmd extends BaseCmd {

    public int width; //宽
    public int height; //高
    public int fps; //帧率
    public int bitrate; //码率
    public int format; //编码格式

    public VideoParamCmd(String topic, String op) {
        super(topic, op);
    }

    @Override
    public ArrayMap<String, String> getParams() {
        // Every field is sent even if it was never set, so a fresh instance sends 0 for all five.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("w", String.valueOf(width));
        params.put("h", String.valueOf(height));
        params.put("fps", String.valueOf(fps));
        params.put("rate", String.valueOf(bitrate));
        params.put("format", String.valueOf(format));
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // Reply values overwrite the fields; a missing key yields -1, or 8000 for rate, so -1
        // marks a value the device did not report.
        width = jsonParams.optInt("w", -1);
        height = jsonParams.optInt("h", -1);
        fps = jsonParams.optInt("fps", -1);
        bitrate = jsonParams.optInt("rate", 8000);
        format = jsonParams.optInt("format", -1);
        return 0;
    }

    public int getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
