/*
 * Binds an activity's left sliding menu list to MainMenuViewModel. setupMenu attaches a click
 * listener and the adapter, observes the header, menu list and LPR violation count LiveData, and
 * then asks the view model to load the menu. The adapter's item list is the shared state: the list
 * observer replaces it, and updatePrinterStatus and updateLPRViolationsCount edit entries they
 * locate by type through findMenuByType. setupMenu must run after the activity's layout with
 * left_menu_list and officerName is set, because it looks those views up.
 */
package com.veldavik.omm.core.ui.mainmenu

import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.veldavik.omm.core.vm.MainActivityViewModel
import com.veldavik.opsmobile.core.R
import com.veldavik.opsmobile.core.adapters.MenuAdapter
import com.veldavik.opsmobile.core.base.SlidingMenuWrapper
import com.veldavik.opsmobile.core.common.MenuItemsHolder
import com.veldavik.opsmobile.printer.control.IPrinterPresenter
import com.veldavik.opsmobile.printer.control.PrinterPresenter

class MainMenuController(
    val activity: AppCompatActivity,
    private val viewModel: MainActivityViewModel, //todo not needed to inject, just access through activity
    private val mainMenuViewModel: MainMenuViewModel // todo not needed to inject, just access through activity
) {
    private val context = activity
    val menuWrapper = SlidingMenuWrapper(activity)

    //todo move to viewmodel
    private val leftMenuAdapter = MenuAdapter<MenuItemsHolder>(
        activity, R.layout.menu_list_row_view, R.layout.menu_section_row_view, ArrayList()
    )

    init {
        // main activity should have no menu at all, those activities which use it should add menu themselves
        menuWrapper.removeViewBehind(256)
        menuWrapper.removeViewBehind(4096)
    }

    fun setupMenu() {
        val leftMenuList: ListView = activity.findViewById(R.id.left_menu_list)
        val officerNameView: TextView = activity.findViewById(R.id.officerName)
        // TODO add handler for myProfile menu
        leftMenuList.onItemClickListener = makeMenuItemClickListener()
        leftMenuList.adapter = leftMenuAdapter
        // A null header leaves the previously shown officer name in place.
        mainMenuViewModel.menuHeadLiveData.observe(activity) { mainMenuHead ->
            if (mainMenuHead != null) {
                officerNameView.text = mainMenuHead.officerName
            }
        }

        // Each emission replaces the whole list, so earlier printer entries are lost. The count is
        // refreshed afterwards, so a count delivered later can find a type-13 entry if the new
        // list has one.
        mainMenuViewModel.menuListLiveData.observe(activity) { newList ->
            leftMenuAdapter.menuItems.clear()
            leftMenuAdapter.menuItems.addAll(newList)
            leftMenuAdapter.notifyDataSetChanged()
            if (mainMenuViewModel.lprViolationsEnabled) {
                mainMenuViewModel.refreshLprViolationsCount()
            }
        }

        mainMenuViewModel.menuLprViolationsCountLiveData.observe(activity) { count ->
            updateLPRViolationsCount(count)
        }

        // Requests the menu only after all three observers are attached.
        mainMenuViewModel.refreshMenu()
    }

    private fun makeMenuItemClickListener(): AdapterView.OnItemClickListener {
        return AdapterView.OnItemClickListener { parent: AdapterView<*>, _, position, _ ->
            val selectedMenu = parent.adapter.getItem(position) as MenuItemsHolder
            mainMenuViewModel.onMenuClicked(selectedMenu)
        }
    }

    // TODO replace usages of updateMenuTitle to menuController.updatePrinterStatus
    fun updatePrinterStatus(printerPresenter: IPrinterPresenter, deviceName: String?) {
        var deviceName = deviceName
        val printerMakePlaceholder: String = printerPresenter.fullPrinterLabel
        var newMenuItem: String? = printerMakePlaceholder

        // The device name is shortened to the last four characters of its text before the first
        // '#'. For example, "AB12345678#xyz" becomes "5678", and a name with no '#' keeps its last
        // four characters. A null name stays null.
        if (printerMakePlaceholder.contains("zebra", true)) {
            val items = deviceName?.split("#") ?: listOf()
            if (items.isNotEmpty()) {
                deviceName = items.first().takeLast(4)
            }

            // The connected check is a case-insensitive substring match on the printer label.
            newMenuItem = if (printerMakePlaceholder.contains(PrinterPresenter.CONNECTED, true)) {
                context.getString(R.string.zebra_printer_connected, deviceName)
            } else {
                context.getString(R.string.zebra_printer_not_connected, deviceName)
            }
        }

        if (newMenuItem != null) {

            // menu item types: -2 printer, 4 change printer, 10 settings
            val printerIndex = findMenuByType(-2)
            val changePrinterIndex = findMenuByType(4)
            val isPrinterChangeAllowed = printerPresenter.isPrinterChangeAllowed()

            // An existing printer entry (type -2) is relabelled in place. Otherwise a new one is
            // inserted right after the settings entry (type 10), and nothing is added if there is
            // no settings entry.
            printerIndex?.let {
                leftMenuAdapter.menuItems[it].setItem(newMenuItem)
            } ?: run {
                val settingsIndex = findMenuByType(10)
                settingsIndex?.let {
                    leftMenuAdapter.menuItems.add(it + 1,
                        MenuItemsHolder(newMenuItem, -2)
                    )
                }
            }
            // Only an explicit true adds or relabels the change-printer entry (type 4).
            if (isPrinterChangeAllowed == true) {
                if (changePrinterIndex != null) {
                    leftMenuAdapter.menuItems[changePrinterIndex].setItem(context.getString(R.string.menu_change_printer))
                } else {
                    val settingsIndex = findMenuByType(10)
                    settingsIndex?.let {

                        // The settings index is looked up again after any printer insertion, so
                        // the new entry lands just past the printer entry. With settings at 3, the
                        // printer sits at 4 and change-printer at 5.
                        leftMenuAdapter.menuItems.add(it + 2,
                            MenuItemsHolder(context.getString(R.string.menu_change_printer), 4)
                        )
                    }
                }
            }
            // The adapter refresh is posted to the UI thread, so this method can be called from
            // any thread.
            activity.runOnUiThread {
                leftMenuAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun updateLPRViolationsCount(violationsCount: Int) {
        // 13 is the LPR violations count menu item type
        val lprViolationsCountIndex =
            findMenuByType(13)

        // If the menu has no type-13 entry, the count is ignored.
        lprViolationsCountIndex?.also {
            val itemText = java.lang.String.format(
                context.getString(R.string.menu_lpr_violations),
                violationsCount
            )
            (leftMenuAdapter.menuItems[it] as MenuItemsHolder).item = itemText
            leftMenuAdapter.notifyDataSetChanged()
        }
    }

    //TODO replace with real look for corresponding item
    private fun findMenuByType(menuType: Int): Int? {
        // Scans adapter positions in order and returns the first one whose itemId equals the type.
        // It returns null when none match or the adapter is empty, and callers use the result as
        // an index into menuItems.
        val count = leftMenuAdapter.count
        if (count > 0) {
            for (i in 0 until count) {

                val item = leftMenuAdapter.getItem(i) as MenuItemsHolder

                if (item.itemId == menuType) {
                    return i
                }
            }
        }
        return null
    }
}
