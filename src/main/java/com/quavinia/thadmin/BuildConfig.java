package com.quavinia.thadmin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selvozo.app";
  public static final String BUILD_TYPE = "release";
  public static final String SERVER_ORIGIN = "https://server.example";
  public static final String PREFIX = "/th";
  public static final String SOCKET_PATH = "/th/socket.io";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "2.1.12";
}
