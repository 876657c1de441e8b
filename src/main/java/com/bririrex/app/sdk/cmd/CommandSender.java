/*
 * Each call builds a fresh HotHttpTransport aimed at the camera's host (passed through
 * Hosts.camera) and port, wraps the command in a CmdRequest, and sends it synchronously on the
 * caller's thread. send and sendCommand both go through sendWithCallback with no callback. Any
 * exception is logged and swallowed, so failures reach callers only as the result's faultNo. The
 * steps run in a set order: result, then session update, then callback.
 */
package com.bririrex.app.sdk.cmd;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.transport.constant.RequestMethod;
import com.bririrex.app.sdk.transport.model.CmdRequest;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.HotHttpTransport;

import org.json.JSONObject;

/**
 * Sends a command to a camera over HTTP and returns its result (faultNo -1 when the camera can't
 * be reached). A login result's session id is kept on the device.
 */
public class CommandSender {
    private static final String TAG = "CommandSender";

    public static CmdResult send(CameraDevice device, CommandType type, Object params) {
        return sendWithCallback(device, type, params, null);
    }

    public static CmdResult sendCommand(CameraDevice device, CommandType type, Object params) {
        return send(device, type, params);
    }

    public static CmdResult sendWithCallback(CameraDevice device, CommandType type, Object params, SessionCallback callback) {
        CmdResult result = null;
        if (device != null) {
            try {
                HotHttpTransport transport = new HotHttpTransport();
                HttpConnInfo info = new HttpConnInfo();
                info.host = Hosts.camera(device.ipAddr);
                // A port of zero or less falls back to RequestMethod.httpPort.
                info.port = device.port > 0 ? device.port : RequestMethod.httpPort;
                transport.init(info);
                CmdRequest request = new CmdRequest(device);
                request.cmdType = type;
                request.cmdCode = type.code;
                request.name = type.cmdName;
                // With null params the request is a GET with an empty body; otherwise it is a POST
                // whose body is params.toString().
                request.params = params == null ? "" : params.toString();
                request.requestMethod = params == null ? RequestMethod.GET : RequestMethod.POST;
                result = transport.sendSynCmd(request);
            } catch (Exception e) {
                VLog.e(TAG, "send " + type + " failed", e);
            }
        }
        // A null device or a thrown exception leaves result null; it is replaced here, so callers
        // never receive null.
        if (result == null) {
            result = new CmdResult();
            result.faultNo = -1;
        }
        // The session id is updated only after a successful login that returned data. optString
        // keeps the old sessionId when "sessionid" is absent, and bad JSON is ignored. With a null
        // device the result's faultNo is -1, so this branch is skipped and device is never
        // dereferenced.
        if (type == CommandType.DEV_LOGIN_SESSION_REQ && result.faultNo == 0 && result.dataStr != null) {
            try {
                device.sessionId = new JSONObject(result.dataStr).optString("sessionid", device.sessionId);
            } catch (Exception ignored) {
            }
        }
        // The callback runs after the session update, so it sees the new sessionId. It may receive
        // a null device.
        if (callback != null) callback.onResult(device, type, result);
        return result;
    }
}
