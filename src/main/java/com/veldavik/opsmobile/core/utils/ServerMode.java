/*
 * Integer codes for the server environments, numbered 1 to 5 with no two the same.
 */
package com.veldavik.opsmobile.core.utils;

public class ServerMode {

    public static final int PRODUCTION = 1;
    public static final int STAGING = 2;
    public static final int DEVELOPMENT = 3;
    public static final int PRODUCTION_CA = 4;
    public static final int PRODUCTION_UK = 5;

}
