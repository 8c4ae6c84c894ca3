package com.veldavik.opsmobile.core.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldavik.opsmobile.core.http.OfficerReportService
import com.veldavik.opsmobile.core.utils.ImageUtils
import com.veldavik.opsmobile.core.utils.PLog
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A WorkManager worker for uploading officer report images.
 */
class OfficerReportImageUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) :
    Worker(appContext, workerParams), KoinComponent {

    private val officerReportService: OfficerReportService by inject()

    override fun doWork(): Result {
        // Missing inputs and compression errors both end in the catch below and give a final
        // failure, never a retry.
        try {
            // Get data passed to this worker from manager
            val sessionKey = inputData.getString(SESSION_KEY)!!
            // The report ID key comes from OfficerReportUploadWorker, so whoever builds this
            // request must use that constant.
            val reportId = inputData.getString(OfficerReportUploadWorker.REPORT_ID)!!
            val fileName = inputData.getString(FILE_NAME)!!
            val imagePath = inputData.getString(IMG_PATH)!!

            // Compress the image
            val imgBytes = ImageUtils.compress(applicationContext.contentResolver, imagePath)

            return if (officerReportService.uploadOfficerReportImage(sessionKey, reportId, imgBytes, fileName)) {
                Result.success()
            } else {
                // Only a false result from the upload call is retried. Exceptions are not.
                Result.retry()
            }

        } catch (e: Exception) {
            PLog.e("OfficerReportImageUploadWorker", e.message)
        }

        // Reached only after an exception. The image is not uploaded again by this request.
        return Result.failure()
    }

    companion object {
        // The delay before retrying upload operations in milliseconds, used if an network operation
        // fails
        const val RETRY_INTERVAL = 30000L

        // Data keys for the work request
        const val SESSION_KEY = "SESSION_KEY"
        const val FILE_NAME = "FILE_NAME"
        const val IMG_PATH = "IMG_PATH"
    }
}
