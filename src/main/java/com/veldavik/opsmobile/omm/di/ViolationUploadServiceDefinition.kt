/*
 * Builds a ViolationUploadService for Koin; unlike the other upload service definitions it also
 * needs the Android context and the SessionRepository, all resolved from the calling scope.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.http.ViolationUploadService
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ViolationUploadServiceDefinition : Function2<Scope, @ParameterName(name = "it") DefinitionParameters, ViolationUploadService> {
    override fun invoke(scope: Scope, it: DefinitionParameters): ViolationUploadService {
        // Arguments follow the constructor's order of metrics, context, HTTP client, then session;
        // androidContext() fails if Koin was started without an Android context.
        return ViolationUploadService(
            scope.get<MetricsRepository>(),
            scope.androidContext(),
            scope.get<OkHttpClient>(),
            scope.get<SessionRepository>()
        )
    }
}
