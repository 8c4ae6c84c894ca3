/*
 * Pairs the log mark settings data with an integer status returned alongside it.
 */
package com.veldavik.opsmobile.parking.common

data class LogMarkSettings (
        val data: LogMarkSettingsData,
        val status: Int
)
