/*
 * Builds the app's IAppSettings for Koin: as a Function2 of Scope and DefinitionParameters the
 * object can serve directly as a definition, and it wraps the scope's Context in AppSettings.
 */
package com.veldavik.opsmobile.omm.di

import android.content.Context
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.opsmobile.omm.data.settings.AppSettings
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppSettingsDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, IAppSettings> {
    override fun invoke(scope: Scope, it: DefinitionParameters): IAppSettings {
        return AppSettings(
            scope.get<Context>()
        )
    }
}
