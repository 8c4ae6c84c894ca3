package com.veldavik.opsmobile.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.veldavik.opsmobile.core";
  public static final String BUILD_TYPE = "release";
  public static final String DEBUG_HOST_NAME = "https://mobile.us-east-1.dev.ops-backend.example";
  public static final int DEBUG_NETWORK_TIMEOUT = 10000;
  public static final int DEBUG_SERVER_MODE = 3;
  public static final boolean DEBUG_PRINTING_ENABLED = true;
}
