/*
 * Holds one parked vehicle built from server strings, with a countdown of remaining seconds and
 * the text for its list rows. The constructor parses the expiration, and
 * reduceExpirationTimeByInterval counts it down toward zero. toString and expandedString render
 * the current value through ViewUtils, for collapsed and expanded rows. The sighting send flag,
 * the animator and isExpanded are also kept here for the UI.
 */
package com.veldavik.opsmobile.core.common;

import com.nineoldandroids.animation.ValueAnimator;
import com.veldavik.opsmobile.core.utils.ViewUtils;

public class Vehicle {

    public static final String TAG = "Vehicle";

    protected int id;
    private int zoneId; // the zoneId this vehicle is for
    private int vehicleId;
    private String licenseplatenumber;
    private String stateabbreviation;
    /**
     * Remaining time in seconds, since reduceExpirationTimeByInterval converts milliseconds to
     * seconds before subtracting, and that method never takes it below zero.
     */
    private long expirationTime;
    public String rateName;
    public String exittime;
    public String entrytime;
    public String parkerEntryId;
    public Boolean isActive = false;
    public boolean isExpanded = false;
    private boolean scofflawHit = false;
    private boolean useShortString; // we use this to get the correct expirationTime string.
    private boolean sendSightingCall;
    private ValueAnimator sightingAnimatior;

    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inactive";

    /**
     * Both id and vehicleId start from the same id, isActive is forced true and sendSightingCall
     * starts false. expTime must be numeric text or Long.parseLong throws, and scofflawHit is
     * unboxed, so a null value throws NullPointerException.
     */
    public Vehicle(int id, String licensePlate, String expTime, String rateName, String state, String exitTime, String entryTime, Boolean scofflawHit, int zoneId, boolean useShortString, String parkerEntryId) {
        super();
        this.id = id;
        this.vehicleId = id;
        this.stateabbreviation = state;
        this.licenseplatenumber = licensePlate;
        expirationTime = Long.parseLong(expTime);
        this.rateName = rateName;
        this.exittime = exitTime;
        this.entrytime = entryTime;
        this.scofflawHit = scofflawHit;
        this.parkerEntryId = parkerEntryId;
        this.isActive = true;
        this.useShortString = useShortString;
        this.zoneId = zoneId;
        sendSightingCall = false;
    }

    public void setSightingAnimatior(ValueAnimator animatior) {
        sightingAnimatior = animatior;
    }

    public ValueAnimator getSightingAnimatior() {
        return sightingAnimatior;
    }

    public boolean shouldSendSightingCall() {
        return sendSightingCall;
    }

    public void setSendSightingCall(boolean shouldSendSightingCall) {
        this.sendSightingCall = shouldSendSightingCall;
    }

    public void setParkerEntryId(String parkerEntryId) {
        this.parkerEntryId = parkerEntryId;
    }

    public String getParkerEntryId() {
        return this.parkerEntryId;
    }

    public String getLPN() {
        return this.licenseplatenumber;
    }

    public void setLPN(String LPN) {
        this.licenseplatenumber = LPN;
    }

    public String getStateAbbr() {
        return this.stateabbreviation;
    }

    @Override
    public String toString() {
        String formatResult = "";
        if (stateabbreviation != null && !stateabbreviation.equals("null")) {
            formatResult = stateabbreviation + " ";
        }
        formatResult = formatResult + licenseplatenumber;
        String shortTime = ViewUtils.formatSecondString(expirationTime, useShortString);
        // An empty or single-space time string from ViewUtils is shown as "(< MIN)" rather than as
        // empty parentheses.
        if (shortTime.equals("") || shortTime.equals(" ")) {
            formatResult = formatResult + " (< MIN)";
        } else {
            formatResult = formatResult + " (" + shortTime + ")";
        }

        if (rateName != null && !"".equals(rateName)) {
            formatResult = formatResult + " " + rateName;
        }

        return formatResult;
    }

    /**
     * Starts from toString, then adds an ENTRY line and an EXP line, each only when its raw field
     * is non-empty; the dates shown come through the getters, which reformat the stored MySQL
     * datetime text.
     */
    public String expandedString() {
        String formatResult = "";
        formatResult = toString();
        String entry = "";
        if (entrytime != null && !"".equals(entrytime)) {
            entry = "\nENTRY: " + this.getEntrytime();
        }
        formatResult = formatResult + entry;
        if (exittime != null && !"".equals(exittime)) {
            formatResult = formatResult + "\n";
            formatResult = formatResult + "EXP: " + this.getExittime();
        }
        return formatResult;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public String getRateName() {
        return this.rateName;
    }

    public int getId() {
        return this.id;
    }

    /**
     * An empty string resets the time to zero; any other text goes through Integer.parseInt, so
     * non-numeric text or values outside the int range throw even though the field is a long.
     */
    public void setExpirationTime(String time) {
        if (time.length() == 0) {
            expirationTime = 0;
        } else {
            expirationTime = Integer.parseInt(time);
        }
    }

    /* Update the expiration time of this vehicle by subtracting the interval passed in */
    public void reduceExpirationTimeByInterval(int intervalMilliseconds) {
        // Integer division drops the remainder, so 1500 ms subtracts 1 second and anything under
        // 1000 ms subtracts nothing.
        int intervalInSeconds = (intervalMilliseconds / 1000); // 60000 /1000 = 60 seconds
        // Clamps at zero: with 30 seconds left and a 60 second interval the result is 0, not -30.
        if (expirationTime < intervalInSeconds) {
            expirationTime = 0;
        } else {
            expirationTime -= intervalInSeconds;
        }

    }

    public boolean isExpired() {
        return false;
    }

    public boolean isPermit() {
        return false;
    }

    /**
     * A null field gives an empty string instead of being passed to ViewUtils; a set value comes
     * back reformatted from MySQL datetime text.
     */
    public String getExittime() {
        if (this.exittime == null) {
            return "";
        }

        return ViewUtils.getDateFromMysqlDateTime(this.exittime);
    }

    public void setExittime(String exittime) {
        this.exittime = exittime;
    }

    public String getEntrytime() {
        if (this.entrytime == null) {
            return "";
        }

        return ViewUtils.getDateFromMysqlDateTime(this.entrytime);
    }

    public void setEntrytime(String entrytime) {
        this.entrytime = entrytime;
    }

    public boolean updateExpirationTime() {
        return false;
    }

    public boolean isScofflawHit() {
        return scofflawHit;
    }

    public void setScofflawHit(boolean scofflawHit) {
        this.scofflawHit = scofflawHit;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(int vehicleId) {
        this.vehicleId = vehicleId;
    }

}
