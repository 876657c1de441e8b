/*
 * Abstract file-list query: the caller sets fileType and fileNum, getParams sends them as type and
 * num, and parseResponse records the type and path from the reply.
 */
package com.jieli.lib.dv.control.command.base;

import androidx.collection.ArrayMap;

import org.json.JSONObject;

/**
 * 文件列表查询命令
 */
public abstract class CameraFilesCmd extends BaseCmd {

    public static final int TYPE_ALL = 0; //查询所有类型的文件
    public static final int TYPE_PHOTO = 1; //查询图片文件
    public static final int TYPE_VIDEO = 2; //查询视频文件
    public static final int TYPE_OTHER = 3; //查询其他文件

    public int fileType;
    public int fileNum;
    public String path;

    public CameraFilesCmd(String topic, String op) {
        super(topic, op);
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        int num = fileType;
        // A type outside 0..3 is sent as TYPE_PHOTO; e.g. fileType 7 is sent as "1".
        if (num < TYPE_ALL || num > TYPE_OTHER) {
            num = TYPE_PHOTO;
        }

        params.put("type", String.valueOf(num));
        params.put("num", String.valueOf(fileNum));
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // A missing type reads back as TYPE_ALL and a missing path as an empty string.
        fileType = jsonParams.optInt("type", TYPE_ALL);
        path = jsonParams.optString("path");
        return 0;
    }

    public String getPath() {
        return path;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

}
