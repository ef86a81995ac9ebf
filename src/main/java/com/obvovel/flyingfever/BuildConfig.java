package com.obvovel.flyingfever;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvovel.flyingfevercn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidChina";
  public static final int VERSION_CODE = 2126;
  public static final String VERSION_NAME = "11.1.0";
  // Fields from product flavor: androidChina
  public static final String FLAVOR_platform = "android";
  public static final String FLAVOR_type = "china";
  public static final String facebook_app_id = "UNDEFINED_CHINA";
  public static final boolean IS_AMAZON = false;
  public static final boolean IS_HUAWEI = false;
}
