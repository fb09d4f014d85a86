package com.lorderel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorderel.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lorderel";
  public static final int VERSION_CODE = 164;
  public static final String VERSION_NAME = "6.6.0";
  public static final String FLAVOR_AUDIOBOOKS_NOW = "lorderel";
  public static final String FLAVOR_AUDIOBOOK_LENDER = "audiobooklender";
  public static final String SERVER_URL = "shop.example";
}
