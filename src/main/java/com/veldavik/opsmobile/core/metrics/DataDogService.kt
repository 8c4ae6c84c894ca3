/*
 * Sends a batch of metrics to the Datadog series endpoint in a single POST. The list is wrapped in
 * DataDogSeries, turned into JSON with Gson, and executed synchronously through
 * FirebasePerfOkHttpClient, so the calling thread blocks until the request finishes.
 */
package com.veldavik.opsmobile.core.metrics

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.veldavik.opsmobile.core.utils.PLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DataDogService(
    private val okHttpClient: OkHttpClient
) {
    /**
     * Returns true only for a successful response; an HTTP failure or any thrown exception is
     * logged and yields false, so the caller can keep the batch and try again.
     */
    fun logMetrics(dataDogApiKey: String, metrics: List<DataDogMetric>): Boolean {
        try {
            val series = DataDogSeries(metrics)

            // serialize the series with GSON
            val seriesJson = Gson().toJson(series)

            val rawUrl = "https://api.datadoghq.com/api/v1/series"
            // The API key travels in the query string, not a header.
            val metricUrl = "$rawUrl?api_key=$dataDogApiKey"
            val jsonRequestType =
                "application/json; charset=utf-8".toMediaType()

            // create the json request body
            val requestBody = seriesJson.toRequestBody(jsonRequestType)

            val request = Request.Builder()
                .url(metricUrl)
                .post(requestBody)
                .build()

            val response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))
            // use closes the response on every path, including the early return.
            response.use {
                if (response.isSuccessful) {
                    return true
                } else
                    PLog.e("DataDogService", "datadog log failed: ${response.code} - ${response.message}")
            }
        } catch (ex: java.lang.Exception) {
            PLog.e("DataDogService", ex)
        }

        // Reached after an unsuccessful response or a caught exception.
        return false
    }
}
