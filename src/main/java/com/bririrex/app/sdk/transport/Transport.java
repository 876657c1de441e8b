/*
 * Declares how the module talks to a camera: set up from connection info, send a command and wait
 * for its result, and download a file to a destination through a callback.
 */
package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.transport.model.Command;
import com.bririrex.app.sdk.transport.model.ConnInfo;

import java.io.File;

/** A way of talking to a camera: commands and file transfers. */
public interface Transport {
    void init(ConnInfo connInfo) throws TransportException;

    CmdResult sendSynCmd(Command cmd);

    void download(String url, File destFile, DownloadCallback callback, boolean retryIfFailed);

    ConnInfo getConInfo();
}
