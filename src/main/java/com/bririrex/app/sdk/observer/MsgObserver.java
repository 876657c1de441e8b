package com.bririrex.app.sdk.observer;

import com.bririrex.app.sdk.message.MessageListener;

/** A message listener that watches the module's state messages. */
public interface MsgObserver extends MessageListener {
}
