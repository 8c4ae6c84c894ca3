/*
 * Builds a vehicle's active parking record from one JSON object. The keys vehicleid, entrytime,
 * exittime, licenseplatenumber and stateabbreviation are required, and JSONException is thrown if
 * one is missing. zonenumber, zonename and ratename are optional and stay null when absent.
 */
package com.veldavik.opsmobile.core.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveLpn {

    private String id;
    private String entryTime;
    private String exitTime;
    private String zoneNumber;
    private String zoneName;
    private String lpn;
    private String stateAbbr;
    private String rateName;

    public ActiveLpn(JSONObject lpnInfo) throws JSONException {
        setId(lpnInfo.getString("vehicleid"));
        setEntryTime(lpnInfo.getString("entrytime"));
        setExitTime(lpnInfo.getString("exittime"));
        setLpn(lpnInfo.getString("licenseplatenumber"));
        // Assigned directly; the state has no setter and only shows up through getLpn.
        this.stateAbbr = lpnInfo.getString("stateabbreviation");

        if (lpnInfo.has("zonenumber")) {
            setZoneNumber(lpnInfo.getString("zonenumber"));
        }

        if (lpnInfo.has("zonename")) {
            setZoneName(lpnInfo.getString("zonename"));
        }

        if (lpnInfo.has("ratename")) {
            this.rateName = lpnInfo.getString("ratename");
        }

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(String entryTime) {
        this.entryTime = entryTime;
    }

    public String getExitTime() {
        return exitTime;
    }

    public void setExitTime(String exitTime) {
        this.exitTime = exitTime;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public void setZoneNumber(String zoneNumber) {
        this.zoneNumber = zoneNumber;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getLpn() {
        // Prefixes the plate with its state, e.g. state "CA" and plate "7ABC123" give "CA
        // 7ABC123".
        if (stateAbbr != null) {
            return stateAbbr + " " + lpn;
        } else {
            return lpn;
        }
    }

    public void setLpn(String lpn) {
        this.lpn = lpn;
    }

    public String getZone() {
        // Name "Main" and number "5" give "Main (5)"; a missing optional key shows as "null" in
        // the text.
        return zoneName + " (" + zoneNumber +")";
    }

    public String getRateName() { return this.rateName; }
}
