package com.bririrex.app.sdk.transport.phraser;

import com.bririrex.app.sdk.transport.model.CmdResult;

/** Turns a raw reply with its HTTP code into a result. */
public interface RspPhraser {
    CmdResult phrase(String rsp, int httpCode);
}
