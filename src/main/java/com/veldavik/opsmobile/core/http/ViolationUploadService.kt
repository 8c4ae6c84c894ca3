/*
 * Sends one violation to the ticketing API's updateticket endpoint and, when the server accepts
 * it, calls PPDatabaseManager.updateTicketSuccess for its ticket. The violation's fields are
 * gathered into a JSON object, passed through EncryptionUtil.encryptParams and posted as a single
 * multipart form part. The status in the JSON reply then decides the outcome. A 401 is retried
 * with SessionRepository's current session when that session differs from sessionKey and belongs
 * to the same operator user, in the same way as ViolationImageUploadService. Any exception is
 * logged and yields false, and the response body is closed on every path.
 */
package com.veldavik.opsmobile.core.http

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.veldavik.opsmobile.core.Environment
import com.veldavik.opsmobile.core.db.PPDatabaseManager
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.repositories.Violation
import com.veldavik.opsmobile.core.utils.EncryptionUtil
import com.veldavik.opsmobile.core.utils.PLog
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ViolationUploadService(
    private val metricsRepository: MetricsRepository,
    private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val sessionRepository: SessionRepository
) {
    /**
     * Returns true only when the server replies with status 200, either directly or through the
     * retry. Every other outcome returns false.
     */
    fun uploadViolation(violation: Violation, sessionKey: String): Boolean {
        var response: Response? = null
        try {
            // make post request
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)

            // If any value passed to put here is null, org.json drops that key instead of sending
            // a null.
            val params = JSONObject()
            params.put("omsessiondata", sessionKey)
            // Numeric ids are sent as strings, while voided and isviolation keep their own JSON
            // types.
            params.put("ticket_id", violation.ticketId.toString())
            params.put("operator_id", violation.operatorId)
            params.put("operatoruserid", violation.operatorUserId)
            params.put("violationtype_id", violation.violationId.toString())
            params.put("zone_id", violation.zoneId.toString())
            params.put("space_number", violation.space)
            params.put("state_id", violation.stateId.toString())
            params.put("dynamic_adjust_note", violation.dynamicAdjustmentNote)
            params.put("dynamic_adjust_amount", violation.dynamicAdjustmentAmount.toString())
            params.put("lpn", violation.lpn)
            params.put("voided", violation.isVoid)
            params.put("voided_message", violation.voidMessage)
            params.put("vin", violation.vin)
            params.put("location", violation.location)
            // A void type of 0 leaves the key out of the payload altogether.
            if (violation.voidTypeId != 0) {
                params.put("void_type_id", violation.voidTypeId)
            }
            // An id of 0 is sent as an empty string rather than "0". For example, colorId 0 gives
            // "color_id":"" and colorId 12 gives "color_id":"12". The make, model and plate type
            // ids below follow the same rule.
            if (violation.colorId == 0) {
                params.put("color_id", "")
            } else {
                params.put("color_id", violation.colorId.toString())
            }

            if (violation.makeId == 0) {
                params.put("make_id", "")
            } else {
                params.put("make_id", violation.makeId.toString())
            }

            if (violation.modelId == 0) {
                params.put("model_id", "")
            } else {
                params.put("model_id", violation.modelId.toString())
            }

            if (violation.plateTypeId == 0) {
                params.put("plate_type_id", "")
            } else {
                params.put("plate_type_id", violation.plateTypeId.toString())
            }
            params.put("notes", violation.notes)
            params.put("internal_notes", violation.internalNotes)
            params.put("isviolation", violation.isViolation)
            params.put("creationdate", violation.date)
            params.put("chalking_mark_id", violation.chalkingMarkId)
            params.put("first_chalking_mark_id", violation.firstChalkingMarkId)
            params.put("lpr_violation_id", violation.lprViolationId)
            params.put("userdef1", violation.userDef1)
            params.put("userdef2", violation.userDef2)
            params.put("userdef3", violation.userDef3)
            params.put("userdef4", violation.userDef4)
            params.put("userdef5", violation.userDef5)
            params.put("userdef6", violation.userDef6)
            params.put("userdef7", violation.userDef7)
            params.put("userdef8", violation.userDef8)
            params.put("userdef9", violation.userDef9)
            params.put("userdef10", violation.userDef10)
            // The whole JSON text becomes the single form part chloe, so the session key travels
            // inside this payload and the URL carries no query.
            val encrypted = EncryptionUtil.encryptParams(params.toString())
            builder.addFormDataPart("chloe", encrypted)

            val request = Request.Builder().url("${Environment.ticketingApi}/updateticket").post(builder.build()).build()
            response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))
            metricsRepository.logNetworkMetric(response)

            if (response.isSuccessful) {
                val jObject = Gson().fromJson(response.body!!.string(), JsonObject::class.java)
                val status = jObject["status"].asInt

                // On a 401 the call is retried only if SessionRepository now holds a different
                // session id and its stored user matches the violation's operatorUserId. The retry
                // passes that current id, so a repeated 401 on an unchanged session is logged
                // instead of retried again.
                return if (status == 200) {
                    // The local ticket is updated only after the server confirms status 200, so
                    // every other outcome leaves the database untouched by this service.
                    val databaseManager = PPDatabaseManager(context)
                    databaseManager.updateTicketSuccess(violation.ticketId)
                    true
                } else if (status == 401 && !sessionKey.equals(sessionRepository.getSessionScope().id, ignoreCase = true) &&
                    violation.operatorUserId.equals(sessionRepository.getUserId(context), ignoreCase = true)
                ) {
                    // Session was refreshed for the same user: retry with the current session
                    uploadViolation(violation, sessionRepository.getSessionScope().id)
                } else {
                    // jObject["reason"] is concatenated as a JsonElement, so a missing reason
                    // prints as null.
                    PLog.e("uploadViolation", "status:" + status + " reason:" + jObject["reason"])
                    false
                }
            }
        } catch (t: Throwable) {
            PLog.e("uploadViolation", t.message)
        } finally {
            // Closes the body on every path, including HTTP failures where it was never read.
            response?.body?.close()
        }
        // Reached for non-2xx responses and caught exceptions.
        return false
    }
}
