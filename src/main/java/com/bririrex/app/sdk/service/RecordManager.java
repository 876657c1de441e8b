package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.message.MessageDispatcher;
import com.bririrex.app.sdk.prefs.PrefsStore;

/**
 * The phone-side recording of the live view (messages 1114117/1114118: recording started /
 * stopped); saveCurrentSegment keeps the segment being recorded, as on a crash.
 */
public class RecordManager extends MessageDispatcher {
    public static final int MSG_RECORD_STARTED = 1114117;
    public static final int MSG_RECORD_STOPPED = 1114118;
    private volatile long segmentStart;

    public void startSegment() {
        segmentStart = System.currentTimeMillis();
        notifyMessage(MSG_RECORD_STARTED, segmentStart);
    }

    public boolean isRecording() { return segmentStart != 0; }

    /** Closes the segment being recorded and keeps its span; with crashed, marks it as cut short. */
    public void saveCurrentSegment(boolean crashed) {
        if (segmentStart == 0) return;
        long now = System.currentTimeMillis();
        try {
            PrefsStore.put("record_last_segment_tagstring", segmentStart + "-" + now + (crashed ? ":cut" : ""));
        } catch (Exception ignored) {
            // no module context: nothing to keep it in
        }
        segmentStart = 0;
        notifyMessage(MSG_RECORD_STOPPED, now);
    }
}
