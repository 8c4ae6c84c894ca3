package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.repositories.ViolationRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The session repository is the app-wide single, which also owns the scope this runs in.
 */
internal object ViolationRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, ViolationRepository> {
    override fun invoke(scope: Scope, it: DefinitionParameters): ViolationRepository {
        return ViolationRepository(
            scope.androidContext(),
            scope.get<SessionRepository>()
        )
    }
}
