/*
 * Builds a CapturesRepository for Koin from the Android context, SessionRepository and
 * MetricsRepository; ParkingScopeModule registers it as scoped, so each parking scope shares one
 * instance.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.parking.repositories.CapturesRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CapturesRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, CapturesRepository> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CapturesRepository {
        return CapturesRepository(
            scope.androidContext(),
            scope.get<SessionRepository>(),
            scope.get<MetricsRepository>()
        )
    }
}
