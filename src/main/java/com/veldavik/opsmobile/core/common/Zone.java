/*
 * Models a parking zone from server integers. The constructor turns integer flags into booleans
 * and the type code into zoneType, and throws when the code is unknown. toString and getPrintName
 * give the labels shown in lists, and isTypeSupported lets callers test a code before
 * constructing.
 */
package com.veldavik.opsmobile.core.common;

public class Zone {

    public enum zoneType {SPACE_BASED, LPN_BASED};

    /**
     * Server type codes: 3 maps to LPN_BASED and 2 to SPACE_BASED; isTypeSupported accepts exactly
     * these two.
     */
    public static final int LPN = 3;
    public static final int SPACE = 2;

    private int id;
    private boolean areSpacesAlphanumeric;
    private int mapped_to_zone_id;
    private String name;
    private String number;

    //disabled by default
    public boolean isCheckInEnabled = false;
    public zoneType type;

    //by default disable
    public boolean monitorspacebasedactiveonly = false;
    /**
     * When true, toString returns the fixed "Section-Zones" label and ignores number, name and
     * type.
     */
    boolean isEmptyZone = false;

    int defaultCashBoxAmount;
    private int defaultViolationTypeId;

    int visible_opsmanmobile;
    int visible_issuance;

    public Zone(int id, String number, int isLPN, int isCheckInEnabled, int defaultCashBoxAmount, String name, int showWarnings,
                int monitor_spacebasedactiveonly, int defaultViolationId, int mappedToZoneId, boolean areSpacesAlphanumeric,
                int visible_opsmanmobile, int visible_issuance) {

        this.id = id;
        this.areSpacesAlphanumeric = areSpacesAlphanumeric;
        this.mapped_to_zone_id = mappedToZoneId;
        this.name = name;
        this.number = number;
        this.defaultCashBoxAmount = defaultCashBoxAmount;
        this.defaultViolationTypeId = defaultViolationId;
        this.visible_opsmanmobile = visible_opsmanmobile;
        this.visible_issuance = visible_issuance;

        // A showWarnings of -1 means it is ignored. Otherwise check-in also needs showWarnings to
        // be 0: for example, isCheckInEnabled 1 with showWarnings 1 gives false, while with -1 it
        // gives true.
        if (showWarnings == -1) {
            this.isCheckInEnabled = (isCheckInEnabled == 1);
        } else {
            this.isCheckInEnabled = (isCheckInEnabled == 1 && showWarnings == 0);
        }

        this.monitorspacebasedactiveonly = (monitor_spacebasedactiveonly == 1);

        // isLPN carries the type code, not a boolean; any value other than 2 or 3, such as 1,
        // throws IllegalArgumentException, so no Zone is built.
        if (isLPN == SPACE) {
            this.type = zoneType.SPACE_BASED;
        } else if (isLPN == LPN) {
            this.type = zoneType.LPN_BASED;
        } else {
            throw new IllegalArgumentException("Invalid zone type had come from server :[" + isLPN + "]");
        }

    }

    // passes -1 for showWarnings, so check-in depends only on isCheckInEnabled
    public Zone(int id, String number, int isLPN, int isCheckInEnabled, int defaultCashBoxAmount, String name, int monitor_spacebasedactiveonly, int defaultViolationId,
                int mappedToZoneId, boolean areSpacesAlphanumeric, int visible_opsmanmobile, int visible_issuance) {

        this(id, number, isLPN, isCheckInEnabled, defaultCashBoxAmount, name, -1, monitor_spacebasedactiveonly, defaultViolationId,
                mappedToZoneId, areSpacesAlphanumeric, visible_opsmanmobile, visible_issuance);
    }

    /**
     * Same text as toString without the type suffix, for example "12 - Main" where toString gives
     * "12 - Main (S)".
     */
    public String getPrintName(){
        return number + " - " + name;
    }


    @Override
    public String toString() {
        if (isEmptyZone) {
            return "Section-Zones";
        } else if (type == zoneType.SPACE_BASED) {
            return number + " - " +  name + " (S)";
        } else if (type == zoneType.LPN_BASED) {
            return number + " - " +  name + " (L)";
        } else {
            // Reached only if type is later set to null, since the constructor always assigns it
            // or throws.
            return "";
        }
    }

    public int getId() {
        return id;
    }

    public boolean isMonitorspacebasedactiveonly() {
        return monitorspacebasedactiveonly;
    }

    public void setMonitorspacebasedactiveonly(boolean monitorspacebasedactiveonly) {
        this.monitorspacebasedactiveonly = monitorspacebasedactiveonly;
    }

    public int getDefaultViolationTypeId() {
        return defaultViolationTypeId;
    }

    public int getMappedToZoneId() {
        return mapped_to_zone_id;
    }

    public boolean areSpacesAlphaNumeric() {
        return areSpacesAlphanumeric;
    }

    /**
     * Only the exact value 1 shows the zone in the side menu; every other value hides it.
     */
    public boolean shouldAddToSidemenu(){
        return visible_opsmanmobile == 1;
    }

    /**
     * Check if the zone type is supported.
     * @param type the zone type.
     */
    public static boolean isTypeSupported(int type) {
        return type == SPACE || type == LPN;
    }
}
