/*
 * Builds a GPSCoordinateUploadService for Koin, passing the calling scope's MetricsRepository and
 * OkHttpClient in that positional order; the DefinitionParameters argument is never read.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.http.GPSCoordinateUploadService
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GpsCoordinateUploadServiceDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, GPSCoordinateUploadService> {
    override fun invoke(scope: Scope, it: DefinitionParameters): GPSCoordinateUploadService {
        // If either dependency has no reachable definition, Koin's get throws and the service is
        // not created.
        return GPSCoordinateUploadService(
            scope.get<MetricsRepository>(),
            scope.get<OkHttpClient>()
        )
    }
}
