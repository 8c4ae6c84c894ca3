/*
 * Holds the officer-report configuration that Gson builds from one JSON object: categories,
 * actions, action lists, action-list items and additional settings. Lookups scan the flat lists in
 * order instead of keeping indexes. getActions and getActionListItems filter by a parent id and
 * return a new list on each call, while getAction finds a single action by its own id. A key
 * missing from the JSON leaves its list null.
 */
package com.veldavik.opsmobile.core.common;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 *
 * Container for OfficerReport setup class.
 * Class is used by gson library to deserialize objects from api.
 *
 */

public class OfficerReportSetup {

    @SerializedName("categories")
    private ArrayList<OfficerReportCategory> mCategories;
    @SerializedName("actions")
    private ArrayList<OfficerReportAction> mActions;
    @SerializedName("action_list_items")
    private ArrayList<OfficerReportActionListItem> mActionListItems;
    @SerializedName("action_lists")
    private ArrayList<OfficerReportActionList> mActionLists;
    @SerializedName("additional_settings")
    private OfficerReportAdditionalSettings mAdditionalSettings;

    public ArrayList<OfficerReportCategory> getCategories() {
        return mCategories;
    }

    /**
     * Returns the first action whose id matches, or null when none does; a later action with the
     * same id is never returned.
     */
    public OfficerReportAction getAction(int actionId) {
        for (OfficerReportAction action: mActions) {
            if(action.getId() == actionId) return action;
        }
        return null;
    }

    /**
     * Builds a fresh list in the original order on each call; an unknown categoryId gives an empty
     * list, not null.
     */
    public ArrayList<OfficerReportAction> getActions(int categoryId) {
        ArrayList<OfficerReportAction> actions = new ArrayList<>();
        for (OfficerReportAction action : mActions) {
            if(action.getCategoryId() == categoryId){
               actions.add(action);
            }
        }
        return actions;
    }

    /**
     * Same filtering as getActions, keyed on each item's action list id; changing the returned
     * list leaves mActionListItems untouched.
     */
    public ArrayList<OfficerReportActionListItem> getActionListItems(int actionListId) {
        ArrayList<OfficerReportActionListItem> actionListItems = new ArrayList<>();
        for (OfficerReportActionListItem actionListItem: mActionListItems) {
            if(actionListItem.getActionListId() == actionListId) {
                actionListItems.add(actionListItem);
            }
        }
        return actionListItems;
    }
}
