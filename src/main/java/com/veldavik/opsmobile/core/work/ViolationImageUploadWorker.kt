/*
 * Defines a WorkManager job that compresses a locally stored violation image and uploads it for a
 * ticket. create builds the one-time request: it packs the session key, ticket id, image path and
 * user id into input Data, requires a connected network, and sets a linear backoff. doWork reads
 * those values back, compresses the image and uploads it. A false result from the service retries
 * the job, while a missing session key or user id, or a ticket id of 0 or less, fails it for good.
 */
package com.veldavik.opsmobile.core.work

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.veldavik.opsmobile.core.http.ViolationImageUploadService
import com.veldavik.opsmobile.core.utils.ImageUtils

import java.util.concurrent.TimeUnit

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Upload image for Ticket
 */
class ViolationImageUploadWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams), KoinComponent {
    companion object {
        const val SESSION_KEY = "SESSION_KEY"
        const val TICKET_ID = "TICKET_ID"
        const val IMG_PATH = "IMG_PATH"
        const val USER_ID = "USER_ID"
        private const val RETRY_INTERVAL = 30000L

        fun create(sessionKey: String, ticketId: Int, imagePath: String, userId: String): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            return OneTimeWorkRequest.Builder(ViolationImageUploadWorker::class.java)
                    .setInputData(Data.Builder().putString(SESSION_KEY, sessionKey)
                            .putInt(TICKET_ID, ticketId)
                            .putString(IMG_PATH, imagePath)
                            .putString(USER_ID, userId)
                            .build())
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_INTERVAL, TimeUnit.MILLISECONDS)
                    .build()
        }
    }

    private val violationImageUploadService: ViolationImageUploadService by inject()

    override fun doWork(): Result {
        val sessionKey = inputData.getString(SESSION_KEY)
        // A missing ticket id reads as 0, which the check below rejects as invalid.
        val ticketId = inputData.getInt(TICKET_ID, 0)
        val imgPath = inputData.getString(IMG_PATH)
        val userId = inputData.getString(USER_ID)

        // Compression goes through the app's content resolver, and the bytes it returns are what
        // get uploaded.
        val imageData = ImageUtils.compress(applicationContext.contentResolver, imgPath)
        return if (sessionKey != null && ticketId > 0 && userId != null) {
            if (violationImageUploadService.uploadViolationImage(sessionKey, ticketId, imageData, userId)) {
                Result.success()
            } else {
                Result.retry()
            }
        } else {
            Result.failure()
        }
    }


}
