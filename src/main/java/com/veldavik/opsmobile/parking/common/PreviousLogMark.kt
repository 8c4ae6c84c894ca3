/*
 * Describes one previous log mark, including its custom fields, its duration and the operator's
 * user name.
 */
package com.veldavik.opsmobile.parking.common

/**
 * The duration is held as three strings; only the street name and street number may be null.
 */
data class PreviousLogMark(
    val created: String,
    val custom_fields: List<PreviousLogMarkCustomField>,
    val id: String,
    val log_mark_duration: String,
    val log_mark_duration_id: String,
    val log_mark_duration_minutes: String,
    val operator_user_name: String,
    val street_name: String?,
    val street_number: Int?
)
