/*
 * Queues violation uploads as WorkManager jobs that wait for a connected network, and tracks which
 * citation uploads are still unfinished. uploadViolation serializes the violation to JSON,
 * enqueues one ViolationUploadWorker request plus one request per image, and watches each
 * request's WorkInfo through LiveData bound to sessionRepository as lifecycle owner. Finished
 * citation requests leave violationsWork, which violationsPendingUpload reads. updateViolation
 * enqueues the same worker but does not track it.
 */
package com.veldavik.opsmobile.core.repositories

import android.content.Context
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.veldavik.opsmobile.core.common.ImageHolder
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.core.work.ViolationImageUploadWorker
import com.veldavik.opsmobile.core.work.ViolationUploadWorker
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import org.koin.core.KoinComponent

class ViolationRepository(
    private val context: Context,
    private val sessionRepository: SessionRepository
) : KoinComponent {
    //citation uploads that have not finished yet
    private val violationsWork = ArrayList<OneTimeWorkRequest>()

    /**
     * Queued until the device has internet access
     */
    fun uploadViolation(violation :Violation, images :ArrayList<ImageHolder>){
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val violationString = Gson().toJson(violation)
        // Linear backoff adds 30000 ms per attempt, so a retrying worker waits about 30 s, then 60
        // s, then 90 s.
        val violationRequest = OneTimeWorkRequest.Builder(ViolationUploadWorker::class.java)
            .setInputData(Data.Builder()
                .putString("VIOLATION_STRING", violationString)
                .build())
            .setConstraints(constraints)
            .addTag("citation:${violation.ticketId}")
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                30000L,
                TimeUnit.MILLISECONDS)
            .build()

        val workManager = WorkManager.getInstance(context)
        val violationUploadLiveData = workManager.getWorkInfoByIdLiveData(violationRequest.id)

        // Updates stop once sessionRepository's lifecycle is destroyed, and after that a request
        // still in violationsWork is not removed. WorkInfo may be null while WorkManager has not
        // yet stored the request, because enqueue comes after this observer is attached.
        violationUploadLiveData.observe(sessionRepository, Observer { workInfo ->
            if(workInfo != null) {
                PLog.i("${workInfo.tags} state: ${workInfo.state} attempt: ${workInfo.runAttemptCount}")
                // Finished also covers failed and cancelled work, so a citation upload that gave
                // up leaves the pending list too.
                if (workInfo.state.isFinished) {
                    //work is done
                    violationsWork.removeAll { req -> (req.id == workInfo.id) }
                    violationUploadLiveData.removeObservers(sessionRepository)
                }
            }
        })

        //send citation work off!
        PLog.i("Submitting citation upload: ${violation.ticketId}")
        workManager.enqueue(violationRequest)
        // The request is tracked right after enqueue, so violationsPendingUpload is true as soon
        // as this method returns.
        violationsWork.add(violationRequest)

        // Each image gets its own request, which is enqueued independently of the citation request
        // and never added to violationsWork.
        images.forEach { image ->
            val imageRequest = ViolationImageUploadWorker.create(violation.SessionKey, violation.ticketId, image.uri.toString(), violation.operatorUserId)
            val imageUploadLiveData = workManager.getWorkInfoByIdLiveData(imageRequest.id)

            imageUploadLiveData.observe(sessionRepository, Observer { workInfo ->
                if(workInfo != null) {
                    PLog.i("${workInfo.tags} state: ${workInfo.state} attempt: ${workInfo.runAttemptCount}")
                    if (workInfo.state.isFinished) {
                        //work is done
                        imageUploadLiveData.removeObservers(sessionRepository)
                    }
                }
            })

            //send citation image work off!
            PLog.i("Submitting citation image upload: ${violation.ticketId}")
            workManager.enqueue(imageRequest)
        }
    }

    /**
     * Updates are sent when the device is back online
     */
    fun updateViolation(violation :Violation){
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val violationString = Gson().toJson(violation)
        // This uses the same payload key and backoff as uploadViolation but has no tag and no
        // observer, so violationsPendingUpload ignores this work.
        val violationRequest = OneTimeWorkRequest.Builder(ViolationUploadWorker::class.java)
            .setInputData(Data.Builder()
                .putString("VIOLATION_STRING", violationString)
                .build())
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                30000L,
                TimeUnit.MILLISECONDS)
            .build()

        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(violationRequest)
    }

    /**
     * True while any citation request from uploadViolation has not yet been seen finishing.
     */
    fun violationsPendingUpload() :Boolean {
        if (violationsWork.isEmpty()) return false
        return true
    }
}
