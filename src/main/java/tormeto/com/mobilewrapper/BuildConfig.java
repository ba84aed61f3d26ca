package tormeto.com.mobilewrapper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meldazo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meldazo";
  public static final int VERSION_CODE = 3003;
  public static final String VERSION_NAME = "3.3";
}
