/*
 * Adapts a list of parking spaces to rows in an Android list view, colouring each row by paid,
 * occupancy and plate-match state and showing action buttons when a row is expanded. Two lists are
 * kept: a master list of every space and a filtered subset. SpaceFilter builds the subset from the
 * master list using a constraint string, and publishResults stores it. refresh() then copies the
 * subset into the ArrayAdapter's own items, which getView() reads by position. Change notification
 * is held off while the items are rebuilt, so listeners are told once per refresh rather than once
 * per added space.
 */
package com.veldavik.opsmobile.parking.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.veldavik.opsmobile.core.common.Space;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.parking.R;

import java.util.ArrayList;
import java.util.List;

public class SpaceListAdapter extends ArrayAdapter<Space> {
    /**
     * Theme-dependent row colours, resolved once in the constructor so getView() never looks them
     * up per row.
     */
    private int COLOR_ACTIVE;
    private int COLOR_INACTIVE;
    private int COLOR_LIST_TEXT;
    private int COLOR_NEAR_EXPIRY;
    private int COLOR_PAID_FREE;
    private int COLOR_UNPAID_OCCUPIED;
    private int COLOR_OCCUPIED_UNKNOWN;

    /**
     * Master list that every filter starts from; the filtered list is always a subset of it, or
     * all of it.
     */
    private List<Space> allSpaceListArray = new ArrayList<Space>();
    private List<Space> filteredSpaceListArray = new ArrayList<Space>();
    private boolean zoneCheckinEnabled;
    private boolean zoneCheckoutDisabled;

    private LayoutInflater inflater;
    private Drawable rowBackgroundChecked;
    private SpaceFilter filter;
    /**
     * Last constraint applied, kept so reFilter() can run the same filter again after the data
     * changes.
     */
    private String currentFilter;
    private static String TAG = "SpaceListAdapter";
    /**
     * While true, both notify overrides below do nothing, which lets refresh() add many items
     * without redrawing the list each time.
     */
    private boolean disableNotify = false;
    private boolean ticketingEnabled;

    public SpaceListAdapter(Context context, int textViewResourceId, List<Space> spaceList) {
        // The superclass starts with no items, so nothing is shown until updateList() with
        // refresh, or a filter run, calls refresh().
        super(context, textViewResourceId);
        this.allSpaceListArray.addAll(spaceList);
        this.filteredSpaceListArray.addAll(spaceList);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ticketingEnabled = ApplicationSettings.getTicketingEnabled(context);

        // Set Theme Colors (-1 selects the dark theme)
        if (ApplicationSettings.getTheme(context) == -1) {
            COLOR_ACTIVE = context.getResources().getColor(R.color.active_dark);
            COLOR_INACTIVE = context.getResources().getColor(R.color.text_color_dark);
            COLOR_LIST_TEXT = context.getResources().getColor(R.color.list_text_color);
            COLOR_NEAR_EXPIRY = context.getResources().getColor(R.color.near_expiry_dark);
            COLOR_PAID_FREE = context.getResources().getColor(R.color.paid_free_dark);
            COLOR_UNPAID_OCCUPIED = context.getResources().getColor(R.color.unpaid_occupied_dark);
            COLOR_OCCUPIED_UNKNOWN = context.getResources().getColor(R.color.occupied_unknown_dark);
        } else {
            COLOR_ACTIVE = context.getResources().getColor(R.color.active_light);
            COLOR_INACTIVE = context.getResources().getColor(R.color.text_color);
            COLOR_LIST_TEXT = context.getResources().getColor(R.color.list_text_color);
            COLOR_NEAR_EXPIRY = context.getResources().getColor(R.color.near_expiry_light);
            COLOR_PAID_FREE = context.getResources().getColor(R.color.paid_free_light);
            COLOR_UNPAID_OCCUPIED = context.getResources().getColor(R.color.unpaid_occupied_light);
            COLOR_OCCUPIED_UNKNOWN = context.getResources().getColor(R.color.occupied_unknown_light);
        }

        rowBackgroundChecked = context.getResources().getDrawable(R.drawable.row_background_checked);
    }

    /**
     * Replaces the data and redraws straight away, dropping any filter until reFilter() or a new
     * filter call is made.
     */
    public void updateList(List<Space> allSpaceListArray) {
        updateList(allSpaceListArray, true);
    }

    public void updateList(List<Space> allSpaceListArray, boolean refreshList) {
        // The caller's list is copied into the adapter's own lists rather than kept, so later
        // changes to it are not seen until the next update.
        this.allSpaceListArray.clear();
        this.filteredSpaceListArray.clear();
        this.allSpaceListArray.addAll(allSpaceListArray);
        this.filteredSpaceListArray.addAll(allSpaceListArray);

        if (refreshList) {
            refresh();
        }
    }

    //Refresh the list
    private void refresh() {
        PLog.i(TAG, "refresh() has been called");

        // clear() runs before notifications are disabled, so the emptying reaches listeners; the
        // adds that follow are held back until notifyDataSetChanged() below.
        clear();
        disableNotify();

        if (filteredSpaceListArray == null) {
            PLog.e(TAG, "ERROR: The filteredSpaceListArray variable is null. We are going down!");
            return;

        }

        // Items are added in filteredSpaceListArray order, and getView() reads them by position.
        for (int i=0; i<filteredSpaceListArray.size(); i++) {
            add(filteredSpaceListArray.get(i));
        }

        enableNotify();
        notifyDataSetChanged();
    }

    public void setZoneCheckinEnabled(boolean zoneCheckinEnabled) {
        this.zoneCheckinEnabled = zoneCheckinEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled row views keep the state of the space last shown in them, so every branch below
    // sets visibility, check state and colours explicitly.
    View v = convertView;
    Space row = getItem(position);

    if (v == null) {
        v = inflater.inflate(R.layout.list_space_row, null);
    }

    View bottomButtons = v.findViewById(R.id.bottom_buttons);
    CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);

    // A null item hides the whole row instead of drawing empty text.
    if (row == null){
        v.setVisibility(View.GONE);
        return v;
    }

    //Sets checkbox for this row
    if (row.isChecked) {
        checkBox.setChecked(true);
        // This checked background shows only when the colour block further down leaves the
        // background alone, which happens just for inactive rows that are not occupied.
        v.setBackgroundDrawable(rowBackgroundChecked);
    } else {
        checkBox.setChecked(false);
        v.setBackgroundColor(Color.TRANSPARENT);
    }

    //Setup the buttons if expanded
    if (row.isExpanded) {
        bottomButtons.setVisibility(View.VISIBLE);
        // With zone check-in off, the add-info button is hidden here but shown again below for
        // active rows, so it ends visible whenever the row is active.
        if (!zoneCheckinEnabled) {
            bottomButtons.findViewById(R.id.checkin_button).setVisibility(View.GONE);
            bottomButtons.findViewById(R.id.addinfo_button).setVisibility(View.GONE);
        } else {
            bottomButtons.findViewById(R.id.checkin_button).setVisibility(View.VISIBLE);
        }

        // Inactive rows can be checked in only when zone check-in is enabled; active rows never
        // show check-in but always show add-info, and show checkout unless it is disabled.
        if (!row.isActive) {
            bottomButtons.findViewById(R.id.checkout_button).setVisibility(View.GONE);
            bottomButtons.findViewById(R.id.addinfo_button).setVisibility(View.GONE);
        } else {
            if (zoneCheckoutDisabled) {
                bottomButtons.findViewById(R.id.checkout_button).setVisibility(View.GONE);
            } else {
                bottomButtons.findViewById(R.id.checkout_button).setVisibility(View.VISIBLE);
            }
            bottomButtons.findViewById(R.id.addinfo_button).setVisibility(View.VISIBLE);
            bottomButtons.findViewById(R.id.checkin_button).setVisibility(View.GONE);
        }

        //If ticketing is enabled show the button otherwise hide it
        if (ticketingEnabled){
            bottomButtons.findViewById(R.id.issue_ticket_button).setVisibility(View.VISIBLE);
        }else {
            View issueTicketButton = bottomButtons.findViewById(R.id.issue_ticket_button);
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the other
            // buttons do not shift.
            issueTicketButton.setVisibility(View.INVISIBLE);
        }

    } else {
        bottomButtons.setVisibility(View.GONE);
    }

    //Set the text color and background coloring
    TextView textview = (TextView) v.findViewById(R.id.row_text);
    textview.setText(row.toString());
    // Order decides the colour of an active row: no occupancy wins, then an unmatched plate, then
    // time left. For example, an occupied active row with a matched plate and expiration time 600
    // is not above 900, so it gets the near-expiry colour.
    if (row.isActive) {
        if (row.getOccupancy() == 0) {
            v.setBackgroundColor(COLOR_PAID_FREE);
            textview.setTextColor(COLOR_LIST_TEXT);
        } else if (row.getMatchedPlate().equals(Space.NO_MATCH)) {
            v.setBackgroundColor(COLOR_OCCUPIED_UNKNOWN);
            textview.setTextColor(COLOR_LIST_TEXT);
        } else if (row.getExpirationTime() > 15 * 60) { //900 seconds = 15 minutes
            v.setBackgroundColor(COLOR_ACTIVE);
            textview.setTextColor(COLOR_LIST_TEXT);
        } else {
            v.setBackgroundColor(COLOR_NEAR_EXPIRY);
            textview.setTextColor(COLOR_LIST_TEXT);
        }

    } else if (row.getOccupancy() == 1) {
        if (row.getMatchedPlate().equals(Space.NO_MATCH)) {
            v.setBackgroundColor(COLOR_OCCUPIED_UNKNOWN);
            textview.setTextColor(COLOR_LIST_TEXT);
        } else {
            v.setBackgroundColor(COLOR_UNPAID_OCCUPIED);
            textview.setTextColor(COLOR_LIST_TEXT);
        }
    } else {
        textview.setTextColor(COLOR_INACTIVE);
    }

    //Expand the string to give more details
    if (row.isExpanded) {
        // The expanded text replaces the short text set above but keeps the colours chosen from
        // the row's state.
        textview.setText(row.expandedString());
    }

    //Sets the row tag
    View boxWrapper = v.findViewById(R.id.checkBoxWrapper);
    // Attaches the Space to the checkbox wrapper so code holding that view can reach the row's
    // object.
    boxWrapper.setTag(row);

    v.setVisibility(View.VISIBLE);

    return v;
    }

    @Override
    public Filter getFilter() {
        // One SpaceFilter is created lazily and reused, so currentFilter and the filter instance
        // stay paired across calls.
        if (filter == null) {
            filter = new SpaceFilter();
        }
        return filter;
    }

    //Filter by active, no match, and occupancy
    public class SpaceFilter extends Filter {
        /**
         * Constraint keywords are compared with equals(), so case matters: "Inactive" matches but
         * "inactive" does not.
         */
        public static final String ACTIVE = "active";
        public static final String INACTIVE = "Inactive";
        public static final String OCCUPIED = "occupied";
        public static final String FREE = "free";
        public static final String UNPAID_OCCUPIED = "unpaid_occupied";
        public static final String OCCUPIED_UNKNOWN = "occupied_unknown";
        public static final String NEAR_EXPIRY = "NE";


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        // A null constraint is treated as empty, which selects every space; reFilter() before any
        // filter passes null.
        if (constraint != null) {
            currentFilter = constraint.toString();
        } else {
            currentFilter = "";
        }
        FilterResults results = new FilterResults();
        ArrayList<Space> newSpaceListArray = new ArrayList<Space>();
        Space spaceRow;
        int length = allSpaceListArray.size();

        if (currentFilter.equals(ACTIVE)) {
            for (int i = 0; i < length; i++) {
                spaceRow = allSpaceListArray.get(i);
                if (spaceRow.isActive) {
                    newSpaceListArray.add(spaceRow);
                }
            }
        } else if (currentFilter.equals(INACTIVE)) {
            for (int i = 0; i < length; i++) {
                spaceRow = allSpaceListArray.get(i);
                if (!spaceRow.isActive) {
                    newSpaceListArray.add(spaceRow);
                }
            }
        } else if (currentFilter.equals(NEAR_EXPIRY)) {
            for (int i = 0; i < length; i++) {
                spaceRow = allSpaceListArray.get(i);
                // Near expiry is the inverse of the 900 threshold used in getView(), so a value of
                // exactly 900 counts as near expiry in both places.
                if (spaceRow.isActive && spaceRow.getExpirationTime() <= 15 * 60) {
                    newSpaceListArray.add(spaceRow);
                }
            }

        } else if (currentFilter.equals(OCCUPIED)) {
            for (int i = 0; i < length; i++) {
                spaceRow = allSpaceListArray.get(i);
                if (spaceRow.getOccupancy() == 1) {
                    newSpaceListArray.add(spaceRow);
                }
            }

        } else if (currentFilter.equals(UNPAID_OCCUPIED)) {
            for (int i = 0; i < length; i++) {
                spaceRow = allSpaceListArray.get(i);
                if (!spaceRow.isActive && spaceRow.getOccupancy() == 1) {
                    newSpaceListArray.add(spaceRow);
                }
            }

        } else if (currentFilter.equals(OCCUPIED_UNKNOWN)) {
            for (int i = 0; i < length; i++) {
                spaceRow = getAllSpaceListArray().get(i);
                if (spaceRow.getOccupancy() == 1 && spaceRow.getMatchedPlate().equals(Space.NO_MATCH)) {
                    newSpaceListArray.add(spaceRow);
                }
            }

        } else if (currentFilter.equals(FREE)) {
            for (int i = 0; i < length; i++) {
                spaceRow = allSpaceListArray.get(i);
                if (spaceRow.getOccupancy() == 0) {
                    newSpaceListArray.add(spaceRow);
                }
            }
        } else if (currentFilter.length() == 0) {
            newSpaceListArray.addAll(allSpaceListArray);
        } else if (currentFilter.startsWith("z")) {
            try {
                int id = Integer.parseInt(currentFilter.substring(1, currentFilter.length()));
                for (int i = 0; i < length; i++) {
                    spaceRow = allSpaceListArray.get(i);
                    if (id == spaceRow.getZoneId()) {
                        newSpaceListArray.add(spaceRow);
                    }
                }
            } catch (Exception e) {
                //there was a conversion error, lets get out of here
                newSpaceListArray.addAll(allSpaceListArray);
            }
        } else if (currentFilter.startsWith("s")) {
            // "s" followed by text keeps spaces whose number contains that text, so "s4" keeps
            // "14" and "40"; a bare "s" gives an empty string, which every number contains.
            try {
                String id = currentFilter.substring(1, currentFilter.length());
                for (int i = 0; i < length; i++) {
                    spaceRow = allSpaceListArray.get(i);
                    if (spaceRow.getNumber().contains(id)) {
                        newSpaceListArray.add(spaceRow);
                    }
                }
            } catch (Exception e) {
                newSpaceListArray.addAll(allSpaceListArray);
            }
        }

        results.count = newSpaceListArray.size();
        results.values = newSpaceListArray;
        return results;
    }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                filteredSpaceListArray = (ArrayList<Space>) results.values;
            }
            refresh();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (!disableNotify) {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetInvalidated() {
        if (!disableNotify) {
            super.notifyDataSetInvalidated();
        }
    }

    /**
     * Any caller that disables notification must enable it again, or the list stops redrawing on
     * data changes.
     */
    public void disableNotify() {
        disableNotify = true;
    }

    public void enableNotify() {
        disableNotify = false;
    }

    /**
     * Re-applies the last constraint to the current master list, typically after updateList(list,
     * false) has replaced the data without redrawing.
     */
    public void reFilter() {
        ((SpaceFilter) getFilter()).filter(currentFilter);
    }

    public List<Space> getAllSpaceListArray() {
        return allSpaceListArray;
    }

    /**
     * Unlike updateList(), this keeps the caller's list itself and touches neither the filtered
     * list nor the visible items; the change shows only after the next filter run.
     */
    public void setAllSpaceListArray(List<Space> allSpaceListArray) {
        this.allSpaceListArray = allSpaceListArray;
    }

    public void setZoneCheckoutDisabled(boolean zoneCheckoutDisabled) {
        this.zoneCheckoutDisabled = zoneCheckoutDisabled;
    }
}
