/*
 * Builds a ChalkingPhotoUploadService for Koin from the MetricsRepository and OkHttpClient
 * resolved in the calling scope; the definition parameters are unused.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.http.ChalkingPhotoUploadService
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChalkingPhotoUploadServiceDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, ChalkingPhotoUploadService> {
    override fun invoke(scope: Scope, it: DefinitionParameters): ChalkingPhotoUploadService {
        // Arguments are positional, so their order must follow the service constructor: metrics
        // first, HTTP client second.
        return ChalkingPhotoUploadService(
            scope.get<MetricsRepository>(),
            scope.get<OkHttpClient>()
        )
    }
}
