package com.bravimex.scanner.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravimex.scanner.gender";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "genderGplay";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "4.0.2";
  // Fields from product flavor: gender
  public static final String FLAVOR_app = "gender";
  // Fields from product flavor: gplay
  public static final String FLAVOR_market = "gplay";
}
