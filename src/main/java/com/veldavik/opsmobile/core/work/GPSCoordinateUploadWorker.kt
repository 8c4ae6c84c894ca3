package com.veldavik.opsmobile.core.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldavik.opsmobile.core.http.GPSCoordinateUploadService
import com.veldavik.opsmobile.core.utils.PLog
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A WorkManager worker for uploading GPS coordinates.
 */
class GPSCoordinateUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) :
    Worker(appContext, workerParams), KoinComponent {

    private val gpsCoordinateUploadService: GPSCoordinateUploadService by inject()

    override fun doWork(): Result {
        // A missing session key or coordinate string throws at !!, and the catch below turns that
        // into a failure.
        try {
            // Get the data passed to this worker from the manager
            val sessionKey = inputData.getString(SESSION_KEY)!!
            val gpsCoordinates = inputData.getString(GPS_COORDINATES)!!

            // Send the GPS coordinates to the server; return SUCCESS if successful,
            // RETRY or FAILURE otherwise
            return if (gpsCoordinateUploadService.uploadGPSCoordinates(sessionKey, gpsCoordinates)) {
                Result.success()
            } else {
                // Only a false result from the service leads to a retry. Exceptions never retry.
                Result.retry()
            }
        } catch (e: Exception) {
            PLog.e("GPSCoordinateUploadWorker", e.message)
        }

        // Reached only after an exception. Failure is final, so these coordinates are not sent
        // again by this request.
        return Result.failure()
    }

    companion object {
        // The delay before retrying upload operations in milliseconds, used if an network operation
        // fails
        const val RETRY_INTERVAL = 30000L

        // Data keys for the work request
        const val SESSION_KEY = "SESSION_KEY"
        const val GPS_COORDINATES = "GPS_COORDINATES"
    }
}
