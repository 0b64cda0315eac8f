package com.evlavo.kanal3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evlavo.kanal3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kanal3";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.0.5";
  public static final String CATALOG_URL = "https://tvapp.example/api/catalog";
  public static final String LOGIN_URL = "https://tvapp.example/api/login";
  public static final String VERSION_URL = "https://tvapp.example/app/version";
}
