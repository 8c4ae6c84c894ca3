/*
 * Uploads one image for a chalking mark as a Base64 string wrapped in a JSON body, posted to the
 * ticketing API with the session and mark id in the query string. The call runs synchronously
 * through the Firebase Performance OkHttp wrapper, logs a network metric, then reads a status
 * field from the JSON reply. Any failure returns false, whether a non-2xx HTTP response, a status
 * field other than 200 or a thrown error.
 */
package com.veldavik.opsmobile.core.http

import android.util.Base64
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.veldavik.opsmobile.core.Environment
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.utils.PLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ChalkingPhotoUploadService(
    private val metricsRepository: MetricsRepository,
    private val okHttpClient: OkHttpClient) {

    private val mediaType = "application/json; charset=utf-8".toMediaType()
    fun uploadChalkingPhoto(
            sessionId: String,
            chalkMarkId: Int,
            imageBytes: ByteArray
    ): Boolean {
        var didUploadSucceed = false
        try {
            // NO_WRAP keeps the encoded text on one line, and Base64 output has no quote or
            // backslash characters, so concatenating it straight into the JSON literal still gives
            // valid JSON.
            val imageEncoded = Base64.encodeToString(imageBytes, Base64.NO_WRAP)

            val jsonObject = "{\"base64\": \"" + imageEncoded + "\"}"

            val requestBody = jsonObject.toRequestBody(mediaType)

            val request =
                    Request.Builder()
                            .url(
                                    "${Environment.ticketingApi}/uploadchalkingphoto?omsessiondata=${sessionId}" +
                                            "&chalking_mark_id=${chalkMarkId}"
                            )
                            .post(requestBody)
                            .build()

            // use closes the response even if parsing the body throws.
            FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
                metricsRepository.logNetworkMetric(response)

                if (response.isSuccessful) {
                    val gsonResponse =
                            Gson().fromJson(response.body!!.string(), JsonObject::class.java)
                    // HTTP success alone is not enough: the body's own status must equal 200. A
                    // missing status field makes get return null, so asInt throws and the catch
                    // returns false.
                    when (gsonResponse.get("status").asInt) {
                        200 -> {
                            didUploadSucceed = true
                        }
                        else -> {
                            PLog.e(
                                    "uploadChalkingPhoto",
                                    "status:${gsonResponse.get("status")} reason:${gsonResponse.get("reason")}"
                            )
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            didUploadSucceed = false
            PLog.e("uploadChalkingPhoto", t.message)
        }
        return didUploadSucceed
    }
}
