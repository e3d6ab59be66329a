package jp.co.solritec.vscamera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.solritec.vscamera";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "forGlobal";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.2.0(10)";
}
