/*
 * Parses a stored GPS stamp, a JSON object with latitude, longitude, accuracy and time strings,
 * into a GPSCoord tagged with the current operator user id.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;

import com.veldavik.opsmobile.core.common.GPSCoord;

import org.json.JSONObject;

public class GPSCoordinateUtils {

    public static final String TAG = "GPSCoordinateUtils";

    public static GPSCoord stringToCoordinate(Context context, String gpsStampFromOfflineTicket) {

        GPSCoord gps = null;
        try {

            JSONObject jsonob1 = new JSONObject(gpsStampFromOfflineTicket);

            String latitude = jsonob1.getString("latitude");
            String longitude = jsonob1.getString("longitude");
            String accuracy = jsonob1.getString("accuracy");
            String time = jsonob1.getString("time");
            String operatorId = ApplicationSettings.getOperatorUserId(context);

            gps = new GPSCoord(latitude, longitude, accuracy, time, operatorId, "", 1);

        } catch (Exception e) {
            // Any parse failure, such as malformed JSON or a missing key, is logged and yields an
            // empty GPSCoord rather than null.
            PLog.e(TAG, e);
            gps = new GPSCoord();
        }
        return gps;
    }

}
