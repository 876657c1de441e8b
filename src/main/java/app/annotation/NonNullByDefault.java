/*
 * Marker interface carrying javax ParametersAreNonnullByDefault and declaring no members.
 */
package app.annotation;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface NonNullByDefault {
}
