package jp.melvoza.game.android.ahg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.melvoza.game.android.ahg";
  public static final String BUILD_TYPE = "production";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "3.0.1";
}
