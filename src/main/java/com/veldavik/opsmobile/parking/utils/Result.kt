/*
 * Describes one recognized plate: its text and confidence, the corner coordinates, the alternative
 * candidates, and the region and vehicle details.
 */
package com.veldavik.opsmobile.parking.utils

data class Result(
    val candidates: List<Candidate>,
    val confidence: Double,
    val coordinates: List<Coordinate>,
    val matches_template: Int,
    val plate: String,
    val plate_index: Int,
    val processing_time_ms: Double,
    val region: String,
    val region_confidence: Int,
    val requested_topn: Int,
    val vehicle: Vehicle,
    val vehicle_region: VehicleRegion
)
