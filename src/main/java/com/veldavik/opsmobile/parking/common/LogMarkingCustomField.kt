/*
 * Describes one custom field by id and name; required and type stay unparsed strings.
 */
package com.veldavik.opsmobile.parking.common

data class LogMarkingCustomField (
        val id: Int,
        val name: String,
        val required: String,
        val type: String
)
