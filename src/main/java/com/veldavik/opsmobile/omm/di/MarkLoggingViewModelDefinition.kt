/*
 * Supplies a MarkLoggingViewModel to Koin, whose only dependency is the SessionRepository resolved
 * from the scope.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.parking.viewmodels.MarkLoggingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MarkLoggingViewModelDefinition : Function2<Scope, DefinitionParameters, MarkLoggingViewModel> {
    /**
     * The SessionRepository type argument is explicit, so the lookup doesn't rely on inference
     * from the constructor.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MarkLoggingViewModel =
        MarkLoggingViewModel(scope.get<SessionRepository>())
}
