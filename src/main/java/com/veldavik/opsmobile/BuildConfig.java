package com.veldavik.opsmobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.veldavik.opsmobile";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.10.82";
    public static final int VERSION_CODE = 213808;
}
