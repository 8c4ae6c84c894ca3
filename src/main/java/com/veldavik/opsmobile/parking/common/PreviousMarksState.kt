/*
 * Holds the previous log marks as one value, compared by data-class equality.
 */
package com.veldavik.opsmobile.parking.common

data class PreviousMarksState(val previousMarks: List<PreviousLogMark>)
