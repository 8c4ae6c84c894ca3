/*
 * Runs as a WorkManager job that rebuilds an OfficerReport from the job's input Data and sends it
 * with the session key through the injected OfficerReportService. A non-null id from the service
 * is returned as output Data under REPORT_ID. A null id asks WorkManager to retry the job. Any
 * exception, including a missing session key, is logged and ends the job as failed, with no retry.
 */
package com.veldavik.opsmobile.core.work

import android.content.Context

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.veldavik.opsmobile.core.common.OfficerReport
import com.veldavik.opsmobile.core.http.OfficerReportService
import com.veldavik.opsmobile.core.utils.PLog

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Upload Officer Report
 */
class OfficerReportUploadWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams), KoinComponent {
    companion object {
        const val SESSION_KEY = "SESSION_KEY"
        const val OPERATOR_USER_ID = "OPERATOR_USER_ID"
        const val OPERATOR_ID = "OPERATOR_ID"
        const val ACTION_ID = "ACTION_ID"
        const val ACTION_LIST_ITEM_ID = "ACTION_LIST_ITEM_ID"
        /**
         * Unlike the other keys, this one is written to the output Data, where it carries the id
         * returned for the uploaded report.
         */
        const val REPORT_ID = "REPORT_ID"
        const val ACTION_DESCRIPTION = "ACTION_DESCRIPTION"
        const val LATITUDE = "LATITUDE"
        const val LONGITUDE = "LONGITUDE"
        const val NOTES = "NOTES"
        const val RETRY_INTERVAL = 30000L
    }

    private val officerReportService: OfficerReportService by inject()

    override fun doWork(): Result {
        try {
            // The !! turns a missing session key into an exception, which the catch below turns
            // into a permanent failure rather than a retry.
            val sessionKey = inputData.getString(SESSION_KEY)!!
            val report = OfficerReport()
            // Missing integer values read as 0 and missing strings stay null, and neither case is
            // checked before upload.
            report.userId = inputData.getInt(OPERATOR_USER_ID, 0)
            report.operatorId = inputData.getInt(OPERATOR_ID, 0)
            report.actionId = inputData.getInt(ACTION_ID, 0)
            report.actionListItemId = inputData.getString(ACTION_LIST_ITEM_ID)
            report.actionDescription = inputData.getString(ACTION_DESCRIPTION)
            report.lat = inputData.getString(LATITUDE)
            report.lng = inputData.getString(LONGITUDE)
            report.notes = inputData.getString(NOTES)


            val reportId = officerReportService.uploadOfficerReport(sessionKey, report)
            return if (reportId != null) {
                Result.success(Data.Builder().putString(REPORT_ID, reportId).build())
            } else {
                // A null id means the upload was not accepted, so WorkManager reschedules the job
                // using the backoff set on its request.
                Result.retry()
            }
        } catch (e: Exception) {
            PLog.e("OfficerReportUploadWorker", e.message)
            return Result.failure()
        }
    }
}
