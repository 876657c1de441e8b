package com.bririrex.app.ui.util;

import com.bririrex.app.sdk.bz.device.model.CameraState;

/**
 * The event-video lengths offered by the settings (R.array.fetch_video_modes): position p records
 * 5 (p+1) seconds before and as many after the event.
 */
public class VideoParamUtils {
    private static final int STEP_SECONDS = 5;
    private static final int MODES = 3;

    /** {seconds before, seconds after} of the option at position. */
    public static int[] getEventTimes(int position) {
        int p = Math.max(0, Math.min(position, MODES - 1));
        return new int[]{STEP_SECONDS * (p + 1), STEP_SECONDS * (p + 1)};
    }

    /** The option matching the camera's current event times, the first when none matches. */
    public static int getFetchVideoIndex(CameraState cs) {
        for (int p = 0; p < MODES; p++) {
            int[] t = getEventTimes(p);
            if (cs.eventBeforeTime == t[0] && cs.eventAfterTime == t[1]) return p;
        }
        return 0;
    }
}
