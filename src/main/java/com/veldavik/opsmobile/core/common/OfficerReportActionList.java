package com.veldavik.opsmobile.core.common;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Represents one action list; its items name it through their "action_list_id".
 * Class is deserialized by gson library.
 *
 */

public class OfficerReportActionList {

    @SerializedName("id")
    private int mId;
    @SerializedName("name")
    private String mName;

}
