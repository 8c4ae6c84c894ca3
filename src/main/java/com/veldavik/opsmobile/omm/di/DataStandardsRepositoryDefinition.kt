/*
 * Koin definition that builds a DataStandardsRepository, written as a Function2 object so a module
 * can register it in place of a lambda.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.DataStandardsRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Needs only the Android context given at Koin startup.
 */
internal object DataStandardsRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, DataStandardsRepository> {
    /**
     * Each call builds a separate instance; how often Koin calls it depends on how the module
     * registers it.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): DataStandardsRepository {
        return DataStandardsRepository(
            scope.androidContext()
        )
    }
}
