/*
 * Sends officer reports and their images to the officer reports API through the shared OkHttp
 * client, wrapping each call in FirebasePerfOkHttpClient and passing every response to
 * MetricsRepository.logNetworkMetric before its body is read. The report call sends its fields as
 * one encrypted form part and returns the string the server puts in "data". The image call sends a
 * URL-encoded form and returns a Boolean. Both calls count a result as success only when the HTTP
 * response succeeds and the JSON body carries status 200. Both log any thrown error and return a
 * failure value instead of letting it escape.
 */
package com.veldavik.opsmobile.core.http

import android.util.Base64
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.veldavik.opsmobile.core.Environment
import com.veldavik.opsmobile.core.common.OfficerReport
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.utils.EncryptionUtil
import com.veldavik.opsmobile.core.utils.PLog
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class OfficerReportService(
    private val metricsRepository: MetricsRepository,
    private val okHttpClient: OkHttpClient
) {
    /**
     * Returns true only for an HTTP success whose JSON body has status 200. A missing body, a
     * missing status field or unparseable JSON throws inside the try and ends as false.
     */
    fun uploadOfficerReportImage(
        sessionId: String,
        officerReportId: String,
        imageBytes: ByteArray,
        fileName: String
    ): Boolean {
        return try {
            // Base64.DEFAULT splits the output into lines, and the form encoder percent-escapes
            // those newlines so they reach the server as part of the value.
            val base64File = Base64.encodeToString(imageBytes, Base64.DEFAULT)

            val formBody = FormBody.Builder()
                .add("officer_report_id", officerReportId)
                .add("file", base64File)
                .add("mimetype", "image/jpg")
                .add("filename", fileName)
                .build()

            val request = Request.Builder()
                .url("${Environment.officerReportsApi}/uploadofficerreportimage?omsessiondata=$sessionId")
                .post(formBody)
                .addHeader("CONTENT_TYPE", "application/x-www-form-urlencoded")
                .build()

            // use closes the response once the status has been read, including when parsing
            // throws.
            FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
                metricsRepository.logNetworkMetric(response)
                (response.isSuccessful && Gson().fromJson(response.body!!.string(),
                    JsonObject::class.java)["status"].asInt == 200)
            }
        } catch (t: Throwable) {
            PLog.e("uploadOfficerReportImage", t.message)
            false
        }
    }

    /**
     * Returns the server's "data" string on status 200, and null for any other status, an HTTP
     * failure or an exception.
     */
    fun uploadOfficerReport(sessionId: String, officerReport: OfficerReport): String? {
        try {
            // make post request
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)

            val params = JSONObject()
            params.put("omsessiondata", sessionId)
            params.put("operator_user_id", officerReport.userId)
            params.put("operator_id", officerReport.operatorId)
            params.put("action_id", officerReport.actionId)
            params.put("action_list_item_id", officerReport.actionListItemId)
            params.put("action_description", officerReport.actionDescription)
            params.put("lat", officerReport.lat)
            params.put("lng", officerReport.lng)
            params.put("note", officerReport.notes)
            // All report fields travel as one JSON string passed through
            // EncryptionUtil.encryptParams and sent as the single form part named chloe, so the
            // session id is inside that payload and the URL carries no query.
            val encrypted = EncryptionUtil.encryptParams(params.toString())
            builder.addFormDataPart("chloe", encrypted)

            val request = Request.Builder().url("${Environment.officerReportsApi}/reportofficerreport").post(builder.build()).build()
            FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request)).use { response ->
                metricsRepository.logNetworkMetric(response)
                if (response.isSuccessful) {
                    val jObject = Gson().fromJson(response.body!!.string(), JsonObject::class.java)
                    val status = jObject["status"].asInt
                    if (status == 200) {
                        // Returning from inside use still closes the response, because use is
                        // inline and closes in a finally block.
                        return jObject["data"].asString
                    }
                }
            }
        } catch (t: Throwable) {
            PLog.e("uploadOfficerReport", t.message)
        }
        return null
    }
}
