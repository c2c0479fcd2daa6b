package com.example.placeholder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.supervisorapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final String APP_ENVIRONMENT = "production";
  public static final boolean FIREBASE_ENABLED = true;
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String BASE_HOST = "https://api.example-app.example/";
  public static final String DEEP_LINK_HOST = "sample-app.example";
}
