/*
 * Holds one report category (id, operator_id, name) as Gson fills it from JSON. Its id is the kind
 * of value OfficerReportSetup.getActions matches against each action's category id. toString
 * returns the name, which is null when the JSON has no name key.
 */
package com.veldavik.opsmobile.core.common;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Represents one category assigned to the user.
 * Class is desearilzed by gson library.
 *
 */

public class OfficerReportCategory {

    @SerializedName("id")
    private int mId;
    @SerializedName("operator_id")
    private int mOperatorId;
    @SerializedName("name")
    private String mName;

    public int getId() {
        return mId;
    }

    public void setId(int id){
        this.mId = id;
    }

    public int getOperatorId() {
        return mOperatorId;
    }

    public void setOperatorId(int operatorId) {
        this.mOperatorId = operatorId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public String toString() { return mName;}
}
