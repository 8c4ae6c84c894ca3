package com.veldavik.opsmobile.core.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Privileges {

    private static final String TAG = "Privileges";

    //Are we allowed to void tickets?
    public static boolean allowVoidTicket = true;

    /**
     * Set all for now
     * @param privileges
     */
    public static void setAll(JSONArray privileges) {

        if(!checkPrivileges(privileges, "app_void_ticket")) {
            allowVoidTicket = false;
            PLog.i("Setting void ticket to false");
        } else {
            allowVoidTicket = true;
            PLog.i("Setting void ticket to true");

        }
    }

    /**
     * Check a JSON privileges array for privilege information
     * @param privileges
     * @param privilegeName
     * @return true if the privilege is present or the array could not be parsed
     */
    private static boolean checkPrivileges(JSONArray privileges, String privilegeName) {

        boolean hasPrivilege = false;

        for (int i = 0; i < privileges.length(); i++) {
            try {
                JSONObject objPrivilege = privileges.getJSONObject(i);
                String name = objPrivilege.optString("name", "");
                if (!"".equals(name)) {
                    if (name.equals(privilegeName)) {
                        hasPrivilege = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                PLog.i(TAG ,"Exception parsing privileges = " + privileges + ", privilegeName = " + privilegeName);
                hasPrivilege = true;
                break;
            }
        }

        return hasPrivilege;
    }

}
