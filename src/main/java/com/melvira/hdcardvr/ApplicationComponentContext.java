/*
 * Lets code get the app-wide dependency-injection component from whatever implements this
 * interface.
 */
package com.melvira.hdcardvr;

import com.melvira.hdcardvr.di.ApplicationComponent;

public interface ApplicationComponentContext {

    ApplicationComponent getComponent();
}
