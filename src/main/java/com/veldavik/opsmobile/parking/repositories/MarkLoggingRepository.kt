/*
 * Loads log-marking settings in the background and serves them alongside street and state lists
 * read from stored settings. It posts marks through LogMarkService and keeps the id each post
 * returns, so a later citation can be linked to that mark. Every call reads the session key from
 * ApplicationSettings at call time. Call getLogMarkSettings before reading durations or
 * customFields, and call postMark before associateLogMarkWithCitation.
 */
package com.veldavik.opsmobile.parking.repositories

import android.content.Context
import com.veldavik.opsmobile.core.common.State
import com.veldavik.opsmobile.core.common.UserDef
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.core.utils.TicketUtils
import com.veldavik.opsmobile.parking.common.ChalkingStreet
import com.veldavik.opsmobile.parking.common.LogMark
import com.veldavik.opsmobile.parking.common.LogMarkSettings
import com.veldavik.opsmobile.parking.common.LogMarkingCustomField
import com.veldavik.opsmobile.parking.common.LogMarkingDuration
import com.veldavik.opsmobile.parking.common.PreviousLogMark
import com.veldavik.opsmobile.parking.services.LogMarkService
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

class MarkLoggingRepository(private val appContext: Context, private val logMarkService: LogMarkService) {

    /**
     * Volatile because the IO coroutine writes this flag while other threads poll it.
     */
    @Volatile
    var settingsLoaded: Boolean = false
    private lateinit var logMarkSettings: LogMarkSettings
    /**
     * Id from the most recent postMark. It stays null until a post has run, and each later post
     * overwrites it.
     */
    private var lastLogMarkId: Int? = null

    fun getLogMarkSettings() {
        val sessionKey = ApplicationSettings.getSessionKey(appContext)

        GlobalScope.launch(Dispatchers.IO) {
            // Reset at the start so readers see false while a reload is in flight.
            settingsLoaded = false

            // A null service result keeps any settings from an earlier load.
            logMarkService.getLogMarkSettings(sessionKey)?.let {
                logMarkSettings = it
            }

            // The flag becomes true only when logMarkSettings has been assigned, by this load or
            // an earlier one.
            settingsLoaded = this@MarkLoggingRepository::logMarkSettings.isInitialized
        }
    }

    val streets: ArrayList<ChalkingStreet> get() {
        return ParkingApplicationSettings.getChalkingStreets(appContext)
    }

    /**
     * Converts the stored default state id to Int. If the conversion throws, the error is logged
     * and null is returned.
     */
    val defaultStateId: Int? get() {
        return try {
            ParkingApplicationSettings.getDefaultStateId(appContext).toInt()
        } catch (e: Exception) {
            PLog.e(javaClass.simpleName, e.message, e)
            null
        }
    }

    val states: ArrayList<State> get() {
        return TicketUtils.getStateList(appContext)
    }

    /**
     * Requires settingsLoaded to be true first, because reading a lateinit property before
     * assignment throws in Kotlin.
     */
    val durations: List<LogMarkingDuration> get() {
        return logMarkSettings.data.log_marking_duration
    }

    val customFields: List<LogMarkingCustomField> get() {
        return logMarkSettings.data.log_marking_custom_field
    }

    fun postMark(logMark: LogMark) {
        val sessionKey = ApplicationSettings.getSessionKey(appContext)

        // Runs on the caller's thread, unlike the settings load.
        lastLogMarkId = logMarkService.postLogMark(sessionKey, logMark)
    }

    fun getPreviousLogMarks(licensePlateNumber: String, stateId: Int): List<PreviousLogMark> {
        val sessionKey = ApplicationSettings.getSessionKey(appContext)

        return logMarkService.getLogMarks(sessionKey, licensePlateNumber, stateId)
    }

    fun associateLogMarkWithCitation(citationId: Int) {
        val sessionKey = ApplicationSettings.getSessionKey(appContext)

        // The session key is captured before launch, but lastLogMarkId is read inside the
        // coroutine. The id used is whatever is present when the coroutine runs, and nothing is
        // sent if no mark has been posted.
        GlobalScope.launch(Dispatchers.IO) {
            val logMarkId = lastLogMarkId

            if (logMarkId != null) {
                logMarkService.postLogMarkCitation(sessionKey, logMarkId, citationId)
            }
        }
    }

    /**
     * A null or empty stored string yields an empty list, while malformed JSON makes the JSONArray
     * constructor throw JSONException.
     */
    @get:Throws(JSONException::class)
    val citationCustomFields: List<UserDef> get() {
        val userDefString = ApplicationSettings.getUserDef(appContext)
        if (userDefString.isNullOrEmpty()) {
            return emptyList()
        }

        val userDefJson = JSONArray(userDefString)

        return UserDef.getUserDefArrayList(userDefJson, ArrayList(), true)
    }
}
