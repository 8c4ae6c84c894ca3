/*
 * Pairs a plate number with its state abbreviation for a previous log mark.
 */
package com.veldavik.opsmobile.parking.common

data class LastLogMark(
    val licensePlateNumber: String,
    val stateAbbreviation: String
)
