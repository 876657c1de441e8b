package com.bririrex.app.sdk.message;

/** Receives the module's messages (ids in GlobalMsgID); true when handled. */
public interface MessageListener {
    boolean msgArrival(int msgId, Object data);
}
