package com.veldavik.opsmobile.omm.di

import com.veldavik.omm.core.data.db.IOldDbDataSource
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.omm.core.data.settings.IOperatorSettings
import com.veldavik.omm.core.ui.mainmenu.MainMenuViewModel
import com.veldavik.omm.core.util.INavigationRouter
import com.veldavik.omm.core.vm.MainActivityViewModel
import com.veldavik.opsmobile.core.http.ChalkingPhotoUploadService
import com.veldavik.opsmobile.core.http.GPSCoordinateUploadService
import com.veldavik.opsmobile.core.http.GetChalkingPhotosService
import com.veldavik.opsmobile.core.http.LPNSearchUploadService
import com.veldavik.opsmobile.core.http.OfficerReportService
import com.veldavik.opsmobile.core.http.ViolationImageUploadService
import com.veldavik.opsmobile.core.http.ViolationUploadService
import com.veldavik.opsmobile.core.metrics.DataDogService
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.omm.ui.loginfragment.LoginViewModel
import com.veldavik.opsmobile.parking.services.LogMarkService
import com.veldavik.opsmobile.parking.services.OpenAlprService
import com.veldavik.opsmobile.parking.services.PreviousChalkMarksService
import com.veldavik.opsmobile.parking.viewmodels.CameraViewModel
import com.veldavik.opsmobile.parking.viewmodels.ChalkingViewModel
import com.veldavik.opsmobile.parking.viewmodels.MarkLoggingViewModel
import com.veldavik.opsmobile.parking.viewmodels.OfficerReportViewModel
import com.veldavik.opsmobile.printer.PrinterController
import okhttp3.OkHttpClient
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin resolves these definitions lazily on first request, so their order in this block does not
 * matter.
 */
val appModule = module {
    // A single is created once per Koin container, and every request for the interface type
    // receives that same object.
    single<IOldDbDataSource> {
        oldDbDataSource()
    }

    single<IAppSettings> {
        appSettings()
    }

    single<IOperatorSettings> {
        operatorSettings()
    }

    single<PrinterController> {
        printerController()
    }

    // A factory returns a new instance on every injection, so no router state is shared between
    // callers.
    factory<INavigationRouter> {
        navigationRouter()
    }

    // A viewModel instance is held by its owner's ViewModelStore, so it survives configuration
    // changes and is cleared with the owner.
    viewModel<MainActivityViewModel> {
        mainActivityViewModel()
    }

    viewModel<MainMenuViewModel> {
        mainMenuViewModel()
    }

    viewModel<LoginViewModel> {
        loginViewModel()
    }

    // One client for the app, so every service that resolves it shares the same OkHttp connection
    // pool and dispatcher.
    single<OkHttpClient> {
        okHttpClient()
    }

    factory<DataDogService> {
        dataDogService()
    }

    single<MetricsRepository> {
        metricsRepository()
    }

    factory<ViolationImageUploadService> {
        violationImageUploadService()
    }

    factory<OfficerReportService> {
        officerReportService()
    }

    // Kept at root as a single, so it lives for the whole app rather than the named session scope.
    single<SessionRepository> {
        sessionRepository()
    }

    // Definitions that live only for the duration of a login session
    scope(named("session")) {
    }

    viewModel<OfficerReportViewModel> {
        officerReportViewModel()
    }

    factory<LPNSearchUploadService> {
        lpnSearchUploadService()
    }

    factory<GPSCoordinateUploadService> {
        gpsCoordinateUploadService()
    }

    factory<ViolationUploadService> {
        violationUploadService()
    }

    viewModel<ChalkingViewModel> {
        chalkingViewModel()
    }

    factory<ChalkingPhotoUploadService> {
        chalkingPhotoUploadService()
    }

    factory<GetChalkingPhotosService> {
        getChalkingPhotosService()
    }

    viewModel<MarkLoggingViewModel> {
        markLoggingViewModel()
    }

    factory<LogMarkService> {
        logMarkService()
    }

    factory<PreviousChalkMarksService> {
        previousChalkMarksService()
    }

    viewModel<CameraViewModel> {
        cameraViewModel()
    }

    factory<OpenAlprService> {
        openAlprService()
    }
}
