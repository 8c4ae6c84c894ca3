/*
 * Holds one chalking record built from a JSON object whose keys are the string constants declared
 * here; the constructor reads every field once, and the getters and setters then expose them
 * directly. Parsing is all-or-nothing. If any key is missing or has the wrong type, the exception
 * is logged and every field is reset to 0 or "". The object never holds a mix of parsed and
 * default values.
 */
package com.veldavik.opsmobile.parking.common;

import com.veldavik.opsmobile.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ChalkingMatch {


    /**
     * Log tag passed to PLog when the constructor's JSON parsing fails.
     */
    public static final String TAG = "ChalkingMatch";

    /**
     * Each key must match the incoming JSON name exactly, because the constructor looks every
     * field up by these strings and a single mismatch sends the whole record to the fallback
     * values.
     */
    public static final String ID = "id";
    public static final String TIME_LIMIT = "time_limit";
    public static final String TIME_LIMIT_NAME = "time_limit_name";
    public static final String STREET_NAME = "street_name";
    public static final String ZONE_NAME = "zone_name";
    public static final String CROSS_STREET_1_NAME = "cross_street_1_name";
    public static final String CROSS_STREET_2_NAME = "cross_street_2_name";
    public static final String STREET_NUMBER = "street_number";
    public static final String CREATED_UTC = "created_utc";
    public static final String CREATED_FULL = "created_full";
    public static final String CREATED_DATE = "created_date";
    public static final String CREATED_TIME = "created_time";
    public static final String ELAPSED_MINUTES = "elapsed_minutes";
    public static final String DIFF_LIMIT = "diff_limit";
    public static final String OFFICER = "officer";
    public static final String DIRECTION = "direction";
    public static final String STEM_POSITION = "stem_position";

    /**
     * Chalking method codes are kept as strings "1" to "5", not ints, so comparing them against
     * other values needs equals rather than ==.
     */
    public static final String CHALKING_METHOD_ADDRESS = "1";
    public static final String CHALKING_METHOD_STREET = "2";
    public static final String CHALKING_METHOD_ZONE = "3";
    public static final String CHALKING_METHOD_ACROSS_STREET = "4";
    public static final String CHALKING_METHOD_NUMBER_STREET = "5";

    private String zone_name;
    private String time_limit_name;
    private String created_full;
    private String created_date;
    private String created_time;
    private String cross_street_1_name;
    private String cross_street_2_name;
    private String created_utc;
    private String street_name;
    private String officer;
    private String direction;
    /**
     * These int fields are filled by getInt, which throws JSONException when the stored value
     * cannot be read as a number; that exception triggers the full reset below.
     */
    private int time_limit;
    private int diff_limit;
    private int street_number;
    private int elapsed_minutes;
    private int id;
    private int stem_position;


    /**
     * chalking_json must not be null. Calling a method on null throws NullPointerException, which
     * the JSONException catch does not handle, so the constructor would fail instead of falling
     * back to defaults.
     */
    public ChalkingMatch(JSONObject chalking_json) {
        try {
            // Fields are assigned one by one, so when a later key fails, the earlier fields
            // already hold parsed values. That is why the catch block resets every field, not just
            // the one that failed.
            this.id = chalking_json.getInt(ID);
            this.time_limit = chalking_json.getInt(TIME_LIMIT);
            this.time_limit_name = chalking_json.getString(TIME_LIMIT_NAME);
            this.street_name = chalking_json.getString(STREET_NAME);
            this.cross_street_1_name = chalking_json.getString(CROSS_STREET_1_NAME);
            this.cross_street_2_name = chalking_json.getString(CROSS_STREET_2_NAME);
            this.zone_name = chalking_json.getString(ZONE_NAME);
            this.street_number = chalking_json.getInt(STREET_NUMBER);
            this.created_utc = chalking_json.getString(CREATED_UTC);
            this.created_full = chalking_json.getString(CREATED_FULL);
            this.created_date = chalking_json.getString(CREATED_DATE);
            this.created_time = chalking_json.getString(CREATED_TIME);
            this.elapsed_minutes = chalking_json.getInt(ELAPSED_MINUTES);
            this.diff_limit = chalking_json.getInt(DIFF_LIMIT);
            this.officer = chalking_json.getString(OFFICER);
            this.direction = chalking_json.getString(DIRECTION);
            this.stem_position = chalking_json.getInt(STEM_POSITION);
        } catch (JSONException ex) {
            // The exception is only logged and not rethrown, so the caller always gets an object
            // back, even from bad input.
            PLog.logException(TAG, ex);

            // After a failed parse the record has id 0 and empty strings, never null strings, so
            // callers can read any getter without a null check.
            this.id = 0;
            this.time_limit = 0;
            this.time_limit_name = "";
            this.street_name = "";
            this.cross_street_1_name = "";
            this.cross_street_2_name = "";
            this.zone_name = "";
            this.street_number = 0;
            this.created_utc = "";
            this.created_full = "";
            this.created_date = "";
            this.created_time = "";
            this.elapsed_minutes = 0;
            this.diff_limit = 0;
            this.officer = "";
            this.direction = "";
            this.stem_position = 0;
        }
    }


    /**
     * The accessors read and write fields with no validation; a setter can store null in a string
     * field, which the constructor itself never does.
     */
    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTimeLimit() {
        return this.time_limit;
    }

    public void setTimeLimit(int time_limit) {
        this.time_limit = time_limit;
    }

    public String getTimeLimitName() {
        return this.time_limit_name;
    }

    public void setTimeLimitName(String time_limit_name) {
        this.time_limit_name = time_limit_name;
    }

    public String getStreetName() {
        return this.street_name;
    }

    public void setStreetName(String street_name) {
        this.street_name = street_name;
    }

    public String getCrossStreet1Name() {
        return this.cross_street_1_name;
    }

    public void setCrossStreet1Name(String cross_street_1_name) {
        this.cross_street_1_name = cross_street_1_name;
    }

    public String getCrossStreet2Name() {
        return this.cross_street_2_name;
    }

    public void setCrossStreet2Name(String cross_street_2_name) {
        this.cross_street_2_name = cross_street_2_name;
    }

    public int getStreetNumber() {
        return this.street_number;
    }

    public void setStreetNumber(int street_number) {
        this.street_number = street_number;
    }

    public String getCreatedUTC() {
        return this.created_utc;
    }

    public void setCreatedUTC(String created_utc) {
        this.created_utc = created_utc;
    }

    public String getCreatedFull() {
        return this.created_full;
    }

    public void setCreatedFull(String created_full) {
        this.created_full = created_full;
    }

    public String getCreatedDate() {
        return this.created_date;
    }

    public void setCreatedDate(String created_date) {
        this.created_date = created_date;
    }

    public String getCreatedTime() {
        return this.created_time;
    }

    public void setCreatedTime(String created_time) {
        this.created_time = created_time;
    }

    public int getElapsedMinutes() {
        return this.elapsed_minutes;
    }

    public void setElapsedMinutes(int elapsed_minutes) {
        this.elapsed_minutes = elapsed_minutes;
    }

    public int getDiffLimit() {
        return this.diff_limit;
    }

    public void setDiffLimit(int diff_limit) {
        this.diff_limit = diff_limit;
    }

    public String getOfficer() {
        return this.officer;
    }

    public void setOfficer(String officer) {
        this.officer = officer;
    }

    public String getDirection() {
        return this.direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getZoneName() {
        return this.zone_name;
    }

    public void setZoneName(String zone_name) {
        this.zone_name = zone_name;
    }

    public void setStemPosition(int stem_position) {
        this.stem_position = stem_position;
    }

    public int getStemPosition() {
        return stem_position;
    }

}
