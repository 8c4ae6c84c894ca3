/*
 * Fetches the photos already stored for a chalking mark with a GET to the ticketing API, passing
 * the session and mark id as query parameters. The JSON reply is parsed into
 * ChalkingPhotosResponse. When its status is 200, each data entry becomes an UploadedChalkingPhoto
 * carrying the requested mark id. Any other status, a failed HTTP response or a thrown error gives
 * an empty list, so callers cannot tell a failure from a mark with no photos.
 */
package com.veldavik.opsmobile.core.http

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.veldavik.opsmobile.core.Environment
import com.veldavik.opsmobile.core.data.ChalkingPhotosResponse
import com.veldavik.opsmobile.core.data.UploadedChalkingPhoto
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.utils.PLog
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID

class GetChalkingPhotosService(
    private val metricsRepository: MetricsRepository,
    private val okHttpClient: OkHttpClient) {

    fun getChalkingPhotos(sessionId: String, chalkMarkId: Int): List<UploadedChalkingPhoto> {
        var photos = emptyList<UploadedChalkingPhoto>()

        try {

            val request =
                Request.Builder()
                    .url(
                        "${Environment.ticketingApi}/getchalkingphoto?omsessiondata=${sessionId}" +
                                "&chalking_mark_id=${chalkMarkId}"
                    )
                    .build()

            FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
                metricsRepository.logNetworkMetric(response)

                if (response.isSuccessful) {
                    val gsonResponse =
                        Gson().fromJson(response.body!!.string(), ChalkingPhotosResponse::class.java)
                    when (gsonResponse.status) {
                        200 -> {
                            // Successful
                            photos = gsonResponse.data.map {
                                // UUID.fromString throws IllegalArgumentException on a malformed
                                // id, and the catch then discards the whole list rather than just
                                // that entry.
                                val documentId = UUID.fromString(it.document_id)
                                val s3Link = it.signed_url

                                // markId is taken from the request argument, not from the response
                                // entry.
                                UploadedChalkingPhoto(
                                    markId = chalkMarkId,
                                    documentId = documentId,
                                    s3Link = s3Link)
                            }
                        }
                        else -> PLog.e("getChalkingPhotos", "status:${gsonResponse.status}}")
                    }
                }
            }
        } catch (t: Throwable) {
            photos = emptyList()
            PLog.e("getChalkingPhotos", t.message)
        }

        return photos
    }
}
