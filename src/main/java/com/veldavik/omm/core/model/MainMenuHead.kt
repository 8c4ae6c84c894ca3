/*
 * Carries the officer name and an optional upload count for the menu header.
 */
package com.veldavik.omm.core.model

data class MainMenuHead(
    val officerName: String,
    val ticketsToUpload: Int?
)
