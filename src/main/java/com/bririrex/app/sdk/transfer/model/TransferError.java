package com.bririrex.app.sdk.transfer.model;

/** Why a transfer failed: an HTTP status or -1 for no connection, with the message. */
public class TransferError {
    public final int code;
    public final String message;

    public TransferError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() { return code + ": " + message; }
}
