/*
 * Holds a make name with its confidence score, and equality compares both fields.
 */
package com.veldavik.opsmobile.parking.utils

data class Make(
            val confidence: Double,
            val name: String
        )
