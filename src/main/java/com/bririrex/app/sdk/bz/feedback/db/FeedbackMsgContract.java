package com.bririrex.app.sdk.bz.feedback.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table feedbackmsg of the module's provider: the feedback replies. */
public class FeedbackMsgContract {
    public static final String PATH = "feedbackmsg";
    public static final String TABLE = "feedbackmsg";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
