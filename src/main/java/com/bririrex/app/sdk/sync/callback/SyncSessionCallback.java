/*
 * Routes a camera command's reply to the background service: a successful JSON reply to an event
 * query, front or rear, has its file list handed to the service's download queue.
 */
package com.bririrex.app.sdk.sync.callback;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.cmd.SessionCallback;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.utils.VLog;

/** The background service's session callback: an event query's reply goes to its download queue. */
public class SyncSessionCallback implements SessionCallback {
    @Override
    public void onResult(CameraDevice device, CommandType type, CmdResult result) {
        VLog.v("SyncSessionCallback", type + " -> " + (result == null ? "null" : result.faultNo));
        BgProcessService service = BgProcessService.getInstance();
        // Nothing happens when the service isn't running, the result is missing, it carries a
        // nonzero faultNo, or it isn't a JSON reply.
        if (service == null || result == null || result.faultNo != 0 || !(result instanceof CmdResponse)) return;
        if (type == CommandType.RES_EVENT_QUERY || type == CommandType.RES_EVENT_QUERY_REAR) {
            service.downloadQueue.addEvents(device, ((CmdResponse) result).json);
        }
    }
}
