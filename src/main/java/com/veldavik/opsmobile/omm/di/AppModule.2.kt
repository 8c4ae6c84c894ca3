package com.veldavik.opsmobile.omm.di

import com.veldavik.omm.core.data.db.IOldDbDataSource
import com.veldavik.opsmobile.core.http.OfficerReportService
import com.veldavik.opsmobile.core.http.ViolationImageUploadService
import com.veldavik.opsmobile.core.metrics.DataDogService
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository
import com.veldavik.opsmobile.core.repositories.ChalkingRepository
import com.veldavik.opsmobile.core.repositories.DataStandardsRepository
import com.veldavik.opsmobile.core.repositories.OfficerTrackingRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.repositories.ViolationRepository
import com.veldavik.opsmobile.omm.data.db.OldDbDataSource
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository
import com.veldavik.opsmobile.parking.repositories.OfficerReportRepository
import com.veldavik.opsmobile.parking.repositories.PreviousChalkMarksRepository
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule = module {
    // One data source for the whole app, built on the Application rather than a shorter-lived
    // context.
    single<IOldDbDataSource> { OldDbDataSource(androidApplication()) }
    factory { DataDogService(get()) }
    single { MetricsRepository(get(), get()) }
    // A new upload service is built on every request; the other three arguments are resolved by
    // type from this graph.
    factory {
        ViolationImageUploadService(
            get(),
            get(),
            androidContext(),
            get())
    }
    factory { OfficerReportService(get(), get()) }
    single { SessionRepository() }
    // Repositories that live only as long as their owning scope
    scope(named("ParkingScope")) {
        // Each scoped repository is built once per open ParkingScope instance and released when
        // that scope closes; resolving one outside such a scope fails.
        scoped {
            OfficerReportRepository(androidContext(), get())
        }
        scoped {
            OfficerTrackingRepository(androidContext())
        }
        scoped { ViolationRepository(androidContext(), get()) }
        scoped {
            BarcodeScanningRepository(androidContext(), get())
        }
        scoped { DataStandardsRepository(androidContext()) }
        scoped {
            ChalkingRepository(androidContext())
        }
        scoped { MarkLoggingRepository(androidContext(), get()) }
        // get() here can resolve other repositories of the same ParkingScope as well as app-wide
        // singles.
        scoped { PreviousChalkMarksRepository(get()) }
    }
}
