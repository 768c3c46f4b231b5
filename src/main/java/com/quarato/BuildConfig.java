package com.quarato;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quarato";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "9.0";
  public static final int VERSION_CODE = 86;
  
  public static final String hostAPI = "https://driver-backend.example/api/";
  public static final String newHostAPI = "https://api.rides.example/";
}
