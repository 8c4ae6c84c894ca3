/*
 * Creates an OpenAlprService using the OkHttpClient resolved from the Koin scope.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.parking.services.OpenAlprService
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OpenAlprServiceDefinition : Function2<Scope, DefinitionParameters, OpenAlprService> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OpenAlprService {
        // The client comes from the OkHttpClient definition, so the timeouts set there apply to
        // this service's requests.
        val okHttpClient = scope.get<OkHttpClient>()
        return OpenAlprService(okHttpClient)
    }
}
