/*
 * A one-method callback that takes a result object and returns an object.
 */
package com.bririrex.app.sdk.callback;

public interface ResultCallback {
    Object onResult(Object result);
}
