/*
 * Lets a view ask its host to show a given fragment.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.support.v4.app.Fragment;

public interface ChangeFragmentExecutor {
    void changeFragment(Fragment fragment);
}
