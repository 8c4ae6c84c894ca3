/*
 * Koin definition object for ChalkingRepository; as a Function2 of scope and parameters, it can
 * stand where a module expects a definition lambda.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.ChalkingRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Needs only the Android context given at Koin startup.
 */
internal object ChalkingRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, ChalkingRepository> {
    /**
     * androidContext() throws if Koin was started without one.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): ChalkingRepository {
        return ChalkingRepository(
            scope.androidContext()
        )
    }
}
