/*
 * Reports whether strictly more than the given number of milliseconds has passed since the
 * previous call, or since construction for the first call; every call restarts the interval.
 */
package com.melvira.support.time;

import java.util.Date;

public class LongEnough {
    private Date mLast = new Date();
    private long mEnoughDuration;

    public LongEnough(long durationInMS) {
        mEnoughDuration = durationInMS;
    }

    public boolean longEnough() {
        Date now = new Date();
        boolean longEnough = (now.getTime() - mLast.getTime()) > mEnoughDuration;
        mLast = now;
        return longEnough;
    }
}
