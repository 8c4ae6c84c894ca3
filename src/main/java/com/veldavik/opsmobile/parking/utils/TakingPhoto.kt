/*
 * Another data-free CaptureState, so a check on its type is the only way to tell it apart.
 */
package com.veldavik.opsmobile.parking.utils

class TakingPhoto : CaptureState {
}
