/*
 * Holds two custom permission names as string constants, one for reading and one for writing.
 */
package com.melvira.hdcardvr;

public final class Manifest {
    public static final class permission {
        public static final String READ = "com.cre_app.apps.data.permission.READ";
        public static final String WRITE = "com.cre_app.apps.data.permission.WRITE";

    }
}
