/*
 * Pairs a list of previous chalk marks with an integer status.
 */
package com.veldavik.opsmobile.parking.common

data class PreviousChalkMarksResponse(
    val data: List<PreviousChalkMark>,
    val status: Int
)
