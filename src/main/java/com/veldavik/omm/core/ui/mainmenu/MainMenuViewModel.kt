/*
 * Builds the main screen's side menu as LiveData: a header with the officer name, the ordered list
 * of menu entries, a stream of click events and an LPR violations count. refreshMenu starts two
 * independent coroutines that read settings on the IO dispatcher and post their results. The list
 * is built by first parsing zones from the settings, then appending sections whose presence
 * depends on app and operator settings. The LPR entry's label uses whatever count the count
 * LiveData holds at build time, and a later count update does not rebuild the list.
 */
package com.veldavik.omm.core.ui.mainmenu

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veldavik.omm.core.data.db.IOldDbDataSource
import com.veldavik.omm.core.data.settings.IAppSettings
import com.veldavik.omm.core.data.settings.IOperatorSettings
import com.veldavik.omm.core.model.MainMenuHead
import com.veldavik.omm.core.util.LiveDataEvent
import com.veldavik.opsmobile.core.R
import com.veldavik.opsmobile.core.TicketingApp
import com.veldavik.opsmobile.core.common.MenuItemsHolder
import com.veldavik.opsmobile.core.common.Zone
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.core.utils.PlayStoreUtils
import com.veldavik.opsmobile.printer.zebra.ZPLPrinter
import com.rensalix.n5library.N5Information
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException

/**
 * The Application is used both to resolve string resources and to pass a context to the settings,
 * update and printer lookups.
 */
class MainMenuViewModel(
    application: Application,
    private val oldDbDataSource: IOldDbDataSource,
    private val appSettings: IAppSettings,
    private val operatorSettings: IOperatorSettings
) : AndroidViewModel(application) {

    /**
     * Starts with an empty header so observers get a value before refreshHeader posts one.
     */
    private val _menuHeadLiveData = MutableLiveData(MainMenuHead("", null))
    val menuHeadLiveData: LiveData<MainMenuHead> get() = _menuHeadLiveData

    private val _menuListLiveData = MutableLiveData<List<MenuItemsHolder>>()
    val menuListLiveData: LiveData<List<MenuItemsHolder>> get() = _menuListLiveData

    private val _menuClickEventLiveData = MutableLiveData<LiveDataEvent<MenuItemsHolder>>()
    val menuClickEventLiveData: LiveData<LiveDataEvent<MenuItemsHolder>> get() = _menuClickEventLiveData

    /**
     * Starts at 0, so a list built before any count refresh shows 0 in the LPR label.
     */
    private val _menuLprViolationsCountLiveData = MutableLiveData(0)
    val menuLprViolationsCountLiveData: LiveData<Int> get() = _menuLprViolationsCountLiveData

    /**
     * Assigned only inside makeMenuItemsList, and only when ticketing is enabled, so it stays
     * false until a list with ticketing has been built.
     */
    var lprViolationsEnabled: Boolean = false
        private set

    /**
     * The header and list coroutines run independently, so their posts can reach observers in
     * either order.
     */
    fun refreshMenu() {
        refreshHeader()
        refreshList()
    }

    private fun refreshHeader() {
        // postValue is needed because the work runs off the main thread; if several posts happen
        // before delivery, observers see only the last one.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The officer name is shown only while logged in; logging out resets the header to
                // the empty initial value.
                if (getOperatorId() != null) {
                    _menuHeadLiveData.postValue(MainMenuHead(appSettings.officerName, 0))
                } else {
                    _menuHeadLiveData.postValue(MainMenuHead("", null))
                }
            }
        }
    }

    private fun refreshList() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val zoneList = loadZoneList()
                val menuItems = makeMenuItemsList(zoneList)
                _menuListLiveData.postValue(menuItems)
            }
        }
    }

    /**
     * In global monitoring mode the result is one fixed zone. Otherwise zones are parsed from the
     * operator locations JSON, and only when parking is enabled and that string is not blank.
     */
    private fun loadZoneList(): List<Zone> {
        val zoneList: MutableList<Zone> = ArrayList()
        try {
            val parkingEnabled = appSettings.parkingEnabled

            if (appSettings.globalMonitoringEnabled) {
                // The one entry that makeMenuItemsList's global monitoring branch expects to find.
                val globalZone =
                    Zone(0, "LPN", 3, 0, 0, "Lookup", 0, 0, 0, 0, false, 1, 1)
                zoneList.add(globalZone)
            } else {
                val operatorLocations = appSettings.operatorLocations

                if (operatorLocations != null && !operatorLocations.trim()
                        .isEmpty() && parkingEnabled) {
                    // The string must hold a JSON array of objects; anything else throws
                    // JSONException, which is caught below and leaves the list empty.
                    val jsonStringArray = JSONArray(appSettings.operatorLocations)

                    if (jsonStringArray.length() > 0) {
                        for (i in 0 until jsonStringArray.length()) {
                            val zoneJson = jsonStringArray.getJSONObject(i)
                            // The getInt, getString and getBoolean keys are required, and a
                            // missing one throws. The opt keys default to 0, 1 and 1 when absent.
                            val zoneId = zoneJson.getInt("zoneid")
                            val zoneTypeId = zoneJson.getInt("zonetype_id")
                            val enableCashCheckIn = zoneJson.getInt("enablecashcheckin")
                            val monitorSpaceBasedActiveOnly =
                                zoneJson.getInt("monitorspacebasedactiveonly")
                            val mappedToZoneId = zoneJson.optInt("mapped_to_zone_id", 0)
                            val visibleOpsmanMobile = zoneJson.optInt("visible_opsmanmobile", 1)
                            val issuanceVisible = zoneJson.optInt("issuance_visible", 1)
                            val zoneNumber = zoneJson.getString("zonenumber")
                            val zoneName = zoneJson.getString("zonename")
                            val hasAlphaSpaces = zoneJson.getBoolean("has_alpha_spaces")
                            val defaultViolationTypeId = zoneJson.getInt("default_violationtype_id")
                            val zone = Zone(
                                zoneId,
                                zoneNumber,
                                zoneTypeId,
                                enableCashCheckIn,
                                0,
                                zoneName,
                                monitorSpaceBasedActiveOnly,
                                defaultViolationTypeId,
                                mappedToZoneId,
                                hasAlphaSpaces,
                                visibleOpsmanMobile,
                                issuanceVisible
                            )
                            // Only zone types 2 and 3 are kept, and shouldAddToSidemenu must also
                            // agree. A type 1 zone is dropped whatever its visibility flags.
                            if ((zoneTypeId == 2 || zoneTypeId == 3) && zone.shouldAddToSidemenu()) {
                                zoneList.add(zone)
                            }
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            // Parsing stops at the first bad object, and the zones added so far are still
            // returned. For example, if the second of three objects lacks "zonename", only the
            // first can appear.
            PLog.logException("ActivityHelper", e)
        }
        return zoneList
    }

    /**
     * Does nothing when logged out, so the count keeps its previous value. The menu list is not
     * rebuilt here.
     */
    fun refreshLprViolationsCount() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val operatorId = getOperatorId()
                if (operatorId != null) {
                    val lprViolationsCount = oldDbDataSource.getLprViolationsCount(operatorId)
                    _menuLprViolationsCountLiveData.postValue(lprViolationsCount)
                }
            }
        }
    }

    /**
     * Sections are appended in a fixed order: ticketing, zones, officer reports, printers,
     * transit, then options. Several titles share the code 0, and the add printer and change
     * printer entries share 4.
     */
    private fun makeMenuItemsList(zoneList: List<Zone>): List<MenuItemsHolder> {
        val enableTicketing = appSettings.ticketingEnabled
        val enableLPNLookup = appSettings.lpnLookUpEnabled
        val enableGlobalMonitoring = appSettings.globalMonitoringEnabled
        val enableTransit = appSettings.transitEnabled
        val enableNfcSession = appSettings.nfcSessionEnabled
        val showReports = appSettings.officerReportsEnabled
        // The update check only decides whether the Support entry gets a subtitle.
        val showUpdates = PlayStoreUtils.isUpdateAvailable(getApplication<Application>())
        val showChalking = appSettings.chalkingEnabled
        // When true, the zones section shows a single zone selection entry instead of one entry
        // per zone.
        val isFilteredZoneListEnabled: Boolean =
            operatorSettings.getBooleanOperatorSetting("omm_enable_filtered_zone_list", false)
        val context = getApplication<Application>()
        return ArrayList<MenuItemsHolder>().apply {
            if (enableTicketing) {
                add(MenuItemsHolder(getString(R.string.menu_ticketing), 0))
                add(MenuItemsHolder(getString(R.string.menu_new_ticket), 1))
                add(
                    MenuItemsHolder(
                        getString(R.string.menu_previous_tickets),
                        2
                    )
                )
                if (showChalking) {
                    add(MenuItemsHolder(getString(R.string.menu_chalking), 12))
                }
                if (operatorSettings.getBooleanOperatorSetting("log_marking_enabled", false)) {
                    add(MenuItemsHolder(getString(R.string.menu_logging), 23))
                }
                if (operatorSettings.getBooleanOperatorSetting("omm_enable_recent_activities", false)) {
                    add(
                        MenuItemsHolder(
                            getString(R.string.menu_recent_activities),
                            24
                        )
                    )
                }
                // The label is formatted with the count LiveData's current value, which is 0 until
                // a count has been delivered.
                lprViolationsEnabled = appSettings.getLPRSideMenuEnabled(context)
                if (lprViolationsEnabled) {
                    add(
                        MenuItemsHolder(
                            getString(R.string.menu_lpr_violations, menuLprViolationsCountLiveData.value),
                            13
                        )
                    )
                }
            }
            add(MenuItemsHolder(getString(R.string.menu_zones), 0))
            if (enableGlobalMonitoring) {
                // Any other size is logged, and the zones section then holds only its title.
                if (zoneList.size == 1) {
                    add(MenuItemsHolder(zoneList[0]))
                } else {
                    PLog.logException(
                        "ActivityHelper", RuntimeException("Incorrect size of zone list")
                    )
                }
            } else if (isFilteredZoneListEnabled) {
                add(MenuItemsHolder(getString(R.string.select_zone_menu_item), 14))
            } else {
                for (zone in zoneList) {
                    add(MenuItemsHolder(zone))
                }
            }
            if (showReports) {
                add(
                    MenuItemsHolder(
                        getString(R.string.menu_officer_reports_header),
                        0
                    )
                )
                add(
                    MenuItemsHolder(
                        getString(R.string.menu_submit_officer_report),
                        11
                    )
                )
            }
            if (enableTicketing) {
                add(
                    MenuItemsHolder(
                        getString(R.string.menu_paired_printers),
                        10
                    )
                )
                val printer = appSettings.getDefaultPrinter(context)
                // A null or empty default printer produces the add printer entry in place of the
                // change printer and status entries.
                if (!printer.isNullOrEmpty()) {
                    // The change printer entry is left out when N5Information reports its service
                    // as available.
                    if (!N5Information.isServiceAvailable()) {
                        add(
                            MenuItemsHolder(
                                getString(R.string.menu_change_printer),
                                4
                            )
                        )
                    }
                    // Whatever its type, the printer status entry always uses code -2.
                    val printerInstance = TicketingApp.getInstance().printerController.printerObject
                    val printerText = when (printerInstance) {
                        null -> {
                            PLog.e(
                                "ActivityHelper",
                                RuntimeException(
                                    "When populating the side menu, a printer is detected but it is null"
                                )
                            )
                            "Printer"
                        }

                        is ZPLPrinter -> {
                            val printerStatus = printerInstance.state
                            // Takes the last four characters of the text before the first "#". For
                            // example, "ABC123456#xyz" gives "3456", and a name without "#" gives
                            // its own last four characters.
                            val printSerial =
                                printer.split("#".toRegex()).toTypedArray().getOrNull(0)?.takeLast(4) ?: printer
                            // state 3 means connected
                            if (printerStatus == 3) {
                                getString(R.string.zebra_printer_connected, printSerial)
                            } else {
                                getString(R.string.zebra_printer_not_connected, printSerial)
                            }
                        }

                        else -> {
                            val printerStatus = printerInstance.state
                            // Unlike the ZPL branch, the status text here is fixed English
                            // appended without a space, not a string resource.
                            printerInstance.getPrinterLabel(printer) + if (printerStatus == 3) "(Connected)" else "(Not Connected)"
                        }
                    }
                    add(MenuItemsHolder(printerText, -2))
                } else {
                    add(MenuItemsHolder(getString(R.string.menu_add_printer), 4))
                }
            }
            if (enableTransit) {
                add(MenuItemsHolder(getString(R.string.menu_transit), 20))
                add(
                    MenuItemsHolder(
                        getString(R.string.menu_transit_monitor),
                        21
                    )
                )
                // The NFC monitor entry can only appear inside the transit section.
                if (enableNfcSession) {
                    add(
                        MenuItemsHolder(
                            getString(R.string.menu_transit_nfc_monitor),
                            22
                        )
                    )
                }
            }
            add(MenuItemsHolder(getString(R.string.menu_options), 0))
            if (enableLPNLookup) {
                add(MenuItemsHolder(getString(R.string.menu_lpn_lookup), 5))
            }
            // Stays null unless an update is available, so Support normally has no subtitle.
            var subTitle: String? = null
            if (showUpdates) {
                subTitle = getString(R.string.activity_support_updates)
            }
            add(MenuItemsHolder(getString(R.string.menu_support), 7, subTitle))
            // Support and Logout are added unconditionally and are always the last two entries.
            add(MenuItemsHolder(getString(R.string.menu_logout), 8))
        }
    }

    /**
     * Resolves against the Application context, so text follows the app's current locale
     * configuration.
     */
    fun getString(@StringRes resId: Int): String {
        return getApplication<Application>().getString(resId)
    }

    /**
     * The spread operator passes each argument separately to the resource formatter rather than as
     * one array.
     */
    fun getString(@StringRes resId: Int, vararg formatArgs: Any?): String {
        return getApplication<Application>().getString(resId, *formatArgs)
    }

    /**
     * Returns the stored operator id only while logged in, so both callers treat null as logged
     * out.
     */
    private suspend fun getOperatorId(): String? {
        return withContext(Dispatchers.IO) {
            if (appSettings.isLoggedIn) {
                return@withContext appSettings.operatorId
            } else {
                return@withContext null
            }
        }
    }

    /**
     * Posts rather than sets the value, so it may be called from any thread. Each click gets a new
     * LiveDataEvent wrapper.
     */
    fun onMenuClicked(menuItem: MenuItemsHolder) {
        _menuClickEventLiveData.postValue(LiveDataEvent(menuItem))
    }
}
