package com.veldavik.opsmobile.parking.utils

/**
 * Holds one recognition response as plain immutable values, with per-plate results, regions of
 * interest, timings and credit counts; property names keep their snake_case form.
 */
data class OpenAlprResults(
    val credit_cost: Int,
    val credits_monthly_total: Long,
    val credits_monthly_used: Int,
    val data_type: String,
    val epoch_time: Long,
    val error: Boolean,
    val img_height: Int,
    val img_width: Int,
    val processing_time: ProcessingTime,
    val regions_of_interest: List<RegionsOfInterest>,
    val results: List<Result>,
    val uuid: String,
    val version: Int
)
