/*
 * Builds a CameraViewModel for Koin, passing it the Android context and the SessionRepository
 * taken from the same scope.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.parking.viewmodels.CameraViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CameraViewModelDefinition : Function2<Scope, DefinitionParameters, CameraViewModel> {
    /**
     * androidContext() only works once a context has been registered when Koin starts, so this
     * definition can't be resolved before that.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CameraViewModel =
        CameraViewModel(scope.androidContext(), scope.get<SessionRepository>())
}
