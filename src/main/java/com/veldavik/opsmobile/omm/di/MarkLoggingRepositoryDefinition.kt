/*
 * Koin definition that builds a MarkLoggingRepository from the scope's Android context and a
 * LogMarkService, both resolved at each invocation.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository
import com.veldavik.opsmobile.parking.services.LogMarkService
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Each session scope gets its own repository, built around a new LogMarkService.
 */
internal object MarkLoggingRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, MarkLoggingRepository> {
    /**
     * The LogMarkService definition must be reachable from this scope, or resolution fails with a
     * Koin error.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): MarkLoggingRepository {
        return MarkLoggingRepository(
            scope.androidContext(),
            scope.get<LogMarkService>()
        )
    }
}
