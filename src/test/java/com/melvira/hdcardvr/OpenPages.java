package com.melvira.hdcardvr;

import android.app.Activity;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages a test opens, ended by its tear-down as Back ends them: a page left open keeps its
 * models registered with the app's shared state, and they act on the next test's camera and screens.
 */
public final class OpenPages {
    private final List<ActivityController<?>> pages = new ArrayList<>();

    /** Sets the page up as the system starts it, and keeps it to end. */
    public <T extends Activity> ActivityController<T> open(ActivityController<T> page) {
        pages.add(page.setup());
        return page;
    }

    /** Ends the pages kept, the last opened first. */
    public void endAll() {
        for (int i = pages.size() - 1; i >= 0; i--) pages.get(i).pause().stop().destroy();
        pages.clear();
    }
}
