/*
 * Koin definition for PreviousChalkMarksRepository, whose one dependency is a
 * PreviousChalkMarksService resolved from the calling scope.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.parking.repositories.PreviousChalkMarksRepository
import com.veldavik.opsmobile.parking.services.PreviousChalkMarksService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Each session scope gets its own repository, built around a new PreviousChalkMarksService.
 */
internal object PreviousChalkMarksRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, PreviousChalkMarksRepository> {
    /**
     * Unlike the other definitions here, it reads no Android context, so it does not depend on one
     * being registered at Koin startup.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): PreviousChalkMarksRepository {
        return PreviousChalkMarksRepository(
            scope.get<PreviousChalkMarksService>()
        )
    }
}
