package com.veldavik.opsmobile.parking.utils

/**
 * An image area that was searched for plates, in image pixels.
 */
data class RegionsOfInterest(
    val height: Int,
    val width: Int,
    val x: Int,
    val y: Int
)
