/*
 * Pairs an integer id with the string value entered for one custom field of a log mark.
 */
package com.veldavik.opsmobile.parking.common

data class LogMarkCustomFieldValue (
        val id: Int,
        val value: String
)
