package com.minovel.duplikat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.minovel.duplikat.le";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "le";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.28";
}
