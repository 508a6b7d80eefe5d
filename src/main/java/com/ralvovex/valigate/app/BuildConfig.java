package com.ralvovex.valigate.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "total";

  public static final String APPLICATION_ID = "com.example.lubscan";

  public static final String THEME = "total";

  public static final String VALIGATE_APP_ID = "VALIGATE_APP_ID_PLACEHOLDER";

  public static final String VALIGATE_VERSION = "3.8.8";

  public static final boolean IS_LOGIN_ENABLED = false;

  public static final boolean USE_BRANDED_LOCALIZATIONS = false;

  public static final boolean USE_LOGO = false;

  public static final boolean IS_CUSTOM_CUSTOMER_REACTION_ENABLED = true;

  public static final int VERSION_CODE = 130;

  public static final String VERSION_NAME = "4.5.8(20250227)";
}
