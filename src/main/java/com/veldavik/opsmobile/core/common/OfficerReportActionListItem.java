/*
 * Holds one selectable entry of an officer-report action list, filled by Gson from the keys
 * action_list_id, id and name. OfficerReportSetup.getActionListItems groups entries by
 * mActionListId, and toString returns only mName, which stays null when the JSON has no name key.
 */
package com.veldavik.opsmobile.core.common;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Represents one item from the OfficerReportActionList.
 * Class is deserialized by gson library.
 *
 */

public class OfficerReportActionListItem {

    @SerializedName("action_list_id")
    private int mActionListId;
    @SerializedName("id")
    private int mId;
    @SerializedName("name")
    private String mName;

    public Integer getId() {
        return mId;
    }
    public void setId(int id) {
        this.mId = id;
    }

    public int getActionListId() {
        return mActionListId;
    }

    public void setActionListId(int actionListId) {
        this.mActionListId = actionListId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String toString() { return mName;}

}
