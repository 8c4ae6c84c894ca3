/*
 * One state, by abbreviation, id and name, with its listed plate types.
 */
package com.veldavik.opsmobile.core.data

data class StatePlateTypesItem(
    val abbr: String,
    val id: String,
    val name: String,
    val plate_types: List<PlateType>
)
