/*
 * Build-time constants for the app: debug flag, application id, build type, flavor and version
 * code/name.
 */
package com.rentalia.yingyuword;

public final class AppConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.rentalia.yingyuword";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 1304;

  public static final String VERSION_NAME = "1.3.4";
}
