/*
 * Pairs a photo's UUID with the Uri of its image.
 */
package com.veldavik.opsmobile.core.data

import android.net.Uri
import java.util.UUID

data class ChalkingPhoto(val id: UUID, val imageUri: Uri)
