/*
 * Builds a GetChalkingPhotosService for Koin from the MetricsRepository and OkHttpClient in the
 * calling scope, the same pair the chalking photo, GPS and LPN upload definitions use; definition
 * parameters are ignored.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.http.GetChalkingPhotosService
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetChalkingPhotosServiceDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, GetChalkingPhotosService> {
    override fun invoke(scope: Scope, it: DefinitionParameters): GetChalkingPhotosService {
        return GetChalkingPhotosService(
            scope.get<MetricsRepository>(),
            scope.get<OkHttpClient>()
        )
    }
}
