package lina.channel.ldc.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lina.channel.ldc.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 99;
  public static final String VERSION_NAME = "1.1.40";

  // Fields from build type: release
  public static final boolean IS_DEBUG_MODE = false;
  public static final String API_URL = "https://api.insurer.example/";
  public static final String MOBILE_WEB_URL = "https://m.insurer.example/";
  public static final String AHNLAB_LICENSE = "";
  public static final Boolean DEBUG_MODE = false;
  public static final String CERT_HOST = "solution.insurer.example";
  public static final String TMS_URL = "http://203.0.113.100/msg-api/";
  public static final String APPIRON_URL = "https://solution.insurer.example/appiron-inspect/authCheck.call";
}
