/*
 * Assembles a LoginViewModel for Koin from four dependencies, each looked up by its declared type.
 */
package com.veldavik.opsmobile.omm.di

import android.app.Application
import com.veldavik.omm.core.data.db.IOldDbDataSource
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.omm.ui.loginfragment.LoginViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginViewModelDefinition : Function2<Scope, DefinitionParameters, LoginViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginViewModel {
        // Each get() below is resolved by the explicit variable type. If any of them has no Koin
        // definition, building the view model fails at that step.
        val app: Application = scope.get()
        val dataSource: IOldDbDataSource = scope.get()
        val appSettings: IAppSettings = scope.get()
        val sessionRepository: SessionRepository = scope.get()
        // The arguments must keep the order the LoginViewModel constructor declares.
        return LoginViewModel(app, dataSource, appSettings, sessionRepository)
    }
}
