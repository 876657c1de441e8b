package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.prefs.PrefsStore;

/** Whether the feedback has an unread reply. */
public class FeedbackManager {
    public boolean hasNewFeedback() { return (Boolean) PrefsStore.get("feedback_new_reply_tagboolean", false); }

    public void setNewFeedback(boolean has) { PrefsStore.put("feedback_new_reply_tagboolean", has); }
}
