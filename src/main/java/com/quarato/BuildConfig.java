package com.quarato;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quarato";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "9.0";
  public static final int VERSION_CODE = 86;
  
  // The system property quarato.backend (e.g. http://127.0.0.1:8080/) points both hosts at one local backend.
  public static final String hostAPI = System.getProperty("quarato.backend", "https://driver-backend.example/") + "api/";
  public static final String newHostAPI = System.getProperty("quarato.backend", "https://api.rides.example/");
}
