/*
 * Sends several video paths under numbered keys in one MULTI_COVER_FIGURE PUT, then records the
 * reply's status as two flags and, for one errno, a returned path.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 多视频封面 命令
 */
public class MultiVideoCoverCmd extends BaseCmd {

    public boolean statusOk;
    public boolean statusFailed;
    public String path;
    public List<String> paths = new ArrayList<>();

    public MultiVideoCoverCmd() {
        super("MULTI_COVER_FIGURE", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        // Keys follow list order, so paths a, b give path_0=a and path_1=b; an empty list gives an
        // empty map.
        for (int i = 0; i < paths.size(); i++) {
            params.put("path_" + i, paths.get(i));
        }
        return params;
    }

    @Override
    public int parseResponse(JSONObject response) {
        // Status 0 sets statusOk, 1 sets statusFailed, and any other or missing value leaves both
        // false.
        int status = response.optInt("status", -1);
        statusOk = status == 0;
        statusFailed = status == 1;
        // 仅在标志为 11 时读取返回的封面路径
        if (getErrno() == 11) {
            path = response.optString("path");
        }
        return 0;
    }

    public String getPath() {
        return path;
    }

    public boolean getStatusFailed() {
        return statusFailed;
    }

    public boolean getStatusOk() {
        return statusOk;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }
}
