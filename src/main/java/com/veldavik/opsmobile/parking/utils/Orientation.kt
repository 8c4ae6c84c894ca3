package com.veldavik.opsmobile.parking.utils

/**
 * Pairs an orientation name with the confidence score reported for it.
 */
data class Orientation(
    val confidence: Double,
    val name: String
)
