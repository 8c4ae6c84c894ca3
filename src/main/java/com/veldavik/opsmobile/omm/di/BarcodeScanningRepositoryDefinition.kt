/*
 * Koin definition that builds a BarcodeScanningRepository: Koin calls invoke with the scope it is
 * resolving in, and the repository gets that scope's Android context and DataStandardsRepository.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository
import com.veldavik.opsmobile.core.repositories.DataStandardsRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Shares the DataStandardsRepository of the same session scope.
 */
internal object BarcodeScanningRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, BarcodeScanningRepository> {
    /**
     * scope.get fails with a Koin error if no DataStandardsRepository definition can be reached
     * from this scope.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): BarcodeScanningRepository {
        return BarcodeScanningRepository(
            scope.androidContext(),
            scope.get<DataStandardsRepository>()
        )
    }
}
