/*
 * Builds an OfficerReportViewModel for Koin that depends only on the SessionRepository resolved
 * from the calling scope; unlike the chalking view model it needs no Android context.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.parking.viewmodels.OfficerReportViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OfficerReportViewModelDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, OfficerReportViewModel> {
    override fun invoke(scope: Scope, it: DefinitionParameters): OfficerReportViewModel {
        return OfficerReportViewModel(
            scope.get<SessionRepository>()
        )
    }
}
