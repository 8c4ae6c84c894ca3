/*
 * Value holder for a plate string, its confidence and a matches_template integer.
 */
package com.veldavik.opsmobile.parking.utils

data class Candidate(
    val confidence: Double,
    val matches_template: Int,
    val plate: String
)
