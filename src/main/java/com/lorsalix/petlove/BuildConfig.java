package com.lorsalix.petlove;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.lorsalix.petlove";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL = "xiaomi";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "1.0.5";
}
