package tech.cytetro.kit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.cytetro.kit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "3.0";
  // Field from default config.
  public static final String AIQKIT_API_REST_LOG_LEVEL = "";
  // Field from default config.
  public static final String AIQKIT_API_VERSION = "3.0";
  // Field from default config.
  public static final int APP_VERSION_CODE = 4080074;
  // Field from default config.
  public static final String LEGAL_URL = "http://trigger.vendor.example/app/legal.php";
}
