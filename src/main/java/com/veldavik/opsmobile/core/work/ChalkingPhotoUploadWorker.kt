package com.veldavik.opsmobile.core.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldavik.opsmobile.core.http.ChalkingPhotoUploadService
import com.veldavik.opsmobile.core.utils.ImageUtils
import java.util.concurrent.TimeUnit
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A WorkManager worker for uploading chalking photos.
 */
class ChalkingPhotoUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) :
    Worker(appContext, workerParams), KoinComponent {

    private val chalkingPhotoUploadService: ChalkingPhotoUploadService by inject()

    override fun doWork(): Result {
        // Get data passed to this worker from manager
        val sessionKey = inputData.getString(SESSION_KEY)
        // A missing chalk mark ID reads as 0, which the check below treats as invalid.
        val chalkMarkId = inputData.getInt(CHALK_MARK_ID, 0)
        val imagePath = inputData.getString(IMG_PATH)

        // Compress the image
        val imgBytes = ImageUtils.compress(applicationContext.contentResolver, imagePath)

        // Missing or invalid input fails permanently instead of retrying, because a retry would
        // read the same input data.
        return if (sessionKey != null && chalkMarkId > 0) {
            // Send the photo data to the server; return SUCCESS if successful,
            // RETRY or FAILURE otherwise
            if (chalkingPhotoUploadService.uploadChalkingPhoto(sessionKey, chalkMarkId, imgBytes)) {
                Result.success()
            } else {
                // The retry delay comes from the backoff set in create(): linear 30000 ms, so the
                // waits are 30 s, 60 s, 90 s and so on as attempts grow.
                Result.retry()
            }
        } else {
            Result.failure()
        }
    }

    companion object {
        // The delay before retrying upload operations in milliseconds, used if an network operation
        // fails
        private const val RETRY_INTERVAL = 30000L

        // Data keys for the work request
        const val SESSION_KEY = "SESSION_KEY"
        const val CHALK_MARK_ID = "CHALK_MARK_ID"
        const val IMG_PATH = "IMG_PATH"

        /**
         * Creates a [OneTimeWorkRequest] to upload the chalk marking photo identified by [imagePath]
         * with metadata ([chalkMarkId], [sessionKey]) to the server.
         *
         * @param sessionKey The current session key
         * @param chalkMarkId The ID of the chalk mark with which this photo is associated
         * @param imagePath The file path to the image to be uploaded
         * @return A [OneTimeWorkRequest]
         */
        fun create(sessionKey: String, chalkMarkId: Int, imagePath: String): OneTimeWorkRequest {
            // Only do this work when connected to a network
            val workConstraints =
                Constraints.Builder()
                    .setRequiredNetworkType(
                        NetworkType.CONNECTED
                    )
                    .build()

            // The keys written here must match those read in doWork(). The work waits for a
            // connected network before running.
            return OneTimeWorkRequest.Builder(ChalkingPhotoUploadWorker::class.java).setInputData(
                Data.Builder()
                    .putString(SESSION_KEY, sessionKey)
                    .putInt(CHALK_MARK_ID, chalkMarkId)
                    .putString(IMG_PATH, imagePath)
                    .build()
            )
                .setConstraints(workConstraints)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    RETRY_INTERVAL,
                    TimeUnit.MILLISECONDS
                )
                .build()
        }
    }
}
