/*
 * Builds the MainMenuViewModel for Koin from the Application, the old database source and both
 * settings interfaces, all resolved from the scope.
 */
package com.veldavik.opsmobile.omm.di

import android.app.Application
import com.veldavik.omm.core.data.db.IOldDbDataSource
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.omm.core.data.settings.IOperatorSettings
import com.veldavik.omm.core.ui.mainmenu.MainMenuViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainMenuViewModelDefinition : Function2<Scope, DefinitionParameters, MainMenuViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MainMenuViewModel {
        val app: Application = scope.get()
        // The database source and settings are requested through their interface types. This means
        // whatever implementation is bound to each interface, such as OperatorSettings for
        // IOperatorSettings, is what gets injected.
        val dataSource: IOldDbDataSource = scope.get()
        val appSettings: IAppSettings = scope.get()
        val operatorSettings: IOperatorSettings = scope.get()

        // The arguments follow the constructor's declared order.
        return MainMenuViewModel(app, dataSource, appSettings, operatorSettings)
    }
}
