/*
 * Koin definition that builds an OfficerTrackingRepository from the scope's Android context alone.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.OfficerTrackingRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Needs only the Android context given at Koin startup.
 */
internal object OfficerTrackingRepositoryDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, OfficerTrackingRepository> {
    /**
     * androidContext() throws when Koin was started without an Android context, so this definition
     * depends on that startup step.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): OfficerTrackingRepository {
        return OfficerTrackingRepository(
            scope.androidContext()
        )
    }
}
