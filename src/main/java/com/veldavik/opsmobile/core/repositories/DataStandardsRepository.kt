/*
 * Loads vehicle make, model and colour name lists and per-state plate-type data from
 * ApplicationSettings JSON once, at construction, and then answers lookups against them. Each of
 * the four loads runs in its own try block, so a failing one is logged and only leaves its own
 * list short or statePlateTypes null. Make, model and colour lookups run through the same scoring
 * matcher and return the best-scoring entry, or an empty string when nothing scores. Plate types
 * are found by an exact but case-insensitive match on the state and then on the code.
 */
package com.veldavik.opsmobile.core.repositories

import android.content.Context
import com.google.gson.Gson
import com.veldavik.opsmobile.core.data.PlateType
import com.veldavik.opsmobile.core.data.StatePlateTypes
import com.veldavik.opsmobile.core.data.StatePlateTypesItem
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import com.veldavik.opsmobile.core.utils.PLog
import org.json.JSONArray

class DataStandardsRepository(appContext: Context) {
    private val vehicleMakes: MutableList<String> = mutableListOf()
    private val vehicleModels: MutableList<String> = mutableListOf()
    private val vehicleColors: MutableList<String> = mutableListOf()

    /**
     * Stays null if parsing throws, and getStatePlateType then returns null for every query.
     */
    private var statePlateTypes: StatePlateTypes? = null

    init {
        // Parse the make JSON
        try {
            val makeArray = JSONArray(ApplicationSettings.getMake(appContext))
            // The list is cleared before filling, so if the loop throws partway through, the
            // entries read so far remain.
            vehicleMakes.clear()

            val j = makeArray.length()
            // The do-while would read index 0 even for an empty array, so this guard is needed.
            if (j > 0) {
                var i = 0
                do {
                    // Each element must be an object with a "name" string, and the first one
                    // without it throws, which stops the rest of the loop.
                    val make = makeArray.getJSONObject(i).getString("name")
                    vehicleMakes.add(make)
                } while (++i < j)
            }
        }
        catch (ex: java.lang.Exception) {
            PLog.logException("DataStandardsRepository", ex)
        }

        // Parse the model JSON
        try {
            val modelArray = JSONArray(ApplicationSettings.getModels(appContext))
            vehicleModels.clear()

            val j = modelArray.length()
            if (j > 0) {
                var i = 0
                do {
                    val model = modelArray.getJSONObject(i).getString("name")
                    vehicleModels.add(model)
                } while (++i < j)
            }
        }
        catch (ex: java.lang.Exception) {
            PLog.logException("DataStandardsRepository", ex)
        }

        // Parse the color JSON
        try {
            val colorArray = JSONArray(ApplicationSettings.getColors(appContext))
            vehicleColors.clear()

            val j = colorArray.length()
            if (j > 0) {
                var i = 0
                do {
                    // Colours are read from the "color" key, unlike makes and models, which use
                    // "name".
                    val color = colorArray.getJSONObject(i).getString("color")
                    vehicleColors.add(color)
                } while (++i < j)
            }
        }
        catch (ex: java.lang.Exception) {
            PLog.logException("DataStandardsRepository", ex)
        }

        // Get the statePlateTypes
        try {
            val statesString = ApplicationSettings.getStates(appContext)
            statePlateTypes = Gson().fromJson(statesString, StatePlateTypes::class.java)
        }
        catch (ex: java.lang.Exception) {
            PLog.logException("DataStandardsRepository", ex)
        }
    }

    /**
     * Returns "" when no candidate scores above zero, for example when the make list failed to
     * load.
     */
    fun getPassportVehicleMake(query: String): String {
        val results = findClosestMatch(query, vehicleMakes)
        return results ?: ""
    }

    fun getPassportVehicleModel(query: String): String {
        val results = findClosestMatch(query, vehicleModels)
        return results ?: ""
    }

    fun getPassportVehicleColor(query: String): String {
        val results = findClosestMatch(query, vehicleColors)
        return results ?: ""
    }

    fun getStatePlateType(stateAbbreviation: String, plateTypeAbbreviation: String): PlateType? {
        // Find the state in the collection and get the list of plate types for that state
        val stateItem = statePlateTypes?.firstOrNull { it.abbr.equals(stateAbbreviation, true) }
        if (stateItem == null) {
            // We don't have that state I guess
            return null
        }

        // Get the plate type codes for that state
        val plateTypes = stateItem.plate_types
        for (pt in plateTypes) {
            // The first plate type whose code matches, ignoring case, is returned.
            if (pt.code.equals(plateTypeAbbreviation, true)) return pt
        }

        // We don't have that plate type I guess
        return null
    }

    data class ScoredCandidate(val candidate: String, val score: Int)

    /**
     * Each character of the query that appears anywhere in the candidate adds 1, with repeats
     * counted each time, and each space-separated word found in it adds the word's length. For
     * example, query "FORD" scores 4+4=8 against "FORD" and 1 against "TOYOTA", so "FORD" wins. An
     * empty query has no characters, and its single empty word adds 0, so the result is null.
     */
    private fun findClosestMatch(query: String, stringsToSearch: List<String>): String? {
        val scoredCandidates = mutableListOf<ScoredCandidate>()
        val charArray = query.toCharArray()
        val inputWords = query.split(" ")
        var score: Int

        // Loop through each string in the list
        for (curString in stringsToSearch) {
            score = 0

            // Check each character of the query against this string
            charArray.forEach { curChar ->
                if (curString.contains(curChar, true)) score++
            }

            // Check each word of the query against this string
            inputWords.forEach { curWord ->
                if (curString.contains(curWord, true)) score += curWord.length
            }

            // If we got a match then add it to the list
            if (score > 0)
                scoredCandidates.add(ScoredCandidate(curString, score))
        }

        /**
         * On a tie, maxByOrNull keeps the earliest candidate in list order.
         */
        return scoredCandidates.maxByOrNull { it.score }?.candidate
    }
}
