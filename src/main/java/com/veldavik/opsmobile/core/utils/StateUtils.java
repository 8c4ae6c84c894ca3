/*
 * Builds State objects from a JSON array string read from ApplicationSettings. Each entry supplies
 * an id, a name, an abbreviation and an optional plate_types array. getStateList parses the whole
 * string again on every call. getStateAbbreviationFromId scans the resulting list, and
 * getPlateTypesForState converts one entry's plate types through PlateTypeUtils.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;

import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.State;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateUtils {

    public static final String TAG = "StateUtils";

    /**
     * Returns an empty string when no parsed state has this id, including when parsing failed and
     * the list is empty.
     */
    public static String getStateAbbreviationFromId(Context context, int stateId) {
        ArrayList<State> stateList = StateUtils.getStateList(context);

        // Linear scan over a freshly parsed list, so every lookup pays the full JSON parse.
        for (State state : stateList) {
            if (state.getId() == stateId)
                return state.getAbbr();
        }

        return "";
    }

    public static ArrayList<State> getStateList(Context context) {

        ArrayList<State> stateList = new ArrayList<State>();
        String stateString = null;

        try {
            stateString = ApplicationSettings.getStates(context);

            JSONArray jArray = new JSONArray(stateString);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);

                int id = json_data.getInt("id");
                String name = json_data.getString("name");
                String abbr = json_data.getString("abbr");

                ArrayList<PlateType> plateTypes = StateUtils.getPlateTypesForState(json_data);

                State st = new State(id, name, abbr, plateTypes);
                stateList.add(st);
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }

        return stateList;
    }

    public static ArrayList<PlateType> getPlateTypesForState(JSONObject state) {
        ArrayList<PlateType> ret = new ArrayList<PlateType>();

        try {
            // A state with no plate_types key gets an empty list, and entries that the converter
            // turns into null are skipped.
            if (state.has("plate_types")) {
                JSONArray a = state.getJSONArray("plate_types");

                for (int i = 0; i < a.length(); i++) {
                    JSONObject jsonPlateType = a.getJSONObject(i);
                    PlateType plateType = PlateTypeUtils.jsonToPlateType(jsonPlateType);
                    if (plateType != null)
                        ret.add(plateType);
                }
            }
        } catch (JSONException e) {
            // If the array cannot be read, the plate types gathered so far are kept.
            PLog.e(TAG, "Exception Creating Plate Types ", e);
        }

        return ret;
    }

}
