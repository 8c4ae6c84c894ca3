/*
 * Holds a colour name with its confidence, separate from the Compose Color type.
 */
package com.veldavik.opsmobile.parking.utils

data class Color(
    val confidence: Double,
    val name: String
)
