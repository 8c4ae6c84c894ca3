/*
 * Supplies a MainActivityViewModel to Koin, built only from the Application instance found in the
 * scope.
 */
package com.veldavik.opsmobile.omm.di

import android.app.Application
import com.veldavik.omm.core.vm.MainActivityViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainActivityViewModelDefinition : Function2<Scope, DefinitionParameters, MainActivityViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MainActivityViewModel {
        // The Application is looked up by its type, so it has to be registered in the Koin graph.
        val app: Application = scope.get()
        return MainActivityViewModel(app)
    }
}
