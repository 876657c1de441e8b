/*
 * Stand-in for a piece of the JieLi DV SDK, which no registry serves (see README, "Stand-ins").
 * Only the members the project calls; written from those callers.
 */
package media;

/** The file a playback stream is showing. */
public class MediaInfo extends model.MediaInfo {
}
