package com.veldavik.opsmobile.parking.common;

/**
 * One server region in the login screen's spinner: its label, its flag drawable and the server mode
 * that choosing it selects.
 */
public class Country {

    private String name;
    private int icon;
    private int serverMode;

    public Country(String name, int icon, int serverMode) {
        this.name = name;
        this.icon = icon;
        this.serverMode = serverMode;
    }

    public String getName() {
        return name;
    }

    /**
     * A drawable resource id.
     */
    public int getIcon() {
        return icon;
    }

    public int getServerMode() {
        return serverMode;
    }
}
