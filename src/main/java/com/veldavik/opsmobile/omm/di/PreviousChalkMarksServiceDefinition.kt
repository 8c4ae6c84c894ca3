/*
 * Creates a PreviousChalkMarksService that makes its HTTP calls through the OkHttpClient taken
 * from the Koin scope.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.parking.services.PreviousChalkMarksService
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PreviousChalkMarksServiceDefinition : Function2<Scope, DefinitionParameters, PreviousChalkMarksService> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PreviousChalkMarksService {
        // The client is resolved at creation time, so an OkHttpClient definition must be
        // registered before this runs.
        val okHttpClient = scope.get<OkHttpClient>()
        return PreviousChalkMarksService(okHttpClient)
    }
}
