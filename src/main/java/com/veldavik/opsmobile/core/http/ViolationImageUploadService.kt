/*
 * Uploads one violation image for a ticket as a JSON body to the ticketing API and reports whether
 * the server accepted it. The bytes are Base64-encoded into a hand-built JSON string, the response
 * is logged through MetricsRepository, and the reply's status field decides the result. A 401
 * leads to another attempt when SessionRepository shows a newer session for the same user.
 */
package com.veldavik.opsmobile.core.http

import android.content.Context
import android.util.Base64
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.veldavik.opsmobile.core.Environment
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.utils.PLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ViolationImageUploadService(
    private val metricsRepository: MetricsRepository,
    private val okHttpClient: OkHttpClient,
    private val context: Context,
    private val sessionRepository: SessionRepository
) {
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    fun uploadViolationImage(sessionId: String, ticketId: Int, imageBytes: ByteArray, userId: String): Boolean {
        var response: Response? = null
        try {
            // NO_WRAP keeps the Base64 text on one line, because a raw newline inside the
            // hand-built JSON string literal would make it invalid. The Base64 alphabet has no
            // quotes or backslashes, so the interpolation needs no escaping.
            val base64File = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
            val obj = "{\"file\": \"$base64File\", \"extension\": \"jpg\"}"

            val body = obj.toRequestBody(mediaType)
            val request = Request.Builder().url("${Environment.ticketingApi}/uploadimage?omsessiondata=$sessionId&ticket_id=$ticketId").post(body).build()
            response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))
            metricsRepository.logNetworkMetric(response)
            if (response.isSuccessful) {
                val jObject = Gson().fromJson(response.body!!.string(), JsonObject::class.java)
                val status = jObject["status"].asInt

                // A retry happens only if the session id has changed and the stored user matches
                // userId. The retry passes the current id, so a second 401 on an unchanged session
                // falls through to the logging branch instead of recursing.
                return if (status == 200) {
                    true
                } else if (status == 401 && !sessionId.equals(sessionRepository.getSessionScope().id, ignoreCase = true) &&
                    userId.equals(sessionRepository.getUserId(context), ignoreCase = true)
                ) {
                    // Session was refreshed for the same user: retry with the current session
                    uploadViolationImage(sessionRepository.getSessionScope().id, ticketId, imageBytes, userId)
                } else {
                    PLog.e("uploadViolationImage", "status:" + status + " reason:" + jObject["reason"])
                    false
                }
            }
        } catch (t: Throwable) {
            PLog.e("uploadViolationImage", t.message)
        } finally {
            // Closes the body on every exit, including HTTP failures whose body was never read.
            response?.body?.close()
        }
        // Reached after an HTTP failure or a caught exception.
        return false
    }
}
