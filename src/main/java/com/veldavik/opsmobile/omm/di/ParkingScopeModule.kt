/*
 * Declares the parking scope's repositories: applied to a ScopeDSL, it registers nine scoped
 * definitions, each backed by a Definition object, so each scope instance holds one instance of
 * every repository type. Registration order does not set creation order, since Koin builds each
 * repository the first time it is requested in that scope and drops it when the scope closes.
 */
package com.veldavik.opsmobile.omm.di

import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository
import com.veldavik.opsmobile.core.repositories.ChalkingRepository
import com.veldavik.opsmobile.core.repositories.DataStandardsRepository
import com.veldavik.opsmobile.core.repositories.OfficerTrackingRepository
import com.veldavik.opsmobile.core.repositories.ViolationRepository
import com.veldavik.opsmobile.parking.repositories.CapturesRepository
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository
import com.veldavik.opsmobile.parking.repositories.OfficerReportRepository
import com.veldavik.opsmobile.parking.repositories.PreviousChalkMarksRepository
import org.koin.dsl.ScopeDSL

internal object ParkingScopeModule : Function1<ScopeDSL, Unit> {
    override fun invoke(scope: ScopeDSL) {
        scope.apply {
            scoped<OfficerReportRepository>(definition = OfficerReportRepositoryDefinition)
            scoped<OfficerTrackingRepository>(definition = OfficerTrackingRepositoryDefinition)
            scoped<ViolationRepository>(definition = ViolationRepositoryDefinition)
            scoped<BarcodeScanningRepository>(definition = BarcodeScanningRepositoryDefinition)
            scoped<DataStandardsRepository>(definition = DataStandardsRepositoryDefinition)
            scoped<ChalkingRepository>(definition = ChalkingRepositoryDefinition)
            scoped<MarkLoggingRepository>(definition = MarkLoggingRepositoryDefinition)
            scoped<PreviousChalkMarksRepository>(definition = PreviousChalkMarksRepositoryDefinition)
            // CapturesRepositoryDefinition also needs SessionRepository and MetricsRepository,
            // which this block does not register, so the scope must reach them through its parent
            // or root definitions.
            scoped<CapturesRepository>(definition = CapturesRepositoryDefinition)
        }
    }
}
