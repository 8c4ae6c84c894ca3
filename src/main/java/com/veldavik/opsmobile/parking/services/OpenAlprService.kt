/*
 * Uploads raw image bytes to the OpenALPR recognize_bytes endpoint with vehicle recognition turned
 * on and the country set to us. It returns the response body as an unparsed JSON string, or null
 * after logging any failure. The call is synchronous.
 */
package com.veldavik.opsmobile.parking.services

import com.veldavik.opsmobile.core.utils.PLog
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OpenAlprService(private val okHttpClient: OkHttpClient) {

    /**
     * Every upload is labelled image/bmp, whatever the bytes actually hold.
     */
    private val mediaType = "image/bmp".toMediaTypeOrNull()

    fun extractVehicleData(image: ByteArray, openAlprKey: String): String? = try {
        val request = Request.Builder()
            .url("https://api.openalpr.com/v2/recognize_bytes?recognize_vehicle=1&country=us&secret_key=$openAlprKey")
            .post(image.toRequestBody(mediaType, 0, image.size))
            .build()

        // A non-success status is thrown so that it ends in the same logged null as a network
        // error.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("${response.code} - ${response.message}")

            response.body!!.string()
        }
    } catch (e: Throwable) {
        PLog.e(javaClass.simpleName, e)
        null
    }
}
