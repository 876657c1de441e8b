/*
 * Lets a view ask its host to start another ContainerActivity with a given Intent.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.content.Intent;

public interface ChangeActivityExecutor {
    void changeActivity(Class<? extends ContainerActivity> clazz, Intent extras);
}
