package com.elritec.metalstorm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elritec.metalstorm";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.41.520810394";
  public static final int VERSION_CODE = 520810394;
}
