package com.gartalin.app.tectotrak;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gartalin.app.tectotraklite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "trial";
  public static final int VERSION_CODE = 120014;
  public static final String VERSION_NAME = "7.2";
  public static final int AREA_LIMIT = 2;
  public static final String FULL_APP_PACKAGE = "com.gartalin.app.tectotrak";
  public static final String BUILD_TIME = "2020-12-09T21:26Z";
}
