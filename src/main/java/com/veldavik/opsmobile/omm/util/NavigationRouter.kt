/*
 * Maps a tapped menu item, by its numeric itemId, to one action: starting a parking Activity,
 * navigating within the nav graph, opening a printer dialog on the host activity, logging out, or
 * starting zone monitoring. Graph destinations go through openActionOrDestination, which uses the
 * fragment's NavController when a fragment is given and otherwise sends a deep-link PendingIntent
 * into MainActivity. Most Activity starts are followed by setupTransition, which applies the nav
 * default animations. The repositories are injected lazily through Koin, and the mark-logging
 * repository comes from the session scope held by SessionRepository.
 */
package com.veldavik.opsmobile.omm.util

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.findNavController
import com.veldavik.omm.core.util.INavigationRouter
import com.veldavik.omm.core.util.IPrinterDialogHelper
import com.veldavik.opsmobile.core.common.MenuItemsHolder
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.omm.ui.common.LoginHelper
import com.veldavik.opsmobile.omm.ui.mainactivity.MainActivity
import com.veldavik.opsmobile.parking.ChalkingActivity
import com.veldavik.opsmobile.parking.LPRViolationsActivity
import com.veldavik.opsmobile.parking.LpnLookUpActivity
import com.veldavik.opsmobile.parking.MarkLoggingActivity
import com.veldavik.opsmobile.parking.OfficerReportActivity
import com.veldavik.opsmobile.parking.ParkingActivityHelper
import com.veldavik.opsmobile.parking.ParkingMonitorActivity
import com.veldavik.opsmobile.parking.ParkingSupportActivity
import com.veldavik.opsmobile.parking.PreviousChalkMarksActivity
import com.veldavik.opsmobile.parking.R
import com.veldavik.opsmobile.parking.TicketHistoryActivity
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

class NavigationRouter : INavigationRouter, KoinComponent {

    companion object {
        val LOG_TAG: String = PLog.makeLogTag(NavigationRouter::class.java)
    }

    private val metricsRepository: MetricsRepository by inject()

    private val sessionRepository: SessionRepository by inject()

    /**
     * Resolved from sessionRepository.sessionScope on first access, which happens only when item
     * 23 is handled, not when the router is constructed.
     */
    private val markLoggingRepository: MarkLoggingRepository by sessionRepository.sessionScope.inject()

    override fun navigate(
        activity: AppCompatActivity,
        fragment: Fragment?,
        menuItem: MenuItemsHolder
    ) {
        // The cast runs before the when, so the activity must implement IPrinterDialogHelper for
        // every item, not just the printer ones; otherwise a ClassCastException is thrown.
        val ownerCallback: IPrinterDialogHelper = activity as IPrinterDialogHelper
        val itemId: Int = menuItem.itemId
        // menu item ids as set in MenuItemsHolder
        when (itemId) {
            // Items 16, 14 and 15 go to graph destinations; each uses the fragment's nav action if
            // a fragment is present, or a deep link otherwise.
            16 -> openDeepLinkFragment(activity, fragment)
            14 -> openZoneListActivity(activity, fragment)
            15 -> openMainFragment(activity, fragment)
            1 -> {
                val parkingHelper = ParkingActivityHelper(activity)
                parkingHelper.showLPNDialog(3)
            }
            2 -> {
                activity.startActivity(Intent(activity, TicketHistoryActivity::class.java))
                setupTransition(activity)
            }
            // Unlike the other Activity starts, this one does not call setupTransition, so the
            // default system animation is used.
            5 -> activity.startActivity(
                Intent(
                    activity,
                    LpnLookUpActivity::class.java
                )
            )
            7 -> {
                val parkingSupportIntent = Intent(activity, ParkingSupportActivity::class.java)
                activity.startActivity(parkingSupportIntent)
                setupTransition(activity)
            }
            8 -> logout(activity)
            -2 -> ownerCallback.printerDialog(activity.getString(R.string.dialog_printer_title), activity)
            4 -> ownerCallback.showNewPrinterDialog()
            // Items 9 and -2 open the same printer dialog with the same title, while item 4 calls
            // the separate showNewPrinterDialog.
            9 -> ownerCallback.printerDialog(activity.getString(R.string.dialog_printer_title), activity)
            11 -> {
                val officerReportIntent = Intent(activity, OfficerReportActivity::class.java)
                activity.startActivity(officerReportIntent)
                setupTransition(activity)
            }
            12 -> {
                val chalkingIntent = Intent(activity, ChalkingActivity::class.java)
                activity.startActivity(chalkingIntent)
                setupTransition(activity)
            }
            13 -> {
                val violationIntent = Intent(activity, LPRViolationsActivity::class.java)
                activity.startActivity(violationIntent)
                setupTransition(activity)
            }
            // Mark logging opens only when the settings have loaded and the durations list is
            // non-empty. If the settings are loaded but there are no durations, a toast is shown
            // and the settings are requested again. While the settings are still loading, only a
            // toast is shown.
            23 -> {
                if (!markLoggingRepository.settingsLoaded) {
                    Toast.makeText(activity, R.string.toast_loading_log_mark_settings, Toast.LENGTH_SHORT).show()
                } else if (markLoggingRepository.durations.isEmpty()) {
                    Toast.makeText(activity, R.string.toast_invalid_log_mark_settings, Toast.LENGTH_SHORT).show()
                    markLoggingRepository.getLogMarkSettings()
                } else {
                    val markLoggingIntent = Intent(activity, MarkLoggingActivity::class.java)
                    activity.startActivity(markLoggingIntent)
                    setupTransition(activity)
                }
            }
            24 -> {
                val markLoggingPreviousMarksIntent =
                    Intent(activity, PreviousChalkMarksActivity::class.java)
                activity.startActivity(markLoggingPreviousMarksIntent)
                setupTransition(activity)
            }
            -1 -> handleZoneIdMenuClick(activity, menuItem.zone.id)
        }
    }

    private fun openMainFragment(activity: AppCompatActivity, fragment: Fragment?) {
        openActionOrDestination(activity, fragment, R.id.action_to_mainFragment, R.id.mainFragment)
    }

    private fun openZoneListActivity(activity: AppCompatActivity, fragment: Fragment?) {
        openActionOrDestination(activity, fragment, R.id.action_to_zoneListActivity, R.id.zoneListActivity)
    }

    private fun openDeepLinkFragment(activity: AppCompatActivity, fragment: Fragment?) {
        openActionOrDestination(activity, fragment, R.id.action_to_deepLinkFragment, R.id.deepLinkFragment)
    }

    /**
     * Used for item -1 with the menu item's zone id. It logs a start.monitoring count metric,
     * passes the id as the click_zone_id extra, and after starting the monitor sends a local
     * FinishChalkingActivity broadcast.
     */
    private fun handleZoneIdMenuClick(activity: AppCompatActivity, id: Int) {
        metricsRepository.logCountMetric("start.monitoring")
        val parkingMonitorActivityIntent = Intent(activity, ParkingMonitorActivity::class.java)
        parkingMonitorActivityIntent.putExtra("click_zone_id", id)
        activity.startActivity(parkingMonitorActivityIntent)
        setupTransition(activity)

        PLog.i(LOG_TAG, "We will also broadcast an intent to finish the ChalkingActivity if it exists in the stack")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("FinishChalkingActivity"))
    }

    private fun logout(activity: AppCompatActivity) {
        val helper: LoginHelper = LoginHelper(activity)
        helper.logout()
    }

    /**
     * Example: openMainFragment with a non-null fragment calls
     * navigate(R.id.action_to_mainFragment) on that fragment's NavController; with a null fragment
     * it deep-links to R.id.mainFragment instead.
     */
    private fun openActionOrDestination(
        activity: AppCompatActivity,
        fragment: Fragment?,
        actionId: Int,
        destinationId: Int
    ) {
        if (fragment != null) {
            fragment.findNavController().navigate(actionId)
        } else {
            openDestination(activity, destinationId)
        }
    }

    /**
     * Builds a PendingIntent that opens MainActivity on nav_graph at the given destination and
     * sends it immediately, using the application context; it then still overrides the transition
     * on the calling activity.
     */
    private fun openDestination(activity: AppCompatActivity, destinationId: Int) {
        NavDeepLinkBuilder(activity.applicationContext)
            .setComponentName(MainActivity::class.java)
            .setGraph(R.navigation.nav_graph)
            .setDestination(destinationId)
            .createPendingIntent()
            .send()
        setupTransition(activity)
    }

    /**
     * Takes effect only when called right after a startActivity, so it is placed directly after
     * each launch whose animation it should replace.
     */
    private fun setupTransition(activity: AppCompatActivity) {
        activity.overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }
}
