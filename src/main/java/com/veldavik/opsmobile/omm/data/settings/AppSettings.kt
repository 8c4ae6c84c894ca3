package com.veldavik.opsmobile.omm.data.settings

import android.content.Context
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.opsmobile.core.utils.ApplicationSettings

/**
 * Every call goes through ApplicationSettings with the context given at construction, except the
 * two getters that take their own context.
 */
class AppSettings(val context: Context) : IAppSettings {

    override fun isLoggedIn(): Boolean {
        val sessionKey = ApplicationSettings.getSessionKey(context)
        // A null session key and an empty one both count as logged out.
        return !sessionKey.isNullOrEmpty()
    }

    override fun getOperatorId(): String? = ApplicationSettings.getOperatorId(context)

    /**
     * A missing officer name becomes an empty string, so callers never see null.
     */
    override fun getOfficerName(): String = ApplicationSettings.getOfficerName(context) ?: ""

    override fun getTicketingEnabled(): Boolean = ApplicationSettings.getTicketingEnabled(context)

    override fun getEventsEnabled(): Boolean = ApplicationSettings.getEventsEnabled(context)

    override fun getLpnLookUpEnabled(): Boolean = ApplicationSettings.getLpnLookUpEnabled(context)

    override fun getGlobalMonitoringEnabled(): Boolean = ApplicationSettings.getGlobalMonitoringEnabled(context)

    override fun getTransitEnabled(): Boolean = ApplicationSettings.getTransitEnabled(context)

    override fun getNfcSessionEnabled(): Boolean = ApplicationSettings.getNfcSessionEnabled(context)

    /**
     * This setting is stored as a string. Only exactly "1" enables officer reports, and any other
     * value, including null, reads as disabled.
     */
    override fun getOfficerReportsEnabled(): Boolean = ApplicationSettings.getOfficerReportsEnabled(context) == "1"

    override fun getChalkingEnabled(): Boolean = ApplicationSettings.getChalkingEnabled(context)

    override fun getParkingEnabled(): Boolean = ApplicationSettings.getParkingEnabled(context)

    override fun getOperatorLocations(): String? = ApplicationSettings.getOperatorLocations(context)

    override fun getDefaultPrinter(context: Context): String? = ApplicationSettings.getDefaultPrinter(context)

    override fun getLPRSideMenuEnabled(context: Context): Boolean = ApplicationSettings.getLPRSideMenuEnabled(context)

    override fun setRememberMe(value: Boolean) {
        ApplicationSettings.setRememberMe(context, value)
    }

    override fun setPassword(password: String?) {
        ApplicationSettings.setPassword(context, password)
    }

    override fun setSessionKey(key: String?) {
        ApplicationSettings.setSessionKey(context, key)
    }

    override fun getSessionKey(): String = ApplicationSettings.getSessionKey(context)
}
