/*
 * Wraps metrics in the series object that DataDogService serializes as JSON.
 */
package com.veldavik.opsmobile.core.metrics

data class DataDogSeries(val series: List<DataDogMetric>)
