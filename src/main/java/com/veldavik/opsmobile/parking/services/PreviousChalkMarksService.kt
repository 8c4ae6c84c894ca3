/*
 * Fetches earlier chalk marks for one operator user from the ticketing API, keyed by session id
 * and user id. The call blocks, and it returns the data list from PreviousChalkMarksResponse.
 */
package com.veldavik.opsmobile.parking.services

import com.google.gson.Gson
import com.veldavik.opsmobile.core.Environment
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.parking.common.PreviousChalkMark
import com.veldavik.opsmobile.parking.common.PreviousChalkMarksResponse
import okhttp3.OkHttpClient
import okhttp3.Request

class PreviousChalkMarksService(private val okHttpClient: OkHttpClient) {

    fun getChalkMarks(sessionId: String, userId: String): List<PreviousChalkMark> = try {
        val request = Request.Builder()
            .url("${Environment.ticketingApi}/getchalkmarks?omsessiondata=$sessionId&operatoruser_id=$userId")
            .build()

        // A failed status throws inside use, which closes the response before the catch below logs
        // the error.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("${response.code} - ${response.message}")
            Gson().fromJson(response.body!!.string(), PreviousChalkMarksResponse::class.java).data
        }
    } catch (e: Throwable) {
        PLog.e(javaClass.simpleName, e.message, e)
        // This empty list stands for any failure, so callers cannot tell it apart from a user who
        // has no marks.
        listOf()
    }
}
