package com.veldavik.opsmobile.core.metrics

import com.veldavik.opsmobile.core.TicketingApp
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import com.veldavik.opsmobile.core.utils.PlayStoreUtils
import com.veldavik.opsmobile.scan.BarcodeScan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import okhttp3.Response
import org.koin.core.KoinComponent
import java.util.ArrayList
import java.util.Collections

/**
 * This repository class is responsible for queueing up new metrics and pushing them up to Datadog
 */
class MetricsRepository(
    private val dataDogService: DataDogService,
    private val sessionRepository: SessionRepository
) : KoinComponent {
    private var shipMetricsJob: Job? = null
    private val metrics = Collections.synchronizedList(ArrayList<DataDogMetric>())

    var appInBackground = false

    /** Tells us how often to push our metrics to Datadog  */
    private val shipMetricsDelay = 60000L


    fun logCountMetric(metricName: String) {
        logMetric(metricName, null, null)
    }

    fun logMetric(metricName: String, metricValue: Long?, additionalTags: List<String>?) {
        // A null value counts as one occurrence.
        val metric = makeCountMetric(metricName, metricValue ?: 1, additionalTags)
        throttleMetricLogging(metric)
    }

    fun logNetworkMetric(response: Response) {
        // Both are OkHttp wall-clock millis, e.g. sent at 1000 and received at 1250 gives 250 ms.
        val requestTime = response.receivedResponseAtMillis - response.sentRequestAtMillis

        // the last path segment of the request url names the service
        val service = response.request.url.pathSegments.last()
        val connectionType = sessionRepository.getConnectionType()

        val count = 1L
        logMetric(Metrics.NETWORK_REQUEST, count, listOf("service:$service", "connectionType:${connectionType}"))

        if (response.isSuccessful) {
            logMetric(Metrics.NETWORK_TIME, requestTime, listOf("service:$service", "connectionType:${connectionType}"))
        } else {
            logMetric(Metrics.NETWORK_ERROR, count, listOf("service:$service", "code:${response.code}", "connectionType:${connectionType}"))
        }
    }

    fun logBarcodeScanMetric(barcodeScan: BarcodeScan, screen: String) {
        val barcodeSource = barcodeScan.scanSource
        val classType = barcodeScan.javaClass.simpleName
        val metric = makeCountMetric(Metrics.BARCODE_SCAN, 1, listOf("source:$barcodeSource", "type:$classType", "screen:$screen"))

        throttleMetricLogging(metric)
    }


    /**
     * This will queue up our new metric and start the timer before we send the batch of metrics
     * up to DataDog, this allows us to prevent a high frequency of new network calls
     *
     * @param metric
     */
    private fun throttleMetricLogging(metric: DataDogMetric) {

        // we save off a reference to this job to ensure that we only ever
        // have one job running at a time, otherwise we would have a pile up
        // of jobs that would result in potentially hundreds of network requests
        // being created at a time
        metrics.add(metric)
        // Only one job waits at a time. Metrics logged during the 60-second delay join the list
        // and go out in that job's single request.
        synchronized(this) {
        if (shipMetricsJob == null) {
            shipMetricsJob = GlobalScope.async(Dispatchers.IO) {
                delay(shipMetricsDelay)
                val dataDogApiKey = ApplicationSettings.getDataDogApiKey(TicketingApp.getInstance())
                if (dataDogApiKey.isNotEmpty()) {
                    // If the key is empty or the send fails, the list is kept, so those metrics
                    // are retried with the next batch.
                    val batch = ArrayList(metrics)
                    if (dataDogService.logMetrics(dataDogApiKey, batch)) {
                        synchronized(metrics) { metrics.subList(0, batch.size).clear() }
                    }
                }

                // Reset after the send so the next logged metric starts a new delayed job.
                synchronized(this@MetricsRepository) { shipMetricsJob = null }
            }
        }
        }
    }

    private val environment: String
        get() {
            // Server mode numbers map to the env tag; any other value is tagged unknown.
            return when (TicketingApp.getInstance().serverMode) {
                3 -> "development"
                2 -> "staging"
                1 -> "production-US"
                4 -> "production-CA"
                5 -> "production-UK"
                else -> "unknown"
            }
        }

    private fun makeCountMetric(metricName: String, metricValue: Long, additionalTags: List<String>?): DataDogMetric {
        val metricPoints = mutableListOf<Long>()
            // one row is a list because it is date,count
            // this value has to be in seconds not milliseconds/nano so the divide by 1000 here is critical
            metricPoints.add(System.currentTimeMillis() / 1000)
            // Each row is [seconds, value]; e.g. 1,234,567 ms with value 1 gives [1234, 1].
            metricPoints.add(metricValue)

        // Copies the caller's tags so adding env, operator and version never changes the list
        // passed in.
        val logTags = additionalTags?.toMutableList() ?: mutableListOf()
        logTags.add("env:${environment}")
        logTags.add("operator:${ApplicationSettings.getOperatorName(TicketingApp.getInstance())}")
        logTags.add("version:${PlayStoreUtils.getVersionDisplayString(TicketingApp.getInstance())}")

        return DataDogMetric(
            host = "opsman-mobile",
            metric = "android.omm.$metricName",
            points = mutableListOf(metricPoints),
            tags = logTags,
            type = "count"
        )
    }
}
