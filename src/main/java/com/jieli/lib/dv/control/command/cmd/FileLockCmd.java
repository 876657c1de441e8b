/*
 * Locks or unlocks one file on the device; lockFile sets the path and the target state, which go
 * out as path and status.
 */
package com.jieli.lib.dv.control.command.cmd;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.command.base.BaseCmd;

import org.json.JSONObject;

/**
 * 加锁文件/解锁文件
 */
public class FileLockCmd extends BaseCmd {

    public boolean locked;
    public String path;

    public FileLockCmd() {
        super("FILE_LOCK", "PUT");
    }

    @Override
    public ArrayMap<String, String> getParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("path", path);
        params.put("status", locked ? "1" : "0");
        return params;
    }

    @Override
    public int parseResponse(JSONObject jsonParams) {
        // The reply updates only locked, from status "1"; path stays as the caller set it.
        locked = "1".equals(jsonParams.optString("status"));
        return 0;
    }

    public boolean isLocked() {
        return locked;
    }

    public void lockFile(String path, boolean lock) {
        this.path = path;
        this.locked = lock;
    }
}
