/*
 * Immutable value grouping lpn, operator, date, zone and fuzzy-matching flag.
 */
package com.veldavik.opsmobile.core.repositories

data class LPNSearch(
        val lpn: String,
        val operatorUserId: String,
        val date: String,
        val zoneId: Int,
        val fuzzyMatchingEnabled: Int
)
