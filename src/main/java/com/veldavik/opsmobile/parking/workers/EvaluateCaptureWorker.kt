/*
 * Sends a stored capture image to a vehicle-recognition service in the background through
 * WorkManager. The create factory packs the API key, capture id and image URI string into the
 * request's input data. doWork reads those values back, Base64-encodes the image and returns the
 * service's result string together with the capture id, so whoever observes the work can match the
 * result to its capture.
 */
package com.veldavik.opsmobile.parking.workers

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.parking.services.OpenAlprService
import java.util.concurrent.TimeUnit
import org.koin.core.KoinComponent
import org.koin.core.inject

class EvaluateCaptureWorker(
    appContext: Context,
    workerParams: WorkerParameters) : Worker(appContext, workerParams), KoinComponent {
    /**
     * Resolved lazily by Koin on first access inside doWork.
     */
    private val openAlprService: OpenAlprService by inject()

    companion object {
        const val IMG_PATH = "IMG_PATH"
        const val CAPTURE_ID = "CAPTURE_ID"
        const val OPEN_ALPR_API_KEY = "OPEN_ALPR_API_KEY"
        const val OPEN_ALPR_RESULTS = "OPEN_ALPR_RESULTS"

        // The request runs only while a network is connected; linear backoff grows the wait by
        // 30000 ms per attempt, so waits run 30 s, 60 s, 90 s.
        fun create(openAlprApiKey: String, captureId: String, imagePath: String): OneTimeWorkRequest = OneTimeWorkRequest.Builder(EvaluateCaptureWorker::class.java)
            .setInputData(Data.Builder()
                .putString(OPEN_ALPR_API_KEY, openAlprApiKey)
                .putString(CAPTURE_ID, captureId)
                .putString(IMG_PATH, imagePath)
                .build()
            )
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(
                BackoffPolicy.LINEAR, RETRY_INTERVAL, TimeUnit.MILLISECONDS
            ).build()

        private const val RETRY_INTERVAL : Long = 30 * 1000
    }

    override fun doWork(): Result {
        return try {
            val apiKey = inputData.getString(OPEN_ALPR_API_KEY)
            val captureId = inputData.getString(CAPTURE_ID)
            val imgUri = Uri.parse(inputData.getString(IMG_PATH))

            // A stream the resolver cannot open yields failure without a log entry.
            val inputStream  =
                applicationContext.contentResolver.openInputStream(imgUri) ?: return Result.failure()

            inputStream.buffered().use { bi ->
                val base64Image = Base64.encode(bi.readBytes(), Base64.DEFAULT)
                // A null result from the service fails the work rather than producing empty
                // output.
                val results = openAlprService.extractVehicleData(base64Image, apiKey!!)
                    ?: return Result.failure()

                Result.success(Data.Builder()
                    .putString(CAPTURE_ID, captureId)
                    .putString(OPEN_ALPR_RESULTS, results)
                    .build()
                )
            }

        } catch (e: Exception) {
            // Every exception is logged and turned into failure, so no path here returns a retry
            // result.
            PLog.e(this::class.java.simpleName, e)
            Result.failure()
        }
    }
}
