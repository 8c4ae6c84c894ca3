package com.veldavik.opsmobile.core.metrics

/**
 * Data class used to model logging a metric to Datadog
 */

data class DataDogMetric(
    val host: String?,
    val interval: Int? = null,
    val metric: String,
    val points: List<List<Long>>,
    val tags: List<String>?,
    val type: String?)
