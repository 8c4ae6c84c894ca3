/*
 * Turns an officer report into a WorkManager chain. One OfficerReportUploadWorker request carries
 * the report fields, and an OfficerReportImageUploadWorker request is added for each image. Every
 * request needs a connected network and retries with linear backoff starting at 30 seconds. The
 * image requests are chained after the report request, so they start only once it succeeds. A
 * count metric is logged for the report and for each image as the requests are built.
 */
package com.veldavik.opsmobile.parking.repositories

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.veldavik.opsmobile.core.common.OfficerReportSetup
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import com.veldavik.opsmobile.core.work.OfficerReportImageUploadWorker
import com.veldavik.opsmobile.core.work.OfficerReportUploadWorker
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings
import java.util.concurrent.TimeUnit

class OfficerReportRepository(private val context: Context, private val metricsRepository: MetricsRepository) {
    var officerReportSetup = OfficerReportSetup()
    /**
     * Street names are copied once at construction, so later changes to the stored chalking
     * streets are not seen by this instance.
     */
    val streets: List<String>

    init {
        streets = ParkingApplicationSettings.getChalkingStreets(context).map {
            it.name
        }
    }

    /**
     * Only builds and enqueues work; the uploads happen later in the workers, outside this call.
     */
    fun submitReport(
        actionId: Int,
        actionListItemId: String,
        actionDescription: String?,
        latitude: String?,
        longitude: String?,
        notes: String?,
        images: List<Uri>
    ) {
        // Setup work mangers constraints
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Gather context data
        val sessionKey = ApplicationSettings.getSessionKey(context)
        // Operator ids are read here and converted with toInt() for the worker input. Image
        // workers receive only the session key, path and file name.
        val operatorId = ApplicationSettings.getOperatorId(context)
        val operatorUserId = ApplicationSettings.getOperatorUserId(context)

        // Create work input data
        var input = Data.Builder()
            .putString(OfficerReportImageUploadWorker.SESSION_KEY, sessionKey)
            .putInt(OfficerReportUploadWorker.OPERATOR_ID, operatorId.toInt())
            .putInt(OfficerReportUploadWorker.OPERATOR_USER_ID, operatorUserId.toInt())
            .putInt(OfficerReportUploadWorker.ACTION_ID, actionId)
            .putString(OfficerReportUploadWorker.ACTION_LIST_ITEM_ID, actionListItemId)
            .putString(OfficerReportUploadWorker.ACTION_DESCRIPTION, actionDescription)
            .putString(OfficerReportUploadWorker.LATITUDE, latitude)
            .putString(OfficerReportUploadWorker.LONGITUDE, longitude)
            .putString(OfficerReportUploadWorker.NOTES, notes)
            .build()


        // Build a request to upload the report data
        val originRequest = OneTimeWorkRequest.Builder(OfficerReportUploadWorker::class.java)
            .setInputData(input)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30000, TimeUnit.MILLISECONDS)
            .build()

        // Counted when the request is built, before enqueueing, whether or not the upload later
        // succeeds.
        metricsRepository.logCountMetric("officer.report")

        // Makes the report upload the head of the chain, so dependent image uploads wait for it to
        // finish successfully.
        var runningImageRequests = WorkManager.getInstance(context).beginWith(originRequest)

        var submitImageRequests: MutableList<OneTimeWorkRequest> = mutableListOf()

        images.forEach { img ->
            val imgPath = img.toString()

            val imgNameSplit = imgPath.split("/")
            val imgName = imgNameSplit[imgNameSplit.size -1]

            val imgRequest = OneTimeWorkRequest.Builder(OfficerReportImageUploadWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putString(OfficerReportImageUploadWorker.SESSION_KEY, sessionKey)
                        .putString(OfficerReportImageUploadWorker.IMG_PATH, imgPath)
                        .putString(OfficerReportImageUploadWorker.FILE_NAME, imgName)
                        .build()
                )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30000, TimeUnit.MILLISECONDS)
                .build()

            // One count per image, logged at build time like the report metric.
            metricsRepository.logCountMetric("officer.report.image")

            submitImageRequests.add(imgRequest)
        }

        // Passing the whole list to then() makes all image uploads siblings that may run in
        // parallel after the report request, rather than one after another.
        runningImageRequests.then(submitImageRequests).enqueue()
    }
}
