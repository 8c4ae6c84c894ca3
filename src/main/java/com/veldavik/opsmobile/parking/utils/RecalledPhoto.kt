/*
 * A CaptureState that, unlike the empty ones, carries the VehicleCapture it refers to.
 */
package com.veldavik.opsmobile.parking.utils

class RecalledPhoto(val vehicleCapture: VehicleCapture) : CaptureState
