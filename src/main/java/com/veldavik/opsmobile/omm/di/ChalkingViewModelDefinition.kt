/*
 * Builds a ChalkingViewModel for Koin from the Android context, the SessionRepository and the
 * GetChalkingPhotosService, each resolved from the calling scope when the definition runs.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.http.GetChalkingPhotosService
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.parking.viewmodels.ChalkingViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ChalkingViewModelDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, ChalkingViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): ChalkingViewModel {
        // Every invocation constructs a fresh ChalkingViewModel; any reuse comes from how Koin
        // registers this definition.
        return ChalkingViewModel(
            scope.androidContext(),
            scope.get<SessionRepository>(),
            scope.get<GetChalkingPhotosService>()
        )
    }
}
