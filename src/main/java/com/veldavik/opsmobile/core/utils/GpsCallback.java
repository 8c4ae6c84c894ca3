/*
 * Receives GPSUtil's result: a fix, null when none arrived, or a timeout.
 */
package com.veldavik.opsmobile.core.utils;

import com.veldavik.opsmobile.core.common.GpsLocation;

public interface GpsCallback {
  void timedOut();
  void locationCallback(GpsLocation location);
}
