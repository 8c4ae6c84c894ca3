/*
 * Requests fixes from the GPS provider and reports the first one accurate to 12 m or better
 * through a GpsCallback. start registers a listener and posts a 45-second fallback that, if no fix
 * arrived, stops updates and reports null; in timed mode a per-second counter instead ends the
 * search after 21 ticks by reporting timedOut. A good fix cancels the timers and the updates. If
 * GPS is off, start asks the user to enable it, which needs the context to be an Activity.
 */
package com.veldavik.opsmobile.core.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.veldavik.opsmobile.core.ActivityHelper;
import com.veldavik.opsmobile.core.common.GpsLocation;

public class GPSUtil {
  private final static int TIMEOUT_SEC = 20;
  public static final float DESIRED_ACCURACY = 12;

  private Context context;
  private GpsLocation mLocation;
  private LocationManager mlocManager;
  private GpsRunnable mGpsRunnable;

  private Handler handler;
  /**
   * Set once an accurate fix arrives; the 45-second fallback checks it so it never reports null
   * after a success.
   */
  boolean locationFound = false;
  boolean timed = false;
  private LocationListener gpsLocListener;
  private GpsCallback gpsCallback;

  public GPSUtil(GpsCallback callback, Context c, boolean timed) {
    this.gpsCallback = callback;
    this.context = c;
    this.handler = new Handler();
    this.timed = timed;
  }

  public boolean start() {
    gpsLocListener = new MyGPSLocationListener();
    mLocation = null;
    mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    mGpsRunnable = new GpsRunnable();
    boolean success = false;

    boolean isGPSEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    // check for GPS settings.
    if (isGPSEnabled) {
      // Updates are requested every 10 ms with no distance filter, so the listener sees fixes as
      // often as the provider delivers them.
      long minTime = 10; // In milliseconds - interval for location updates
      mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, gpsLocListener);
      success = true;
      handler.postDelayed(mGpsRunnable, 45000);
      if (timed) {
        ((MyGPSLocationListener) gpsLocListener).startTimer();
      }
    } else {
      // The cast throws ClassCastException when the context is not an Activity.
      Activity act = (Activity) context;
      new ActivityHelper(act).showPromptForEnablingGPS();
    }
    return success;
  }


  public static boolean isGPSEnabled(Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  public class GpsRunnable implements Runnable {
    public void run() {
      if (!locationFound) {
        mlocManager.removeUpdates(gpsLocListener);
        //no location was found, so mLocation is still null here
        gpsCallback.locationCallback(mLocation);
      }
    }
  }


  public class MyGPSLocationListener implements LocationListener {

    /**
     * Incremented once per second by Timer; on the 21st tick it exceeds TIMEOUT_SEC (20) and the
     * search ends, also cancelling the 45-second fallback.
     */
    private int secondsPassed = 0;
    private Handler serviceHandler;

    public void startTimer() {
      serviceHandler = new Handler();
      Timer r = new Timer();
      serviceHandler.postDelayed(r, 1000);
    }

    private class Timer implements Runnable {
      public void run() {
        secondsPassed++;
        if (secondsPassed > TIMEOUT_SEC) {
          stopTimer();
        } else {
          serviceHandler.postDelayed(this, 1000);
        }
      }
    }

    private void stopTimer() {
      mlocManager.removeUpdates(gpsLocListener);
      handler.removeCallbacks(mGpsRunnable);
      gpsCallback.timedOut();
    }

    /**
     * Fixes less accurate than DESIRED_ACCURACY are ignored and the search continues.
     */
    public void onLocationChanged(Location loc) {
      if (loc.getAccuracy() <= DESIRED_ACCURACY) {
        //done looking for location
        locationFound = true;
        mlocManager.removeUpdates(gpsLocListener);
        handler.removeCallbacks(mGpsRunnable);
        // serviceHandler exists only after startTimer ran, that is, in timed mode.
        if (serviceHandler != null) {
          serviceHandler.removeCallbacksAndMessages(null);
        }
        mLocation = new GpsLocation();
        mLocation.setLatitude(loc.getLatitude());
        mLocation.setLongitude(loc.getLongitude());
        mLocation.setAccuracy(loc.getAccuracy());
        mLocation.setTime(loc.getTime());
        gpsCallback.locationCallback(mLocation);
      }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  }
}
