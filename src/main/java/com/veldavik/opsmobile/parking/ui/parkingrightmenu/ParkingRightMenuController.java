/*
 * Builds the right-side list menu from a string-array resource, optionally extends it with a
 * header and zone names, and turns clicks into calls on IParkingRightMenuListener followed by a
 * sliding-menu toggle. setupMenu must run first because it creates the adapter and records how
 * many fixed entries exist. updateRightMenuFilters appends after those entries and resetRightMenu
 * trims back to that count. The click listener maps fixed positions to filter strings or
 * select-all/none, and positions past 11 to a zero-based zone offset. Selection highlighting
 * depends on the zone set through setCurrentZone, which every click reads.
 */
package com.veldavik.opsmobile.parking.ui.parkingrightmenu;

import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.veldavik.opsmobile.core.adapters.RightMenuAdapter;
import com.veldavik.opsmobile.core.base.SlidingMenuWrapper;
import com.veldavik.opsmobile.core.common.RightMenuItemFilter;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.R;

import java.util.ArrayList;

public class ParkingRightMenuController {
    private static final String LOG_TAG = PLog.makeLogTag(ParkingRightMenuController.class);
    private final AppCompatActivity activity;
    private RightMenuAdapter<RightMenuItemFilter> rightMenuAdapter;
    /**
     * Last entry picked while a space-based zone was current; resetSelectedFilter unhighlights
     * only this one.
     */
    private RightMenuItemFilter selectedFilter;
    private ArrayList<RightMenuItemFilter> rightMenuList = new ArrayList<>();
    /**
     * Count of fixed entries from the resource array; entries at or beyond this index are the
     * appended zone header and zone names.
     */
    private int defaultRightMenuItemsLength;
    private final IParkingRightMenuListener listener;
    private final SlidingMenuWrapper slidingMenuWrapper;
    private Zone currentZone;

    /**
     * Only stores collaborators; the adapter is built in setupMenu, so the public methods that
     * touch rightMenuAdapter need setupMenu called first.
     */
    public ParkingRightMenuController(AppCompatActivity activity, IParkingRightMenuListener listener, SlidingMenuWrapper slidingMenuWrapper) {
        this.activity = activity;
        this.listener = listener;
        this.slidingMenuWrapper = slidingMenuWrapper;
    }

    public void setupMenu() {
        ListView rightMenu = activity.findViewById(R.id.park_monitor_right_side_menu);
        ArrayList<String> menuItems = ViewUtils.toArrayList(activity.getResources().getStringArray(R.array.menu_list));
        rightMenuList = createRightMenuList(menuItems);
        // Recorded before any zone entries are appended, so it marks where the appended entries
        // begin.
        defaultRightMenuItemsLength = rightMenuList.size();
        // The adapter wraps this same list object, so later appends and removals on rightMenuList
        // show up after notifyDataSetChanged.
        rightMenuAdapter = new RightMenuAdapter<>(activity, R.layout.menu_list_row_view, R.layout.menu_section_row_view, rightMenuList);

        boolean globalMonitoring = ApplicationSettings.getGlobalMonitoringEnabled(activity.getApplicationContext());
        // With global monitoring on, the list view gets neither adapter nor click listener, yet
        // the adapter is still built so the other public methods keep working on it.
        if (!globalMonitoring) {
            rightMenu.setOnItemClickListener(makeRightMenuClickListener());
            rightMenu.setAdapter(rightMenuAdapter);
        }
    }

    /**
     * Wraps each resource string as an unselected filter in the same order, so list positions
     * match the array indices the click switch relies on.
     */
    private ArrayList<RightMenuItemFilter> createRightMenuList(ArrayList<String> menuItems) {
        ArrayList<RightMenuItemFilter> rightMenuList = new ArrayList<>();
        for (int i = 0; i < menuItems.size(); i++) {
            rightMenuList.add(new RightMenuItemFilter(menuItems.get(i), false));
        }
        return rightMenuList;
    }

    public void resetSelectedFilter() {
        if (selectedFilter != null) {
            selectedFilter.setSelected(false);
            rightMenuAdapter.notifyDataSetChanged();
        }
    }

    public void updateRightMenuFilters(ArrayList<String> zoneList) {
        // Nothing is added for zero or one zone; with two or more, a section header goes first,
        // then each zone name in order, so with 12 fixed entries the header sits at position 12
        // and the first zone at 13.
        if (zoneList.size() > 1) {
            rightMenuList.add(new RightMenuItemFilter(activity.getString(R.string.selection_zone_filter), false));

            for (int i = 0; i < zoneList.size(); i++)
                rightMenuList.add(new RightMenuItemFilter(zoneList.get(i), false));

            rightMenuAdapter.notifyDataSetChanged();
        }
    }

    public void resetRightMenu() {
        if (rightMenuList.size() > this.defaultRightMenuItemsLength) {
            // Removes from the end once per extra entry: with 16 entries and a default length of
            // 12 the loop runs for i = 12..15 and drops four items, leaving only the fixed
            // entries.
            int numItems = rightMenuList.size();
            for (int i = this.defaultRightMenuItemsLength; i < numItems; i++)
                rightMenuList.remove(rightMenuList.size() - 1);
        }
        // Notifies even when nothing was removed.
        rightMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Clears highlighting on every adapter entry, fixed and zone alike.
     */
    public void deselectAllRightMenuItems() {
        for (int i = 0; i < rightMenuAdapter.getCount(); i++) {
            rightMenuAdapter.getItem(i).setSelected(false);
        }
        rightMenuAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener makeRightMenuClickListener() {
        return (parent, v, position, id) -> {
            // update the selected filter in the right menu
            if (currentZone.type.equals(Zone.zoneType.SPACE_BASED)) {
                // indices 1-5 are space filters, have exclusive selection
                if (parent.getItemAtPosition(position) instanceof RightMenuItemFilter) {
                    // A click on any filter entry in a space-based zone clears the search and
                    // un-highlights everything first, so positions outside 1-5 end up with nothing
                    // highlighted.
                    listener.clearSearchView();
                    for (int i = 0; i < rightMenuAdapter.getCount(); i++) {
                        RightMenuItemFilter item = (RightMenuItemFilter) parent.getItemAtPosition(i);
                        item.setSelected(false);
                    }

                    selectedFilter = (RightMenuItemFilter) parent.getItemAtPosition(position);
                    if (position == 1 || position == 2 || position == 3 || position == 4 || position == 5)
                        selectedFilter.setSelected(true);
                }
            }

            rightMenuAdapter.notifyDataSetChanged();

            // value is only the log label; for positions 7 and 8 it differs from the string
            // actually passed to setFilter.
            String value = "Unknown";
            switch (position) {
                case 1:
                    value = "active";
                    listener.setFilter(value);
                    toggleMenu();
                    break;
                case 2:
                    value = "Inactive";
                    listener.setFilter(value);
                    toggleMenu();
                    break;
                case 3:
                    value = "NE";
                    listener.setFilter(value);
                    toggleMenu();
                    break;
                case 4:
                    value = "occupied";
                    listener.setFilter(value);
                    toggleMenu();
                    break;
                case 5:
                    value = "unpaid_occupied";
                    listener.setFilter(value);
                    toggleMenu();
                    break;
                case 6:
                    value = "occupied_unknown";
                    listener.setFilter(value);
                    toggleMenu();
                    break;
                case 7:
                    value = "Free";
                    listener.setFilter("free");
                    toggleMenu();
                    break;
                case 8:
                    value = "Empty";
                    listener.setFilter("");
                    toggleMenu();
                    break;
                case 10:
                    value = "All";
                    listener.selectAll();
                    toggleMenu();
                    break;
                case 11:
                    value = "None";
                    listener.selectNone();
                    toggleMenu();
                    break;
                default:
                    // unhandled fixed menu positions only close the menu
                    if (position <= 11) {
                        toggleMenu();
                        break;
                    }
                    // With 12 fixed entries, position 13 (the first zone after the header at 12)
                    // gives 13 - 12 - 1 = 0, while the header itself yields -1.
                    int pos = position - defaultRightMenuItemsLength - 1;
                    if (listener.setZoneFilterByPosition(pos)) {
                        toggleMenu();
                        value = "Zone pos: " + pos;
                    } else {
                        // A rejected offset is logged as an error and the menu stays open.
                        PLog.e(LOG_TAG, new RuntimeException("Error: Right menu clicked in ParkingMonitor but the value didn't match | value = " + pos));
                    }
                    break;
            }
            PLog.i(LOG_TAG, "Right menu clicked in ParkingMonitor - " +value);
        };
    }

    /**
     * Every handled click closes or opens the sliding menu through this one helper.
     */
    private void toggleMenu() {
        this.slidingMenuWrapper.toggle(4096);
    }

    /**
     * Must be set before the first click, since the click listener reads its type on every click.
     */
    public void setCurrentZone(Zone currentZone) {
        this.currentZone = currentZone;
    }
}
