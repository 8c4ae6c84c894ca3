/*
 * Stores and reads parking settings through the secured preferences store from the base settings
 * class, pairing each string key constant with a setter that writes a string and a getter that
 * reads it back with a fixed default. Chalking time limits and streets are kept as raw JSON array
 * text and parsed into objects only when read, so callers must store well-formed JSON for those
 * getters to return entries. On/off options are kept as strings and count as enabled only when
 * exactly "1". The class holds no state of its own, and every method goes straight to the
 * preferences store.
 */
package com.veldavik.opsmobile.parking.utils;

import android.content.Context;

import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.parking.common.ChalkingStreet;
import com.veldavik.opsmobile.parking.common.ChalkingTimeLimit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingApplicationSettings extends ApplicationSettings {

    public static final String TAG = "ParkingApplicationSettings";

    // letter chalking constants
    protected static final String CHALKING_METHOD = "CHALKING_METHOD";
    /**
     * Keys under which each letter-chalking value is saved; changing a key's text makes values
     * saved under the old key unreadable.
     */
    protected static final String SELECTED_CHALKING_TIME_LIMIT = "SELECTED_CHALKING_TIME_LIMIT";
    protected static final String CHALKING_TIME_LIMIT = "CHALKING_TIME_LIMIT";
    protected static final String CHALKING_STREET = "CHALKING_STREET";
    protected static final String CHALKING_DATA = "CHALKING_DATA";
    protected static final String CHALKING_MATCH_DATE = "CHALKING_MATCH_DATE";
    protected static final String CHALKING_MATCH_TIME_LIMIT = "CHALKING_MATCH_TIME_LIMIT";
    // license plate chalking constants
    protected static final String PERSIST_ZONE = "PERSIST_ZONE";
    protected static final String PERSIST_VIOLATION_TYPE = "PERSIST_VIOLATION_TYPE";

    /***************************************************************************
     * eventReceiptMode
     ***************************************************************************/

    public static void setEventReceiptMode(Context context, String status) {
        // encrypted, save
        getSecuredPreferences(context).put("eventReceiptMode", status);
    }

    /***************************************************************************
     * Letter Chalking
     ***************************************************************************/

    public static void setChalkingTimeLimits (Context context, String value) {
        // save timelimits
        getSecuredPreferences(context).put(CHALKING_TIME_LIMIT, value);
    }

    /**
     * Parses the JSON array text saved by setChalkingTimeLimits into ChalkingTimeLimit objects. An
     * unset or empty value gives an empty list. On a JSONException the error is logged and the
     * entries built before the bad element are still returned, so the list can be partial.
     */
    public static ArrayList<ChalkingTimeLimit> getChalkingTimeLimits (Context context) {
        String timeLimits = getSecuredPreferences(context).getString(CHALKING_TIME_LIMIT, "");
        ArrayList<ChalkingTimeLimit> chalkingTimeLimits = new ArrayList<>();
        // build a time limit object array
        if(!timeLimits.isEmpty()) {
            try {
                JSONArray timeLimitArray = new JSONArray(timeLimits);
                if(timeLimitArray.length() > 0) {
                    for(int z = 0; z < timeLimitArray.length(); z++) {
                        // Each element is turned back into text and parsed as an object, so a
                        // non-object element such as a bare number throws JSONException and ends
                        // the loop.
                        JSONObject timeObj = new JSONObject(timeLimitArray.get(z).toString());
                        ChalkingTimeLimit timeLimit = new ChalkingTimeLimit(timeObj);
                        chalkingTimeLimits.add(timeLimit);
                    }
                }
            } catch (JSONException exception) {
                PLog.logException(TAG, exception);
            }
        }
        return chalkingTimeLimits;
    }

    public static void setChalkingStreets (Context context, String value) {
        // save streets
        getSecuredPreferences(context).put(CHALKING_STREET, value);
    }

    public static String getChalkingMethod(Context context) {
        // Falls back to method "1" when no method has been saved.
        return getSecuredPreferences(context).getString(CHALKING_METHOD, "1");
    }

    public static void setChalkingMethod (Context context, String method) {
        getSecuredPreferences(context).put(CHALKING_METHOD, method);
    }

    /**
     * The id is stored as text. The default "0" gives 0, and so does any non-numeric value after
     * its NumberFormatException is logged: "12" gives 12, "abc" gives 0.
     */
    public static int getSelectedChalkingTimeLimitId(Context context) {
        String timeLimitId = getSecuredPreferences(context).getString(SELECTED_CHALKING_TIME_LIMIT, "0");
        int finalTimeLimitId = 0;
        try {
            finalTimeLimitId = Integer.parseInt(timeLimitId);
        }catch (NumberFormatException nfe) {
            PLog.logException(TAG, nfe);
        }
        return finalTimeLimitId;
    }

    public static void setSelectedChalkingTimeLimitId(Context context, int timeLimitId) {
        // Saved as its decimal string so getSelectedChalkingTimeLimitId can parse it back.
        getSecuredPreferences(context).put(SELECTED_CHALKING_TIME_LIMIT, String.valueOf(timeLimitId));
    }

    /**
     * Works like getChalkingTimeLimits over the street array saved by setChalkingStreets: empty
     * text gives an empty list, and a parse error logs and keeps the streets read so far.
     */
    public static ArrayList<ChalkingStreet> getChalkingStreets (Context context) {
        String streets = getSecuredPreferences(context).getString(CHALKING_STREET, "");
        ArrayList<ChalkingStreet> chalkingStreets = new ArrayList<>();
        // build street object array
        if(!streets.isEmpty()) {
            try {
                JSONArray streetArray = new JSONArray(streets);
                if(streetArray.length() > 0) {
                    for(int z = 0; z < streetArray.length(); z++) {
                        JSONObject streetObj = new JSONObject(streetArray.get(z).toString());
                        ChalkingStreet street = new ChalkingStreet(streetObj);
                        chalkingStreets.add(street);
                    }
                }
            } catch (JSONException exception) {
                PLog.logException(TAG, exception);
            }
        }
        return chalkingStreets;
    }

    public static void setChalkingMatchDate (Context context, String value) {
        // save chalkMatchDate
        getSecuredPreferences(context).put(CHALKING_MATCH_DATE, value);
    }

    public static String getChalkingMatchDate (Context context) {
        // get chalkMatchDate
        return getSecuredPreferences(context).getString(CHALKING_MATCH_DATE ,"");
    }

    /**
     * chalkData must not be null, since its toString() is called to produce the stored text.
     */
    public static void setChalkingData (Context context, JSONObject chalkData) {
        // save chalk data
        getSecuredPreferences(context).put(CHALKING_DATA, chalkData.toString());
    }

    /**
     * Empty stored text and unparsable text both give a new empty JSONObject, so this never
     * returns null. Unlike the list getters, a parse failure here is not logged.
     */
    public static JSONObject getChalkingData (Context context) {
        JSONObject chalkingData = new JSONObject();
        String chalkData = getSecuredPreferences(context).getString(CHALKING_DATA ,"");
        if(chalkData.equals("")) {
            return chalkingData;
        } else {
            try {
                chalkingData = new JSONObject(chalkData);
            }catch (JSONException jsonException) {
                chalkingData = new JSONObject();
            }
            return chalkingData;
        }

    }

    public static void setChalkingMatchTimeLimit (Context context, String value) {
        // save chalkMatchTimeLimit
        getSecuredPreferences(context).put(CHALKING_MATCH_TIME_LIMIT, value);
    }

    public static String getChalkingMatchTimeLimit (Context context) {
        // get chalkMatchTimeLimit
        return getSecuredPreferences(context).getString(CHALKING_MATCH_TIME_LIMIT ,"");
    }

    /***************************************************************************
     * Licence Plate Chalking
     ***************************************************************************/

    public static void setPersistZone(Context context, String zone) {
        getSecuredPreferences(context).put(PERSIST_ZONE, zone);
    }

    public static String getPersistZone(Context context) {
        // The zone defaults to "0" when unset, while the violation type below defaults to an empty
        // string.
        return getSecuredPreferences(context).getString(PERSIST_ZONE, "0");
    }

    public static void setPersistViolationType(Context context, String code) {
        getSecuredPreferences(context).put(PERSIST_VIOLATION_TYPE, code);
    }

    public static String getPersistViolationType(Context context) {
        return getSecuredPreferences(context).getString(PERSIST_VIOLATION_TYPE, "");
    }

    /***************************************************************************
     * Login
     ***************************************************************************/

    protected static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";

    /**
     * The value is stored exactly as given, with no parsing or format check.
     */
    public static void setLastLoginTime(Context context, String value) {
        // save
        getSecuredPreferences(context).put(LAST_LOGIN_TIME, value);
    }

    public static String getLastLoginTime(Context context) {
        return getSecuredPreferences(context).getString(LAST_LOGIN_TIME, "");
    }

    /***************************************************************************
     * Chalking options
     ***************************************************************************/
    protected static final String PRINT_CHALKING_INFO = "PRINT_CHALKING_INFO";

    public static void setPrintChalkingInfoEnabled(Context context, String value) {
        // save
        getSecuredPreferences(context).put(PRINT_CHALKING_INFO, value);
    }

    public static boolean isPrintChalkingInfoEnabled(Context context) {
        // Only the exact string "1" counts as enabled: "true" or " 1" read as disabled, and an
        // unset value falls back to "0".
        return getSecuredPreferences(context).getString(PRINT_CHALKING_INFO, "0").equals("1");
    }

    protected static final String ENABLE_CHALKING_STEM_POSITION = "ENABLE_CHALKING_STEM_POSITION";

    public static void setEnableChalkingStemPosition(Context context, String value) {
        // save
        getSecuredPreferences(context).put(ENABLE_CHALKING_STEM_POSITION, value);
    }

    public static boolean isChalkingStemPositionEnabled(Context context) {
        // Same rule as isPrintChalkingInfoEnabled: enabled only when the stored text is exactly
        // "1".
        return getSecuredPreferences(context).getString(ENABLE_CHALKING_STEM_POSITION, "0").equals("1");
    }

    protected static final String ENABLE_FUZZY_MATCHING = "ENABLE_FUZZY_MATCHING";
    protected static final String FUZZY_CHARACTER_MAPPINGS = "FUZZY_CHARACTER_MAPPINGS";

    public static void setFuzzyMatchingEnabled(Context context, String status) {
        getSecuredPreferences(context).put(ENABLE_FUZZY_MATCHING, status);
    }

    public static boolean isFuzzyMatchingEnabled(Context context) {
        // Enabled only when the stored text is exactly "1"; unset defaults to "0".
        return getSecuredPreferences(context).getString(ENABLE_FUZZY_MATCHING, "0").equals("1");
    }

    public static void setFuzzyCharacterMappings(Context context, String value) {
        getSecuredPreferences(context).put(FUZZY_CHARACTER_MAPPINGS, value);
    }

    public static String getFuzzyCharacterMappings(Context context) {
        // Unlike the other getters this passes null as the default, so callers must handle a null
        // result when no mappings are stored.
        return getSecuredPreferences(context).getString(FUZZY_CHARACTER_MAPPINGS, null);
    }
}
