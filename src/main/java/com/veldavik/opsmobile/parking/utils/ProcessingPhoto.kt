/*
 * An empty CaptureState; it holds no data, so only its type tells states apart.
 */
package com.veldavik.opsmobile.parking.utils

class ProcessingPhoto : CaptureState {
}
