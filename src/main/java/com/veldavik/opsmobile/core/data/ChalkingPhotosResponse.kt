/*
 * Holds an integer status and a list of previous chalking photos.
 */
package com.veldavik.opsmobile.core.data

data class ChalkingPhotosResponse(
    val data: List<PreviousChalkingPhoto>,
    val status: Int
)
