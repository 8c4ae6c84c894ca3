/*
 * One candidate year, paired with its confidence score.
 */
package com.veldavik.opsmobile.parking.utils

data class Year(
    val confidence: Double,
    val name: String
)
