/*
 * Groups the available custom field definitions and duration choices for log marking into two
 * lists.
 */
package com.veldavik.opsmobile.parking.common

data class LogMarkSettingsData (
        val log_marking_custom_field: List<LogMarkingCustomField>,
        val log_marking_duration: List<LogMarkingDuration>
)
