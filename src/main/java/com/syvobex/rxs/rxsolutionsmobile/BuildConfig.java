package com.syvobex.rxs.rxsolutionsmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvobex.rxs.rxsolutionsmobile1";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.10.01";
  public static final int VERSION_CODE = 11001;
}
