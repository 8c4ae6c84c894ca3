package com.veldavik.opsmobile.core.common;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Represents one action of an OfficerReportCategory.
 * Class is deserialized by gson library.
 *
 */

public class OfficerReportAction {

    /**
     * When no list item has this action's "action_list_id", the screen asks for free text, with
     * "label" as its header and "place_holder" as its hint.
     */
    @SerializedName("id")
    private int mId;
    @SerializedName("category_id")
    private int mCategoryId;
    @SerializedName("action_list_id")
    private int mActionListId;
    @SerializedName("name")
    private String mName;
    @SerializedName("label")
    private String mLabel;
    @SerializedName("place_holder")
    private String mPlaceHolder;

    public int getId() {
        return mId;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public int getActionListId() {
        return mActionListId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPlaceHolder() {
        return mPlaceHolder;
    }

    /**
     * Shows the action as its name, which is null when the JSON had no "name".
     */
    @Override
    public String toString() { return mName;}
}
