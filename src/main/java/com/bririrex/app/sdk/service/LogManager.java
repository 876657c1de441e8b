package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.utils.VLog;

/** The module's log files: flushLogs writes out what is pending before the process goes. */
public class LogManager {
    public void flushLogs() {
        VLog.flush();
    }
}
