package com.veldavik.opsmobile.parking.utils

/**
 * The box around the vehicle that carries the plate, in image pixels.
 */
data class VehicleRegion(
    val height: Int,
    val width: Int,
    val x: Int,
    val y: Int
)
