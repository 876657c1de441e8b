package com.bririrex.app.sdk.api;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.transport.constant.RequestMethod;
import com.bririrex.app.sdk.transport.model.CmdRequest;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.transport.model.TransportRsp;
import com.bririrex.app.sdk.utils.iovudp.HotHttpTransport;

/** Sends a keep-alive command on the camera's session; the answer's faultNo (-1 unreachable). */
public class RemoteApi {
    public static TransportRsp sendCmd(CameraDevice d, ApiCmd cmd, String params) {
        TransportRsp rsp = new TransportRsp();
        rsp.faultNo = -1;
        if (d == null) return rsp;
        try {
            HotHttpTransport t = new HotHttpTransport();
            HttpConnInfo info = new HttpConnInfo();
            info.host = Hosts.camera(d.getIpAddr());
            info.port = d.port > 0 ? d.port : RequestMethod.httpPort;
            t.init(info);
            CmdRequest r = new CmdRequest(d);
            r.name = cmd.cmdName;
            r.params = params == null ? "" : params;
            CmdResult res = t.sendSynCmd(r);
            if (res != null) {
                rsp.faultNo = res.faultNo;
                rsp.dataStr = res.dataStr;
            }
        } catch (Exception ignored) {
            // unreachable: faultNo stays -1
        }
        return rsp;
    }
}
