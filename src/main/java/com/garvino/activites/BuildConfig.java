package com.garvino.activites;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.garvino.activites";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "360";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.3.2";

  public static final boolean DEBUG = false;
  @Deprecated
  public static final String PACKAGE_NAME = "com.garvino.activites";
}
