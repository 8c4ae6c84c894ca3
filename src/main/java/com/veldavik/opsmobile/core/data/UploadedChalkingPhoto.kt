/*
 * Holds one uploaded chalking photo: its mark id, document UUID and link.
 */
package com.veldavik.opsmobile.core.data

import java.util.UUID

data class UploadedChalkingPhoto(val markId: Int, val documentId: UUID, val s3Link: String)
