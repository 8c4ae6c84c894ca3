/*
 * Holds one license plate scan record with its location, timestamps and chalking ids, and names
 * the table and columns used to store it. It is built either from sixteen arguments in COLUMNS
 * order or from a JSONObject keyed by those same column names. The JSON constructor requires the
 * eleven core keys and reads the five chalking and timing keys only when they are present. Any
 * failure is logged. imagePaths is not filled by either constructor.
 */
package com.veldavik.opsmobile.core.common;

import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class LPRViolation {

    private static final String TAG = "LPRViolation";

    //local id
    public static final String ID = "id";

    public static final String VIOLATION_ID = "violation_id";

    public static final String OPERTOR_ID = "operator_id";

    //license plate number
    public static final String LPN = "lpn";

    //state id
    public static final String STATE_ID = "state_id";

    //state abbr
    public static final String STATE_ABBR = "state_abbr";

    //zone name
    public static final String ZONE_NAME = "zone_name";

    //latitude
    public static final String LATITUDE =  "latitude";

    //longitude
    public static final String LONGITUDE =  "longitude";

    //time scanned
    public static final String LPR_CREATED =  "lpr_created";

    //field when created
    public static final String CREATED = "created";

    /**
     * This key and the four after it are optional in the JSON constructor; when one is absent, the
     * matching field stays null.
     */
    public static final String FIRST_CHALKING_ID = "first_chalking_mark_id";

    public static final String LAST_CHALKING_ID = "last_chalking_mark_id";

    public static final String FIRST_MARKED = "first_marked";

    public static final String DATE = "date";

    public static final String ELAPSED_TIME = "elapsed_time";


    public static final String UPDATE_LPR_VIOLATION_ACTION = "UPDATE_LPR_VIOLATION_ACTION";

    //table name used to store LPR violations
    public static final String TABLE_NAME = "lpr_violation";

    public int id;

    public String violationId;
    public String operatorId;

    public String lpn;

    //state id
    public String stateId;

    public String zoneName;

    //state abbreviation
    public String stateAbbr;

    public String latitude;

    public String longitude;

    //timestamp when scanned
    public String lprCreated;

    //timestamp when created
    public String created;

    public String firstChalkingId;

    public String lastChalkingId;

    public String firstMarked;

    public String date;

    public String elapsedTime;

    //holds the path of image attachments
    public ArrayList<String> imagePaths =  new ArrayList<>();

    /**
     * The order matches the sixteen-argument constructor's parameters, so a row read in this
     * column order maps to them argument for argument.
     */
    public static final String[] COLUMNS = { ID, VIOLATION_ID, OPERTOR_ID, LPN, STATE_ID, ZONE_NAME, STATE_ABBR,
            LATITUDE, LONGITUDE, LPR_CREATED, CREATED, FIRST_CHALKING_ID, LAST_CHALKING_ID, FIRST_MARKED, DATE, ELAPSED_TIME};


    public LPRViolation(int id, String violationId, String operatorId, String lpn, String stateId,
                        String zoneName, String stateAbbr, String latitude, String longitude,
                        String lprCreated, String created, String firstChalkingId,
                        String lastChalkingId, String firstMarked, String date, String elapsedTime){

        this.id = id;
        this.violationId = violationId;
        this.operatorId = operatorId;
        this.lpn = lpn;
        this.stateId = stateId;
        this.zoneName = zoneName;
        this.stateAbbr = stateAbbr;
        this.latitude = latitude;
        this.longitude = longitude;
        this.lprCreated = lprCreated;
        this.created = created;
        this.firstChalkingId = firstChalkingId;
        this.lastChalkingId = lastChalkingId;
        this.firstMarked = firstMarked;
        this.date = date;
        this.elapsedTime = elapsedTime;
    }

    /**
     * Reads keys in field order. getInt or getString on a missing core key throws, the exception
     * is logged, and every field after it keeps its default (0 for id, null for strings). For
     * example, if zone_name is absent, id through stateId are filled and zoneName onward remain
     * null.
     */
    public LPRViolation(JSONObject jsonObject){
        try {

            this.id = jsonObject.getInt(ID);

            this.violationId = jsonObject.getString(VIOLATION_ID);

            this.operatorId = jsonObject.getString(OPERTOR_ID);

            this.lpn = jsonObject.getString(LPN);

            this.stateId = jsonObject.getString(STATE_ID);

            this.zoneName = jsonObject.getString(ZONE_NAME);
            this.stateAbbr = jsonObject.getString(STATE_ABBR);

            this.latitude = jsonObject.getString(LATITUDE);
            this.longitude = jsonObject.getString(LONGITUDE);

            this.lprCreated = jsonObject.getString(LPR_CREATED);
            this.created = jsonObject.getString(CREATED);

            // has() guards these optional keys, so their absence does not cut construction short.
            if(jsonObject.has(FIRST_CHALKING_ID))
                 this.firstChalkingId = jsonObject.getString(FIRST_CHALKING_ID);

            if(jsonObject.has(LAST_CHALKING_ID))
                 this.lastChalkingId = jsonObject.getString(LAST_CHALKING_ID);

            if(jsonObject.has(FIRST_MARKED))
                 this.firstMarked = jsonObject.getString(FIRST_MARKED);

            if(jsonObject.has(DATE))
                 this.date = jsonObject.getString(DATE);

            if(jsonObject.has(ELAPSED_TIME))
                 this.elapsedTime = jsonObject.getString(ELAPSED_TIME);


        } catch (Exception e) {
            // Every exception is swallowed here, so callers get an object even from bad input and
            // must check its fields themselves.
            PLog.logException(TAG, e);
        }
    }

    //set violation Id
    public void setViolationId(String violationId){
        this.violationId = violationId;
    }

    @Override
    public String toString(){
        // Short log form with only id, lpn and lprCreated. For example, id 7, lpn "ABC123" and a
        // null lprCreated give "[id : 7, lpn : ABC123, lprCreated : null]".
        return "[id : " + id + ", lpn : " + lpn + ", lprCreated : " + lprCreated + "]";
    }

}
