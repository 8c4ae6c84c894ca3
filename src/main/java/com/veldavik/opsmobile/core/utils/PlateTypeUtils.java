/*
 * Turns one plate-type JSON object from the server into a PlateType.
 */
package com.veldavik.opsmobile.core.utils;

import com.veldavik.opsmobile.core.common.PlateType;

import org.json.JSONObject;

public class PlateTypeUtils {

    final public static String LOG_TAG = PLog.makeLogTag(PlateTypeUtils.class);

    /**
     * All five keys are required; a missing key or wrong type is logged and gives null, so callers
     * must handle a null result.
     */
    public static PlateType jsonToPlateType(JSONObject jsonPlateType){
        try{
            int     id        = jsonPlateType.getInt("id");
            int     stateId   = jsonPlateType.getInt("statename_id");
            int     order     = jsonPlateType.getInt("order");
            String  name      = jsonPlateType.getString("name");
            String  code      = jsonPlateType.getString("code");

            return new PlateType(id, stateId, order, name, code);

        }catch (Exception e){
            PLog.e(LOG_TAG, e);
            return null;
        }
      }

}
