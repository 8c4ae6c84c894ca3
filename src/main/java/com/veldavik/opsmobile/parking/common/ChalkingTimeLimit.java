package com.veldavik.opsmobile.parking.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One time limit from the login "chalking.time_limits" array, shown in the spinner by its name.
 */
public class ChalkingTimeLimit {

    public static final String ID = "id";
    public static final String NAME = "name";

    private int id;
    private String name;

    public ChalkingTimeLimit(JSONObject time_limit_json) throws JSONException {
        this.id = time_limit_json.getInt(ID);
        this.name = time_limit_json.getString(NAME);
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
