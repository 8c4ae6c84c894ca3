package com.veldavik.opsmobile.core;

import com.veldavik.opsmobile.core.http.ServerCalls;

import org.json.JSONObject;

/**
 * A delegate interface for the various JsonHttpResponseHandler
 */
public interface IJsonHttpResponseHandler {
    /**
     * Called when the JSON parsing operation is successful.
     *
     * @param jsonObject JSONObject that was parsed
     * @param callType CallType associated with this call
     */
    void handleResponse(JSONObject jsonObject, ServerCalls.CallType callType);

    /**
     * Called when an error occurs. JSON data may be unavailable. throwable can also hold the error
     * data.
     *
     * @param throwable Throwable error
     * @param response JSON original response
     */
    void handleError(Throwable throwable, String response);

    /**
     * Called when a timeout occurs.
     *
     * @param callType CallType associated with this call
     */
    void handleTimeout(ServerCalls.CallType callType);
}
