/*
 * Holds one entry's inputs: state, plate, duration, optional street and custom field values, its
 * processing status and an optional last log mark.
 */
package com.veldavik.opsmobile.parking.common

data class InputState(
       val stateId: Int,
       val stateAbbreviation: String,
       val licensePlateNumber: String,
       val durationId: Int,
       val streetNumber: Int?,
       val streetNameId: Int?,
       val customFields: List<LogMarkCustomFieldValue>?,
       val logMarkProcessingStatus: LogMarkProcessingStatus,
       val lastLogMark: LastLogMark?
)
