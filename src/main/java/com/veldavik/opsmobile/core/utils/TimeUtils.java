/*
 * Returns the current time as milliseconds since the Unix epoch.
 */
package com.veldavik.opsmobile.core.utils;

import java.util.Date;

public class TimeUtils {

    public static long getCurentTime() {

        Date now = new Date();
        return now.getTime();
    }

}
