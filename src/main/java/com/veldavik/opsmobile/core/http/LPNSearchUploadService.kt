/*
 * Uploads LPN search data for a session as one encrypted multipart field named chloe, posted to
 * the savelpnsearches endpoint of the ticketing API. The session id and the searches string are
 * first combined in a JSON object and then encrypted by EncryptionUtil. After the synchronous
 * call, a network metric is logged. The result is true only for a successful HTTP response whose
 * JSON status field equals 200, and every other outcome, including thrown errors, returns false.
 */
package com.veldavik.opsmobile.core.http

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.veldavik.opsmobile.core.Environment
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.utils.EncryptionUtil
import com.veldavik.opsmobile.core.utils.PLog
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class LPNSearchUploadService(
    private val metricsRepository: MetricsRepository,
    private val okHttpClient: OkHttpClient
) {
    fun uploadLPNSearches(sessionId: String, lpnSearches: String): Boolean {
        var didUploadSucceed = false
        try {
            val multipartBuilder = MultipartBody.Builder()
            multipartBuilder.setType(MultipartBody.FORM)

            val jsonParams = JSONObject()
            jsonParams.put("omsessiondata", sessionId)
            // lpnSearches is stored as a JSON string value, so any structure it carries is escaped
            // rather than nested.
            jsonParams.put("lpn_searches", lpnSearches)
            val encryptedParams = EncryptionUtil.encryptParams(jsonParams.toString())
            multipartBuilder.addFormDataPart("chloe", encryptedParams)

            val request =
                Request.Builder()
                    .url("${Environment.ticketingApi}/savelpnsearches")
                    .post(multipartBuilder.build())
                    .build()

            FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
                metricsRepository.logNetworkMetric(response)

                if (response.isSuccessful) {
                    val gsonResponse =
                        Gson().fromJson(response.body!!.string(), JsonObject::class.java)
                    when (gsonResponse.get("status").asInt) {
                        200 -> {
                            didUploadSucceed = true
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            didUploadSucceed = false
            PLog.e("uploadLPNSearches", t.message)
        }
        return didUploadSucceed;
    }
}
