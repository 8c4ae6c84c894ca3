/*
 * Picks the user-defined make whose text best resembles a free-text make string.
 * getChicagoVehicleMake converts each UserDef value with toString, passes those strings to
 * findClosestMatch, and returns the winner. It returns an empty string when input is null, when no
 * string scores above zero, or when an exception is caught and logged.
 */
package com.veldavik.opsmobile.parking.utils

import com.veldavik.opsmobile.core.common.UserDef
import com.veldavik.opsmobile.core.utils.PLog

class DataTransformer
{
    data class ScoredCandidate(
        val candidate: String, val score: Int
    )

    companion object
    {
        val TAG = DataTransformer::class.java.name

        @JvmStatic
        public fun getChicagoVehicleMake(input: String?, makes: ArrayList<UserDef.UserDefValue>) : String
        {
            if (null != input) {
                try {
                    val stringsToSearch: MutableList<String> = mutableListOf()

                    for (userDefValue in makes) {
                        stringsToSearch += userDefValue.toString()
                    }

                    return input?.let { findClosestMatch(input, stringsToSearch) } ?: ""
                }
                catch (e: Exception) {
                    val errString = e!!.message
                    PLog.e(TAG, errString, e)
                }
            }

            return ""
        }

        // Scores each string by shared characters and whole query words; the first highest score wins.
        private fun findClosestMatch(query: String, stringsToSearch: List<String>): String? {
            val candidates = mutableListOf<ScoredCandidate>()

            val queryChars = query.toCharArray()
            val queryTokens = query.split(" ")

            for (str in stringsToSearch) {
                var score = 0

                // Each query character counts once per occurrence. For query "Ford" against "FORD
                // MOTOR", the four letters give 4 and the token "Ford" adds 4, for a score of 8.
                for (char in queryChars) {
                    if (str.contains(char, ignoreCase = true)) {
                        score++
                    }
                }
                for (token in queryTokens) {
                    if (str.contains(token, ignoreCase = true)) {
                        score += token.length
                    }
                }

                // Zero scores are dropped, so a list with no overlap yields null.
                if (score > 0) {
                    candidates.add(ScoredCandidate(str, score))
                }
            }

            return candidates.maxByOrNull { it.score }?.candidate
        }

    }
}
