/*
 * Creates a LogMarkService on top of the OkHttpClient held in the Koin scope.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.parking.services.LogMarkService
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LogMarkServiceDefinition : Function2<Scope, DefinitionParameters, LogMarkService> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LogMarkService {
        // The service's timeouts are the ones set by the OkHttpClient definition this scope
        // resolves.
        val okHttpClient = scope.get<OkHttpClient>()
        return LogMarkService(okHttpClient)
    }
}
