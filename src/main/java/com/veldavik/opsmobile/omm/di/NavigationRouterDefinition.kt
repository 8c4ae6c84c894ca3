/*
 * Maps the INavigationRouter interface to a new NavigationRouter, which needs nothing from the
 * scope.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.omm.core.util.INavigationRouter
import com.veldavik.opsmobile.omm.util.NavigationRouter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NavigationRouterDefinition : Function2<Scope, DefinitionParameters, INavigationRouter> {
    /**
     * Callers that ask for INavigationRouter get this implementation.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): INavigationRouter = NavigationRouter()
}
