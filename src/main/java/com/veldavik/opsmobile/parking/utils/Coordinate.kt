package com.veldavik.opsmobile.parking.utils

/**
 * One corner of a plate outline, in image pixels.
 */
data class Coordinate(
    val x: Int,
    val y: Int
)
