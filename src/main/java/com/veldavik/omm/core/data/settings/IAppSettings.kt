/*
 * Declares read access to login state, operator and officer identity, printer choice and
 * per-feature enabled flags, plus writers for the session key, remember-me and password.
 */
package com.veldavik.omm.core.data.settings

import android.content.Context

interface IAppSettings {
    val isLoggedIn: Boolean

    /**
     * Nullable, unlike officerName, so callers must handle a missing operator id.
     */
    val operatorId: String?
    val officerName: String
    val operatorLocations: String?
    var sessionKey: String?
    fun getDefaultPrinter(context: Context?): String?
    fun getLPRSideMenuEnabled(context: Context): Boolean
    val eventsEnabled: Boolean
    val globalMonitoringEnabled: Boolean
    val lpnLookUpEnabled: Boolean
    val nfcSessionEnabled: Boolean
    val officerReportsEnabled: Boolean
    val parkingEnabled: Boolean
    val ticketingEnabled: Boolean
    val chalkingEnabled: Boolean
    val transitEnabled: Boolean
    fun setRememberMe(rememberMe: Boolean)
    fun setPassword(password: String?)
}
