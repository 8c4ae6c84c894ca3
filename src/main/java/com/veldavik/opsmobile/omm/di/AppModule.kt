/*
 * Registers the app's dependency graph with Koin as one module. Each entry in the module block
 * only names a type and its lifetime, then calls a private Scope extension further down that
 * builds the instance. Those helpers either call a constructor directly, pulling dependencies
 * through get() and the Android context, or pass the current scope and an empty parameter holder
 * to a matching Definition function. Resolution is lazy, so the order of entries does not matter,
 * but each type a helper asks for through get() must be registered somewhere Koin can find it, or
 * resolution throws at runtime.
 */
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
import com.veldavik.opsmobile.omm.data.db.OldDbDataSource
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
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.emptyParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * single keeps one shared instance per Koin container, created on first request; factory builds a
 * new instance on every resolution; viewModel instances are held by the requesting
 * ViewModelStoreOwner and so survive configuration changes.
 */
val appModule = module {
    // The data source is built from androidApplication(), so Koin must have been started with an
    // Android context or this resolution fails.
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

    // As a factory, each caller gets its own router instance rather than a shared one.
    factory<INavigationRouter> {
        navigationRouter()
    }

    viewModel<MainActivityViewModel> {
        mainActivityViewModel()
    }

    viewModel<MainMenuViewModel> {
        mainMenuViewModel()
    }

    viewModel<LoginViewModel> {
        loginViewModel()
    }

    // Kept as a single, so every resolution of OkHttpClient returns the same client together with
    // its connection pool and configuration.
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

    // Kept as a single so that one repository instance stays alive for the whole process,
    // independent of the scopes it opens.
    single<SessionRepository> {
        sessionRepository()
    }

    // Definitions that live only for the duration of a login session
    scope(named("session")) {
    }

    // Repositories that live only as long as their owning scope (SessionRepository opens one per
    // login session)
    scope(named("ParkingScope")) {
        // Each scoped repository is built once per open ParkingScope instance and released when
        // that scope closes; resolving one outside such a scope fails. get() here can resolve
        // other repositories of the same ParkingScope as well as app-wide singles.
        ParkingScopeModule.invoke(this)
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

// The definition helpers called above. Each builds its instance from the scope it runs in; none of
// them reads definition parameters.

private fun Scope.oldDbDataSource(): IOldDbDataSource = OldDbDataSource(androidApplication())

/**
 * Passes a fresh empty holder instead of the definition's own parameters, so anything a caller
 * supplies through parametersOf never reaches the Definition function.
 */
private fun Scope.appSettings() = AppSettingsDefinition(this, emptyParametersHolder())

private fun Scope.operatorSettings() = OperatorSettingsDefinition(this, emptyParametersHolder())

private fun Scope.printerController() = PrinterControllerDefinition(this, emptyParametersHolder())

private fun Scope.navigationRouter() = NavigationRouterDefinition(this, emptyParametersHolder())

private fun Scope.mainActivityViewModel() = MainActivityViewModelDefinition(this, emptyParametersHolder())

private fun Scope.mainMenuViewModel() = MainMenuViewModelDefinition(this, emptyParametersHolder())

private fun Scope.loginViewModel() = LoginViewModelDefinition(this, emptyParametersHolder())

private fun Scope.okHttpClient() = OkHttpClientDefinition(this, emptyParametersHolder())

/**
 * get() infers the type to resolve from the constructor's parameter type, so changing a
 * constructor's parameters changes what is looked up here without any edit to this line.
 */
private fun Scope.dataDogService() = DataDogService(get())

/**
 * Each argument is resolved by its parameter type; if two parameters shared a type they would
 * receive the same single, or two separate factory instances, depending on how that type is
 * registered.
 */
private fun Scope.metricsRepository() = MetricsRepository(get(), get())

/**
 * The third argument is androidContext(), the context registered when Koin was started, which is
 * not tied to any Activity; the other three come from get().
 */
private fun Scope.violationImageUploadService() =
    ViolationImageUploadService(
        get(),
        get(),
        androidContext(),
        get())

/**
 * Both dependencies are resolved anew each time this factory runs, so any that are factories are
 * not shared with other services.
 */
private fun Scope.officerReportService() = OfficerReportService(get(), get())

/**
 * Constructed with no dependencies, so creating this single never triggers further resolutions.
 */
private fun Scope.sessionRepository() = SessionRepository()

private fun Scope.officerReportViewModel() = OfficerReportViewModelDefinition(this, emptyParametersHolder())

private fun Scope.lpnSearchUploadService() = LpnSearchUploadServiceDefinition(this, emptyParametersHolder())

private fun Scope.gpsCoordinateUploadService() = GpsCoordinateUploadServiceDefinition(this, emptyParametersHolder())

private fun Scope.violationUploadService() = ViolationUploadServiceDefinition(this, emptyParametersHolder())

private fun Scope.chalkingViewModel() = ChalkingViewModelDefinition(this, emptyParametersHolder())

private fun Scope.chalkingPhotoUploadService() = ChalkingPhotoUploadServiceDefinition(this, emptyParametersHolder())

private fun Scope.getChalkingPhotosService() = GetChalkingPhotosServiceDefinition(this, emptyParametersHolder())

private fun Scope.markLoggingViewModel() = MarkLoggingViewModelDefinition(this, emptyParametersHolder())

private fun Scope.logMarkService() = LogMarkServiceDefinition(this, emptyParametersHolder())

private fun Scope.previousChalkMarksService() = PreviousChalkMarksServiceDefinition(this, emptyParametersHolder())

private fun Scope.cameraViewModel() = CameraViewModelDefinition(this, emptyParametersHolder())

/**
 * Follows the same pattern as the Definition helpers above: the scope it runs in and an empty
 * holder are the Definition function's only inputs, so any dependency it needs must be resolvable
 * from that scope.
 */
private fun Scope.openAlprService() = OpenAlprServiceDefinition(this, emptyParametersHolder())
