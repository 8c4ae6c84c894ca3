package com.veldavik.opsmobile.core.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldavik.opsmobile.core.http.LPNSearchUploadService
import com.veldavik.opsmobile.core.utils.PLog
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A WorkManager worker for uploading LPN searches.
 */
class LPNSearchUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) :
    Worker(appContext, workerParams), KoinComponent {

    private val lpnSearchUploadService: LPNSearchUploadService by inject()

    override fun doWork(): Result {
        // A missing session key or search string throws at !!, and the catch turns that into a
        // permanent failure.
        try {
            // Get the data passed to this worker from the manager
            val sessionKey = inputData.getString(SESSION_KEY)!!
            val lpnSearches = inputData.getString(LPN_SEARCHES)!!

            // Send the LPN searches to the server; return SUCCESS if successful,
            // RETRY or FAILURE otherwise
            return if (lpnSearchUploadService.uploadLPNSearches(sessionKey, lpnSearches)) {
                Result.success()
            } else {
                // Only a false result from the service is retried. Thrown exceptions end the work.
                Result.retry()
            }
        } catch (e: Exception) {
            PLog.e("LPNSearchUploadWorker", e.message)
        }

        // Reached only after an exception. A failed request is not rerun, so these searches stay
        // unsent.
        return Result.failure()
    }

    companion object {
        // The delay before retrying upload operations in milliseconds, used if an network operation
        // fails
        const val RETRY_INTERVAL = 30000L

        // Data keys for the work request
        const val SESSION_KEY = "SESSION_KEY"
        const val LPN_SEARCHES = "LPN_SEARCHES"
    }
}
