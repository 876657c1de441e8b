// Stand-in for the old libVLC-Android Util (not served by any registry): the SDK-level check the callers use.
package org.videolan.libvlc;

import android.os.Build;

public class Util {
    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
