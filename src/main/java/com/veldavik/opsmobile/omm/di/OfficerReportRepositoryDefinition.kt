/*
 * Koin definition for OfficerReportRepository: invoke takes the scope Koin resolves in and
 * supplies that scope's Android context and a MetricsRepository.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.parking.repositories.OfficerReportRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Built once per session scope; the metrics repository comes from the root scope.
 */
internal object OfficerReportRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, OfficerReportRepository> {
    /**
     * scope.get looks in this scope and then in the scopes it falls back to, which is how a
     * dependency defined higher up is found.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): OfficerReportRepository {
        return OfficerReportRepository(
            scope.androidContext(),
            scope.get<MetricsRepository>()
        )
    }
}
