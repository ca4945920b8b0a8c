package com.quanoro.nativeapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "online.mykrew.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 23;

  public static final String VERSION_NAME = "1.1.13";

  public static final String API_URL = "https://app.example/api";

  public static final String WS_URL = "wss://app.example/ws";
}
