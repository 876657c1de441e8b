/*
 * Extends a camera command with its type, numeric code, body and HTTP method, which starts as
 * RequestMethod's default, GET (0).
 */
package com.bririrex.app.sdk.transport.model;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.transport.constant.RequestMethod;

/** A typed command with its method and body. */
public class CmdRequest extends Command {
    public CommandType cmdType;
    public int cmdCode;
    public String body;
    public int requestMethod = RequestMethod.defaultMethod;

    public CmdRequest(CameraDevice device) {
        super(device);
    }
}
