package de.peltezo.owa.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "de.peltezo.owa.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oewa";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.7.6-rc";
}
