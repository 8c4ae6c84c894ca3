package com.veldavik.opsmobile.parking.common

/**
 * A custom field of an earlier log mark: its name and the value entered, both as strings.
 */
data class PreviousLogMarkCustomField(
    val name: String,
    val value: String
)
