/*
 * Deletes files on the device: each name in files becomes its own numbered param, and the reply
 * reports whether the deletion succeeded.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 删除文件
 */
public class DeleteFilesCmd extends BaseCmd {

    public List<String> files;
    public boolean success;
    public String path;

    public DeleteFilesCmd() {
        super("FILES_DELETE", "PUT");
        files = new ArrayList<>();
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        // Keys follow list order, e.g. [a.mp4, b.jpg] gives path_0=a.mp4 and path_1=b.jpg; an
        // empty list sends an empty param object, and files must not be null here.
        for(int i = 0; i < files.size(); i++){ //文件名称key：path_0,  文件名称value：a.mp4
            params.put("path_"+i, files.get(i));
        }
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        success = "1".equals(jsonParams.optString("status"));
        // errno is set by fromJson before this runs; for errno 11 the reply's path is kept and
        // success is forced to false whatever status said.
        if (getErrno() == 11) {
            path = jsonParams.optString("path");
            success = false;
        }
        return 0;
    }

    public String getPath() {
        return path;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }
}
