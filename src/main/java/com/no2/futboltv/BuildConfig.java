package com.no2.futboltv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.no2.futboltv";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.0";
  public static final int VERSION_CODE = 10;
}
