/*
 * A final class with no fields or methods, so it cannot be subclassed.
 */
package com.quasalor.vpnkit;

public final class EmptyMarker {
}
