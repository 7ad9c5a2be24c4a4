package com.jalvevel.lightteam;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jalvevel.lightteam";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 464;
  public static final String VERSION_NAME = "1.3.71";
}
