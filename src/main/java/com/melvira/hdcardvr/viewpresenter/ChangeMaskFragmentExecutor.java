/*
 * Lets a view hand its host a fragment to show as the mask fragment.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.support.v4.app.Fragment;

public interface ChangeMaskFragmentExecutor {
    void changeMaskFragment(Fragment fragment);
}
