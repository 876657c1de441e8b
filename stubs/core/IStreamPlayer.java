/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package core;

/** A stream from the camera (live view or playback). */
public interface IStreamPlayer {
    boolean close();
}
