package com.evlavo.mfstream;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evlavo.kanal3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kanal3";
  public static final int VERSION_CODE = 10000075;
  public static final String VERSION_NAME = "1.0.0.75";
  public static final String BASE_URL = "https://tvchannel.example";
  public static final boolean FLAT_NEWEST = true;
  public static final String SYNC_APP = "kanal3";
}
