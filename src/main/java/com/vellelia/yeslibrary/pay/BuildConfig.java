package com.vellelia.yeslibrary.pay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.vellelia.yeslibrary.pay";
  public static final String BUILD_TYPE = "release";
}
