/*
 * Adapts the static ApplicationSettings store to the IAppSettings interface, reading each value
 * through the held context on every access instead of caching it. Most members pass values
 * straight through, but a few derive them: login state comes from the session key, a missing
 * officer name becomes an empty string, and officer reports are a string flag. Writes for
 * remember-me, password and session key also go through ApplicationSettings.
 */
package com.veldavik.opsmobile.omm.data.settings

import android.content.Context
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.opsmobile.core.utils.ApplicationSettings

class AppSettings(val context: Context) : IAppSettings {

    /**
     * Logged in means the session key is neither null nor empty; for example, "" gives false and
     * "abc" gives true.
     */
    override val isLoggedIn: Boolean get() {
        val sessionKey = ApplicationSettings.getSessionKey(context)
        return !sessionKey.isNullOrEmpty()
    }

    override val operatorId: String? get() = ApplicationSettings.getOperatorId(context)

    override val officerName: String get() = ApplicationSettings.getOfficerName(context) ?: ""

    override val ticketingEnabled: Boolean get() = ApplicationSettings.getTicketingEnabled(context)

    override val eventsEnabled: Boolean get() = ApplicationSettings.getEventsEnabled(context)

    override val lpnLookUpEnabled: Boolean get() = ApplicationSettings.getLpnLookUpEnabled(context)

    override val globalMonitoringEnabled: Boolean get() = ApplicationSettings.getGlobalMonitoringEnabled(context)

    override val transitEnabled: Boolean get() = ApplicationSettings.getTransitEnabled(context)

    override val nfcSessionEnabled: Boolean get() = ApplicationSettings.getNfcSessionEnabled(context)

    /**
     * The setting is stored as a string, so only exactly "1" counts as enabled; "true", "0" or
     * null all yield false.
     */
    override val officerReportsEnabled: Boolean get() = ApplicationSettings.getOfficerReportsEnabled(context) == "1"

    override val chalkingEnabled: Boolean get() = ApplicationSettings.getChalkingEnabled(context)

    override val parkingEnabled: Boolean get() = ApplicationSettings.getParkingEnabled(context)

    override val operatorLocations: String? get() = ApplicationSettings.getOperatorLocations(context)

    /**
     * Unlike the properties, these two use the context passed in rather than the held one, and the
     * printer lookup accepts a null context.
     */
    override fun getDefaultPrinter(context: Context?): String? = ApplicationSettings.getDefaultPrinter(context)

    override fun getLPRSideMenuEnabled(context: Context): Boolean = ApplicationSettings.getLPRSideMenuEnabled(context)

    override fun setRememberMe(value: Boolean) {
        ApplicationSettings.setRememberMe(context, value)
    }

    override fun setPassword(password: String?) {
        ApplicationSettings.setPassword(context, password)
    }

    override var sessionKey: String?
        get() = ApplicationSettings.getSessionKey(context)
        set(key) {
            ApplicationSettings.setSessionKey(context, key)
        }
}
