/*
 * Sends one keep-alive command at a time to a camera's HTTP server over a fresh HotHttpTransport
 * and returns a TransportRsp. faultNo is -1 when there is no device or the exchange throws. For
 * MAIL_CMD with faultNo 0 and data present, the data is parsed as mailbox JSON. The mailbox
 * handling updates the camera's record state and downloads each captured picture into its album
 * folder, and it reports both through the managers.
 */
package com.bririrex.app.sdk.api;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.transport.constant.RequestMethod;
import com.bririrex.app.sdk.transport.model.CmdRequest;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.transport.model.TransportRsp;
import com.bririrex.app.sdk.utils.iovudp.HotHttpTransport;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
            // A port of 0 or below falls back to RequestMethod.httpPort; for example, d.port 0
            // uses the default HTTP port.
            info.port = d.port > 0 ? d.port : RequestMethod.httpPort;
            t.init(info);
            CmdRequest r = new CmdRequest(d);
            r.name = cmd.cmdName;
            // A null params argument is sent as an empty string.
            r.params = params == null ? "" : params;
            CmdResult res = t.sendSynCmd(r);
            if (res != null) {
                rsp.faultNo = res.faultNo;
                rsp.dataStr = res.dataStr;
                // faultNo and dataStr are copied before the mailbox is read, so a JSON or download
                // failure caught below leaves rsp with those copied values, not -1.
                if (cmd == ApiCmd.MAIL_CMD && res.faultNo == 0 && res.dataStr != null) readMailbox(d, new JSONObject(res.dataStr));
            }
        } catch (Exception ignored) {
            // unreachable: faultNo stays -1
        }
        return rsp;
    }

    /**
     * The camera's news in its mailbox: its record state (264449 when it changed) and the pictures it
     * captured, fetched into its album folder and the album (198145 with each one's path).
     */
    static void readMailbox(CameraDevice d, JSONObject mail) throws Exception {
        SdkManager sdk = SdkManager.getInstance();
        // An absent "record" key leaves the state alone. The message is sent only on a change:
        // stored true with mail false sets it false and notifies false.
        if (mail.has("record") && mail.optBoolean("record") != d.state.recordEnable) {
            d.state.recordEnable = mail.optBoolean("record");
            sdk.devMgr.notifyMsg(264449, d.state.recordEnable);
        }
        JSONArray captures = mail.optJSONArray("captures");
        Exception failed = null;
        // With no "captures" array the loop does not run.
        for (int i = 0; captures != null && i < captures.length(); i++) {
            try {
                String name = captures.getString(i);
                // Names containing "/" are skipped, so each file lands directly in the album
                // folder and the URL carries a single name.
                if (name.contains("/")) continue;
                // The name is appended as is, so the path lands inside that folder only when
                // getDirPath ends with a separator.
                File f = new File(PathUtils.getDirPath(d, 0) + name);
                try (InputStream in = new URL(Hosts.cameraUrl(d.buildDownloadUrl(name))).openStream()) {
                    // An existing file with the same name is overwritten.
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                sdk.deviceManager.saveSnapshot(f, false, d);
                sdk.fileMgr.notifyMsg(198145, f.getPath());
            } catch (Exception e) {
                // One failed picture does not stop the rest; only the most recent failure is kept.
                failed = e;
            }
        }
        // Rethrown after every capture has been tried, so sendCmd's catch still sees the failure.
        if (failed != null) throw failed;
    }
}
