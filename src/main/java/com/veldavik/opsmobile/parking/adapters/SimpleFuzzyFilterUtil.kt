/*
 * Ranks vehicles by how closely their plate number, with separator characters removed, matches a
 * typed constraint, and keeps only those near the top score.
 */
package com.veldavik.opsmobile.parking.adapters

import com.veldavik.opsmobile.core.common.Vehicle
import java.util.concurrent.CopyOnWriteArrayList

class SimpleFuzzyFilterUtil {

    /*
        Chars to exclude from matching against LPNs
     */
    private val charsToExclude = listOf('-', '.', '_', '*', '(', ')', ' ')

    private fun String.filterChars(): String {
        return this.filterNot { charsToExclude.contains(it) }
    }

    data class ScoredCandidate(val candidate: String, val score: Int, val vehicle: Vehicle)

    /**
     * Returns a new list. A blank constraint, or one made only of excluded characters, returns
     * every vehicle in its original order.
     */
    fun filterVehicles(constraint: CharSequence?, vehicleList: CopyOnWriteArrayList<Vehicle>): List<Vehicle> {
        if (constraint == null || constraint.isBlank()) {
            return vehicleList.toList()
        }
        val constraintLocal = constraint.toString().filterChars()
        if (constraintLocal.isBlank()) {
            return vehicleList.toList()
        }
        val candidateMatches = mutableListOf<ScoredCandidate>()
        val constraintChars = constraintLocal.toCharArray()
        for (vehicle in vehicleList) {
            var candidateScore = 0
            var searchString = ""
            val candidate = vehicle.lpn.filterChars()
            // Each constraint char adds 1 if it appears anywhere in the plate. The growing prefix
            // then adds 10 per char if the plate starts with it, or else 2 per char if it is found
            // inside. For constraint "AB", plate "ABC" scores 1+10+1+20=32 and "XAB" scores
            // 1+2+1+4=8.
            for (char in constraintChars) {
                if (candidate.contains(char, ignoreCase = true)) {
                    candidateScore += 1
                }
                searchString += char
                if (candidate.startsWith(searchString, ignoreCase = true)) {
                    candidateScore += 10 * searchString.length
                } else if (candidate.contains(searchString, ignoreCase = true)) {
                    candidateScore += 2 * searchString.length
                }
            }
            if (candidateScore > 0) {
                candidateMatches.add(ScoredCandidate(candidate, candidateScore, vehicle))
            }
        }
        if (candidateMatches.size > 1) {
            candidateMatches.sortByDescending { it.score }
        }

        // Filter out matches that have a score less than or equal to 75% of the max score
        return if (candidateMatches.isNotEmpty()) {
            // After the descending sort, the first entry holds the top score.
            val maxScore = candidateMatches[0].score
            // With a top score of 32 the cutoff is 24, so the 8 from "XAB" is dropped.
            candidateMatches.filter { it.score > maxScore * .75 }.map { it.vehicle }
        } else {
            // When no plate shares any character with the constraint, all vehicles are returned.
            vehicleList.toList()
        }
    }
}
