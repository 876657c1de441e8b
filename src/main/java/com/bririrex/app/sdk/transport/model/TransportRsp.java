package com.bririrex.app.sdk.transport.model;

/** A keep-alive command's answer. */
public class TransportRsp extends CmdResult {
}
