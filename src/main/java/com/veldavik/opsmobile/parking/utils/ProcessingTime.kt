/*
 * Groups three timing figures as doubles: plates, vehicles and the total.
 */
package com.veldavik.opsmobile.parking.utils

data class ProcessingTime(
    val plates: Double,
    val total: Double,
    val vehicles: Double
)
