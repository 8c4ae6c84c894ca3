/*
 * Holds a latitude, longitude, accuracy and timestamp from a GPS fix. Latitude and longitude are
 * boxed Doubles that stay null until a constructor or setter assigns them, and isSet() checks
 * exactly that. Accuracy and time are primitives that default to zero.
 */
package com.veldavik.opsmobile.core.common;

/**
 * Simple POJO for maintaining the 4 values from a GPS.
 */
public class GpsLocation {

    private Double mLatitude;
    private Double mLongitude;
    private float mAccuracy;
    private   long  mTime;

    public GpsLocation(){}

    public GpsLocation( double pLatitude,
                        double pLongitude,
                        float pAccuracy,
                        long pTime ){
        mLatitude = pLatitude;
        mLongitude = pLongitude;
        mAccuracy = pAccuracy;
        mTime = pTime;
    }


    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public Float getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(float mAccuracy) {
        this.mAccuracy = mAccuracy;
    }

    public Long getTime() {
        return mTime;
    }

    public void setTime(long mTime) {
        this.mTime = mTime;
    }

    /**
     * True only when both latitude and longitude are non-null. Accuracy and time are not checked,
     * so a fix with zero accuracy and zero time still counts as set.
     */
    public Boolean isSet(){
        if( mLatitude != null && mLongitude != null ){
            return true;
        }
        return false;
    }

}
