/*
 * Describes one photo capture: its id, time, image location and zone, plus recognition fields that
 * start as null when the camera view model creates the capture.
 */
package com.veldavik.opsmobile.parking.utils

import android.net.Uri
import java.util.UUID

data class VehicleCapture(val id: UUID,
                          val captureTime: Long,
                          val imageUri: Uri,
                          val zoneName: String?,
                          val lpn: String?,
                          val state: String?,
                          val make: String?,
                          val model: String?,
                          val color: String?,
                          val evaluatedState: EvaluatedState?)
