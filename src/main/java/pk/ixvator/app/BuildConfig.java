package pk.ixvator.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pk.ixvator.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "4.5.0-48";
  // Fields from build type: release
  public static final String TimeAppEndpoint = System.getProperty("timeapp.endpoint", "https://portal.example/mobile");
  public static final String TimeAppScheme = "timeapp";
  public static final String TimeAppFileProvider = "pk.ixvator.mobile.fileprovider";
  public static final String[] TimeAppFirebaseChannels = {"timeapp-global","timeapp"};
}
