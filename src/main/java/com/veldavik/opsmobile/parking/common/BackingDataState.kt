/*
 * Bundles reference lists (streets, states with an optional default, durations and custom fields)
 * into one immutable value.
 */
package com.veldavik.opsmobile.parking.common

import com.veldavik.opsmobile.core.common.State

data class BackingDataState (
    val streets: List<ChalkingStreet>,
    val defaultState: State?,
    val states: List<State>,
    val durations: List<LogMarkingDuration>,
    val customFields: List<LogMarkingCustomField>,
)
