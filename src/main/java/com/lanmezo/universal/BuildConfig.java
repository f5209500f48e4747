package com.lanmezo.universal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
    public static final boolean VERSION_SNAPSHOT = false;
    public static final String GIT_SHA = "8d5cabb6";
    public static final String BUILD_DATE = "2019-12-18 16:57:52 UTC";
    public static final String BUILD_TYPE = "release";
  @Deprecated
  public static final String APPLICATION_ID = "com.lanmezo.universal";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4020100;
  public static final String VERSION_NAME = "4.2.1";
    public static final int VERSION_MAJOR = 4;
    public static final int VERSION_MINOR = 2;
    public static final int VERSION_PATCH = 1;
    public static final int VERSION_BUILD = 0;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanmezo.universal";
}
