/*
 * Holds one duration choice; minutes is text, and toString returns only the name.
 */
package com.veldavik.opsmobile.parking.common

data class LogMarkingDuration (
        val id: Int,
        val minutes: String,
        val name: String
) {
        /**
         * Any string rendering of a duration, such as in a list, shows its name.
         */
        override fun toString(): String {
                return name
        }
}
