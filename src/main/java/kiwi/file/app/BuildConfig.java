package kiwi.file.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kiwi.file.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "v2.5";
  public static final int VERSION_CODE = 43;
}
