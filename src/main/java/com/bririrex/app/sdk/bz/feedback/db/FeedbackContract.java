package com.bririrex.app.sdk.bz.feedback.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.DataProvider;

/** Table feedback of the module's provider: the user's feedback. */
public class FeedbackContract {
    public static final String PATH = "feedback";
    public static final String TABLE = "feedback";
    public static final Uri CONTENT_URI = DataProvider.BASE_URI.buildUpon().appendPath(PATH).build();
}
