/*
 * Builds an LPNSearchUploadService for Koin from the scope's MetricsRepository and OkHttpClient,
 * like the other upload service definitions; definition parameters go unused.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.http.LPNSearchUploadService
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LpnSearchUploadServiceDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, LPNSearchUploadService> {
    override fun invoke(scope: Scope, it: DefinitionParameters): LPNSearchUploadService {
        // The client comes from the scope, so its configuration is set wherever OkHttpClient is
        // registered, not here.
        return LPNSearchUploadService(
            scope.get<MetricsRepository>(),
            scope.get<OkHttpClient>()
        )
    }
}
