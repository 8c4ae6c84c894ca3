/*
 * Wraps a single integer id of a log mark, with no other data.
 */
package com.veldavik.opsmobile.parking.common

data class LogMarkId (
        val id: Int
)
