/*
 * Holds one log mark: plate, state id, duration id, optional street details and custom field
 * values.
 */
package com.veldavik.opsmobile.parking.common

data class LogMark (
    val lpn: String,
    val lpn_state_id: Int,
    val log_mark_duration_id: Int,
    val street_number: Int?,
    val street_name_id: Int?,
    val custom_fields: List<LogMarkCustomFieldValue>?
)
