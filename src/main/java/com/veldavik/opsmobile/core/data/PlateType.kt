/*
 * One plate type, linked to a state by statename_id; code may be null.
 */
package com.veldavik.opsmobile.core.data

data class PlateType(
    val code: String?,
    val id: String,
    val name: String,
    val order: String,
    val statename_id: String
)
