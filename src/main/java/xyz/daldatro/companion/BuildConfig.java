package xyz.daldatro.companion;

public final class BuildConfig {
  public static final String APPLICATION_ID = "xyz.daldatro.companion.pilot";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 405000;
  public static final String VERSION_NAME = "0.45.0-pilot-debug";
  public static final boolean PILOT_BUILD = true;
  public static final String DALDATRO_ORIGIN = "https://origin.example";
}
