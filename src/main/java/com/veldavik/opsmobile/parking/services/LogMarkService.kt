/*
 * Wraps four blocking HTTP calls to the ticketing API for log marks: reading settings, saving a
 * mark, listing earlier marks for a plate, and linking a mark to a citation. Each one builds its
 * URL from Environment.ticketingApi with the session id as a query parameter and runs
 * synchronously on the injected OkHttpClient, so the calling thread waits. A non-success status is
 * turned into an exception. That exception, and any network or parsing error, is logged through
 * PLog and replaced by a fallback value (null, an empty list or false), so no call throws to its
 * caller.
 */
package com.veldavik.opsmobile.parking.services

import com.google.gson.Gson
import com.veldavik.opsmobile.core.Environment
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.parking.common.LogMark
import com.veldavik.opsmobile.parking.common.LogMarkResponse
import com.veldavik.opsmobile.parking.common.LogMarkSettings
import com.veldavik.opsmobile.parking.common.PreviousLogMark
import com.veldavik.opsmobile.parking.common.PreviousLogMarksResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LogMarkService(private val okHttpClient: OkHttpClient) {

    /**
     * Returns null on a failed status, a missing body or JSON that Gson cannot parse. The use
     * block closes the response even when parsing throws.
     */
    fun getLogMarkSettings(sessionId: String): LogMarkSettings? = try {
        val request = Request.Builder()
            .url("${Environment.ticketingApi}/getlogmarkingsettings?omsessiondata=$sessionId")
            .build()

        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("${response.code} - ${response.message}")
            Gson().fromJson(response.body!!.string(), LogMarkSettings::class.java)
        }
    } catch (e: Throwable) {
        // Catching Throwable routes errors as well as exceptions to this log-and-return-null path.
        PLog.e(javaClass.simpleName, e.message, e)
        null
    }

    /**
     * Serialises the LogMark with Gson and returns the id the server reports under
     * data.log_mark.id. The result is null if the request fails or if data or log_mark is absent
     * from the reply, because dereferencing either one then throws and is caught below.
     */
    fun postLogMark(sessionId: String, logMark: LogMark): Int? = try {
        val json: String = Gson().toJson(logMark)
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("${Environment.ticketingApi}/savelogmark?omsessiondata=$sessionId")
            .post(body)
            .addHeader("CONTENT_TYPE", "application/x-www-form-urlencoded")
            .build()

        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("${response.code} - ${response.message}")

            Gson().fromJson(response.body!!.string(), LogMarkResponse::class.java)
                .data
                .log_mark
                .id
        }
    } catch (e: Throwable) {
        PLog.e(javaClass.simpleName, e.message, e)
        null
    }

    /**
     * The plate and state id go into the query exactly as given. An empty result covers both "no
     * earlier marks" and any failure, so callers cannot tell the two apart.
     */
    fun getLogMarks(sessionId: String, licensePlateNumber: String, stateId: Int): List<PreviousLogMark> = try {
        val request = Request.Builder()
            .url("${Environment.ticketingApi}/getlogmarks?omsessiondata=$sessionId&lpn=$licensePlateNumber&lpn_state_id=$stateId")
            .build()

        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("${response.code} - ${response.message}")
            Gson().fromJson(response.body!!.string(), PreviousLogMarksResponse::class.java).data
        }
    } catch (e: Throwable) {
        PLog.e(javaClass.simpleName, e.message, e)
        listOf()
    }

    /**
     * The two-field body is written as a string template instead of going through Gson.
     */
    fun postLogMarkCitation(sessionId: String, logMarkId: Int, citationId: Int): Boolean = try {
        val json = """{"log_mark_id":$logMarkId,"citation_id":$citationId}"""
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url("${Environment.ticketingApi}/savelogmarkcitation?omsessiondata=$sessionId")
            .addHeader("CONTENT_TYPE", "application/x-www-form-urlencoded")
            .post(body)
            .build()

        // The response body is never read; only the status decides the outcome.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("${response.code} - ${response.message}")
        }

        // Reached only when the use block did not throw, so true means the server answered with a
        // success status.
        true
    } catch (e: Throwable) {
        PLog.e(javaClass.simpleName, e.message, e)
        false
    }
}
