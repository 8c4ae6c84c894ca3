/*
 * A previous chalking photo's document id paired with its signed URL string.
 */
package com.veldavik.opsmobile.core.data

data class PreviousChalkingPhoto(
    val document_id: String,
    val signed_url: String
)
