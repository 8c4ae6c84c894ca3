/*
 * Sets up the process when the app starts: it starts Koin with the app module, loads user-added
 * Zebra printer MAC prefixes, initializes the Maps SDK, then takes the metrics repository from
 * Koin's root scope. It then registers itself as a process lifecycle observer, so the repository's
 * background flag follows the app going to and from the foreground. Koin must be started before
 * the lookup, and the lookup must finish before the observer is added, because both callbacks
 * write to the lateinit field.
 */
package com.veldavik.opsmobile.omm.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.maps.MapsInitializer
import com.veldavik.opsmobile.core.TicketingApp
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.omm.di.appModule
import com.veldavik.opsmobile.printer.zebra.ZebraZqPrinters
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class TicketingApp2 : TicketingApp(), LifecycleObserver {
    private lateinit var metricsRepository: MetricsRepository

    override fun onCreate() {
        super.onCreate()

        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@TicketingApp2)
            modules(appModule)
        }

        // Load user added MAC prefixes
        ZebraZqPrinters.loadUserAddedMacPrefixes(this)

        // Initialize the SDK
        MapsInitializer.initialize(this)

        metricsRepository = getKoin()._scopeRegistry.rootScope.get()

        // ProcessLifecycleOwner reports the whole process, not one activity, so switching between
        // activities does not raise ON_STOP.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        metricsRepository.appInBackground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        metricsRepository.appInBackground = false
    }

}
