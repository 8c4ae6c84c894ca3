/*
 * Records an earlier chalk mark with four string fields, including the created time and location.
 */
package com.veldavik.opsmobile.parking.common

data class PreviousChalkMark (
    val created: String,
    val licenseplatenumber: String,
    val location: String,
    val stateabbreviation: String
)
