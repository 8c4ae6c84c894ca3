/*
 * Holds a make-and-model name with its confidence score, compared by value.
 */
package com.veldavik.opsmobile.parking.utils

data class MakeModel(
    val confidence: Double,
    val name: String
)
