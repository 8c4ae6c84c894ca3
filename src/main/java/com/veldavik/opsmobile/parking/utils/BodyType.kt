/*
 * Holds a body type name with its confidence, and equality compares both fields.
 */
package com.veldavik.opsmobile.parking.utils

data class BodyType(
    val confidence: Double,
    val name: String
)
