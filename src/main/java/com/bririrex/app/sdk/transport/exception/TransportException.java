/*
 * A checked exception for transport failures, carrying a message, an underlying cause, or both.
 */
package com.bririrex.app.sdk.transport.exception;

public class TransportException extends Exception {
    public TransportException(String msg) { super(msg); }

    public TransportException(String msg, Throwable cause) { super(msg, cause); }

    public TransportException(Throwable cause) { super(cause); }
}
