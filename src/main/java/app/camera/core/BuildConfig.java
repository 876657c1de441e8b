package app.camera.core;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    /**
     * applicationID
     */
    public static final String APPLICATION_ID = "com.drameria.acase";
    public static final String BUILD_TYPE = "release";
}
