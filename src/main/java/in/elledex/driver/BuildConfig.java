package in.elledex.driver;

public final class BuildConfig {
  public static final String APPLICATION_ID = "in.elledex.driver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "driver";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";
  public static final String APP_URL = "https://driver-portal.example/driver/";
  public static final boolean DEBUG = false;
}
