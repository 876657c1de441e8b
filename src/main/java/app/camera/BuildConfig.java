package app.camera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.cameraapp";
  public static final String BUILD_TYPE = "release";
}
