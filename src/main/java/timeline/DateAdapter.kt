package timeline

import app.playback.timeline2.PlaybackDateAdapter

/** The day list of the time-ruler playback is PlaybackDateAdapter, under the name its caller uses. */
typealias DateAdapter = PlaybackDateAdapter
