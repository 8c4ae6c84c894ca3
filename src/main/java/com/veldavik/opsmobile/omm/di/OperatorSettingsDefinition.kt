/*
 * Provides IOperatorSettings to Koin, backed by an OperatorSettings built on a Context.
 */
package com.veldavik.opsmobile.omm.di

import android.content.Context
import com.veldavik.omm.core.data.settings.IOperatorSettings
import com.veldavik.opsmobile.omm.data.settings.OperatorSettings
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OperatorSettingsDefinition : Function2<Scope, DefinitionParameters, IOperatorSettings> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): IOperatorSettings {
        // The Context is requested as an ordinary type via get<Context>(), so the lookup succeeds
        // only if a Context binding exists in the graph.
        return OperatorSettings(scope.get<Context>())
    }
}
