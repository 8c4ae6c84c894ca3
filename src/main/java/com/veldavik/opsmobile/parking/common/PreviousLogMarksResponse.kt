/*
 * Pairs a list of previous log marks with an integer status.
 */
package com.veldavik.opsmobile.parking.common

data class PreviousLogMarksResponse(
    val data: List<PreviousLogMark>,
    val status: Int
)
