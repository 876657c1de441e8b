package com.bririrex.app.sdk.api;

/** The keep-alive's commands to a camera, by the name its HTTP server takes. */
public enum ApiCmd {
    MAIL_CMD("check_mailbox");

    public final String cmdName;

    ApiCmd(String cmdName) { this.cmdName = cmdName; }
}
