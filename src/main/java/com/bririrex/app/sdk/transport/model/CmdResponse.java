package com.bririrex.app.sdk.transport.model;

import org.json.JSONObject;

/** A result whose reply was JSON. */
public class CmdResponse extends CmdResult {
    public JSONObject json = new JSONObject();
}
