/*
 * Receives PPLogback upload results on the main thread; responseObject is null unless a 2xx reply
 * parsed as JSON, and code is 0 on failure, an empty body or a body that is not JSON.
 */
package com.veldavik.opsmobile.core.utils.pplogback;

import org.json.JSONObject;

public interface UploadResponse {
    public void onResponse(JSONObject responseObject, int code);
}
