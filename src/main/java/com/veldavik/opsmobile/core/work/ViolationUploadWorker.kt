/*
 * Runs as a WorkManager job that decodes a Violation from JSON in its input Data and passes it to
 * the injected ViolationUploadService, using the session key stored inside the violation. A false
 * upload result asks for a retry. A missing or unparsable JSON string, or any other exception, is
 * logged and fails the job permanently.
 */
package com.veldavik.opsmobile.core.work

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.veldavik.opsmobile.core.http.ViolationUploadService
import com.veldavik.opsmobile.core.repositories.Violation
import com.veldavik.opsmobile.core.utils.PLog

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Upload Violation
 */
class ViolationUploadWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams), KoinComponent {
    companion object {
        const val VIOLATION_STRING = "VIOLATION_STRING"
        const val RETRY_INTERVAL = 30000L
    }

    private val violationUploadService: ViolationUploadService by inject()

    override fun doWork(): Result {
        return try {
            // The whole violation arrives as one Gson JSON string, so the code that enqueues the
            // job must serialize the same Violation shape that this line decodes.
            val violationJson = inputData.getString(VIOLATION_STRING)!!
            val violation = Gson().fromJson(violationJson, Violation::class.java)

            if (violationUploadService.uploadViolation(violation, violation.SessionKey)) {
                Result.success()
            } else {
                // Retry according to the backoff policy
                Result.retry()
            }
        } catch (e: Exception) {
            PLog.e("ViolationUploadWorker", e.message)
            Result.failure()
        }


    }

}
