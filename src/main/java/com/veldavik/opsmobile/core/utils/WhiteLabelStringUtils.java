/*
 * Looks up display strings in the JSON object given to the constructor, falling back to a
 * caller-supplied default when a key is absent or empty; StringKeys names the keys used for these
 * lookups.
 */
package com.veldavik.opsmobile.core.utils;

import org.json.JSONObject;

public class WhiteLabelStringUtils {

    JSONObject whiteLabelStrings;

    public class StringKeys {

        public static final String HD_IMAGE_AVAIL_ONLINE = "hd_image_avail_online";
        public static final String TICKETING_STATE_LABEL = "ticketing_state_label";
    }

    public WhiteLabelStringUtils(JSONObject whiteLabelStrings) {

        this.whiteLabelStrings = whiteLabelStrings;
    }

    public String getWhiteLabelOrDefaultString(String key, String defaultString) {

        // optString returns an empty string for a missing key, so the empty check below also
        // covers absent keys.
        String retValStringFromWhiteLabel = whiteLabelStrings.optString(key);

        if (retValStringFromWhiteLabel == null || retValStringFromWhiteLabel.isEmpty()) {

            return defaultString;
        }
        else {

            return retValStringFromWhiteLabel;
        }
    }
}
