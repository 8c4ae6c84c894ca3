package com.veldavik.opsmobile.parking.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One street from the login "chalking.streets" array. Shown by its name in autocompletes, and
 * the typed text is matched back to it by name.
 */
public class ChalkingStreet {

    public static final String ID = "id";
    public static final String NAME = "name";

    private int id;
    private String name;

    public ChalkingStreet(JSONObject street_json) throws JSONException {
        this.id = street_json.getInt(ID);
        this.name = street_json.getString(NAME);
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
