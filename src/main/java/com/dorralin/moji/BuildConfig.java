package com.dorralin.moji;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorralin.moji";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_STORE_BUILD = false;
  public static final String APP_BEIAN_NUMBER = "豫ICP备2026043382号-3A";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "0.4.2";
}
