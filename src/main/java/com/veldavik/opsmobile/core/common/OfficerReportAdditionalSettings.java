/*
 * Carries two boolean flags, optional_location and hide_street, that Gson reads from the
 * additional_settings object of OfficerReportSetup. A key missing from the JSON leaves its field
 * at false.
 */
package com.veldavik.opsmobile.core.common;

import com.google.gson.annotations.SerializedName;

public class OfficerReportAdditionalSettings {

    @SerializedName("optional_location")
    private boolean mOptionalLocation;
    @SerializedName("hide_street")
    private boolean mHideStreet;

    public boolean isOptionalLocation() {
        return mOptionalLocation;
    }

    public void setOptionalLocation(boolean optionalLocation) {
        this.mOptionalLocation = optionalLocation;
    }

    public boolean isHideStreet() {
        return mHideStreet;
    }

    public void setHideStreet(boolean hideStreet) {
        this.mHideStreet = hideStreet;
    }

}
