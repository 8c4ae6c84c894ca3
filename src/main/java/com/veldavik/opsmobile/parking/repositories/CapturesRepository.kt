/*
 * Holds vehicle captures in memory and republishes the whole list through LiveData each time one
 * is saved or deleted. evaluateCapture enqueues an EvaluateCaptureWorker, then observes that work
 * on the main thread, using the session repository as the lifecycle owner. When the work finishes,
 * it finds the capture by the CAPTURE_ID in the output, reads the highest-confidence plate from
 * the JSON results, checks it against zoneParkingRights, logs a metric and stores an updated copy
 * through saveCapture. Creating the repository deletes the image directory under filesDir.
 */
package com.veldavik.opsmobile.parking.repositories

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.veldavik.opsmobile.core.common.Vehicle
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.parking.utils.InValidParkingRightsState
import com.veldavik.opsmobile.parking.utils.OpenAlprResults
import com.veldavik.opsmobile.parking.utils.UnknownPlateState
import com.veldavik.opsmobile.parking.utils.ValidParkingRightsState
import com.veldavik.opsmobile.parking.utils.VehicleCapture
import com.veldavik.opsmobile.parking.workers.EvaluateCaptureWorker
import java.io.File
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CapturesRepository(
    private val appContext: Context,
    private val sessionRepository: SessionRepository,
    private val metricsRepository: MetricsRepository,
) {
    /**
     * The synchronized wrapper locks each single call such as add or remove; a lookup followed by
     * a remove is two separate locked calls.
     */
    private val captures = Collections.synchronizedList(mutableListOf<VehicleCapture>())
    private val _capturesLiveData = MutableLiveData<List<VehicleCapture>>()
    val capturesLiveData: LiveData<List<VehicleCapture>> = _capturesLiveData

    /**
     * These are the vehicles with parking rights in the current zone; evaluateCapture marks a
     * plate valid when any entry's lpn matches it, ignoring case.
     */
    var zoneParkingRights: List<Vehicle> = listOf()

    var currentZoneName: String = ""

    init {
        deleteCaptureImages()
    }

    /**
     * Updates by replacing: only the first capture with the same id is removed, and the new one is
     * appended, so an updated capture moves to the end of the list.
     */
    fun saveCapture(incomingCapture: VehicleCapture) {
        val capture = captures.firstOrNull { it.id == incomingCapture.id }
        if (capture != null) {
            captures.remove(capture)
        }
        captures.add(incomingCapture)
        // Posts the list object itself, not a snapshot, so observers read whatever the list holds
        // when they run.
        _capturesLiveData.postValue(captures)
    }

    fun deleteCapture(capture: VehicleCapture) {
        captures.remove(capture)
        _capturesLiveData.postValue(captures)
    }

    fun evaluateCapture(capture: VehicleCapture, openAlprApiKey: String) {
        // The id is passed as a string and comes back as CAPTURE_ID, which is why the lookup below
        // compares against id.toString().
        val worker = EvaluateCaptureWorker.create(openAlprApiKey, capture.id.toString(), capture.imageUri.toString())

        val workManager = WorkManager.getInstance(appContext)

        workManager.enqueue(worker)

        // pull results into the in-memory store
        GlobalScope.launch(Dispatchers.Main) {
            val workInfoLiveData = workManager.getWorkInfoByIdLiveData(worker.id)
            // LiveData.observe must run on the main thread, hence Dispatchers.Main; the cast
            // throws if the session repository is not a LifecycleOwner.
            workInfoLiveData.observe(sessionRepository as LifecycleOwner) { workInfo ->
                if (workInfo != null) {
                    PLog.i("${workInfo.tags} state: ${workInfo.state} attempt: ${workInfo.runAttemptCount}")

                    // Finished covers SUCCEEDED, FAILED and CANCELLED; only SUCCEEDED updates the
                    // capture, but every finished state reaches the finally block.
                    if (workInfo.state.isFinished) {
                        val captureId = workInfo.outputData.getString("CAPTURE_ID")
                        val capture = captures.firstOrNull { it.id.toString() == captureId }

                        try {
                            if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                                // If the capture was deleted before the work finished, this
                                // throws, and the catch block below only logs the error.
                                requireNotNull(capture)

                                val openAlprJson = workInfo.outputData.getString("OPEN_ALPR_RESULTS")
                                // Gson returns null for null JSON input, which the safe calls on
                                // the next line handle.
                                val openAlprResults = Gson().fromJson(openAlprJson, OpenAlprResults::class.java)

                                if (openAlprResults?.results?.isNotEmpty() == true) {
                                    val bestResult = openAlprResults.results.maxByOrNull { it.confidence }

                                    bestResult?.let { result ->
                                        val lpn = result.plate
                                        val region = result.region
                                        // An attribute is kept only when its best confidence is
                                        // above 60, so a value of 72.5 keeps the name, while
                                        // exactly 60 gives null.
                                        val make = result.vehicle.make.maxByOrNull { it.confidence }?.let {
                                            if (it.confidence > 60) it.name else null
                                        }
                                        val model = result.vehicle.make_model.maxByOrNull { it.confidence }?.let {
                                            if (it.confidence > 60) it.name else null
                                        }
                                        val color = result.vehicle.color.maxByOrNull { it.confidence }?.let {
                                            if (it.confidence > 60) it.name else null
                                        }
                                        // For example, a plate read as "ab123" matches a parking
                                        // right stored as "AB123".
                                        val lpnValidForZone = zoneParkingRights.find { it.lpn.equals(lpn, ignoreCase = true) }

                                        val state = if (lpnValidForZone != null)  {
                                            metricsRepository.logMetric("lpr.capture.result", 1, listOf("result:valid"))
                                            ValidParkingRightsState()
                                        } else {
                                            metricsRepository.logMetric("lpr.capture.result", 1, listOf("result:invalid"))
                                            InValidParkingRightsState()
                                        }

                                        // The recognised region is stored in the capture's state
                                        // field.
                                        saveCapture(capture.copy(lpn = lpn, state = region, evaluatedState = state, make = make, model = model, color = color))
                                    }
                                } else {
                                    // Missing or empty results mark the capture as an unknown
                                    // plate rather than as invalid.
                                    val capture = capture.copy(evaluatedState = UnknownPlateState())
                                    metricsRepository.logMetric("lpr.capture.result", 1, listOf("result:unknown"))
                                    saveCapture(capture)
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception here, including a JSON parse failure, downgrades a
                            // capture that still exists to unknown.
                            capture?.let {
                                val capture = it.copy(evaluatedState = UnknownPlateState())
                                metricsRepository.logMetric("lpr.capture.result", 1, listOf("result:unknown"))
                                saveCapture(capture)
                            }
                            PLog.e(this::class.java.simpleName, e)
                        } finally {
                            // Detaches after the first finished update, so each worker's result is
                            // applied at most once.
                            workInfoLiveData.removeObservers(sessionRepository as LifecycleOwner)
                        }
                    }
                }
            }
        }
    }

    private fun deleteCaptureImages() {
        try {
            val dir = File(appContext.filesDir, LPR_IMAGES_DIRECTORY)
            // Runs from init, so files from earlier captures under this directory are removed
            // whenever a repository is created; failures are logged, not rethrown.
            dir.deleteRecursively()
        } catch (e: Exception) {
            PLog.e(this::class.java.simpleName, e)
        }
    }

    companion object {
        const val LPR_IMAGES_DIRECTORY = "lpr_images"
    }
}
