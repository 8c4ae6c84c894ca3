/*
 * Base for JSON response callbacks. Subclasses implement onSuccess and onFailure, while this class
 * holds a call type and a data-store string that a caller sets before sending and reads back
 * inside the callbacks. onTimeout only logs unless it is overridden.
 */
package com.veldavik.opsmobile.core.http;

import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.utils.PLog;

import org.json.JSONObject;

public abstract class PJsonHttpResponseHandler {
    private static final String TAG = "PJsonHttpResponseHandler";

    /**
     * Both fields start null and stay null until their setters run, so they must be set before the
     * request goes out to be visible in the callbacks.
     */
    private ServerCalls.CallType call = null;
    private String dataStore = null;

    public void setCall(ServerCalls.CallType call) {
        this.call = call;
    }
    public ServerCalls.CallType getCall() {
        return call;
    }

    public void setDataStore(String dataStore) {
        this.dataStore = dataStore;
    }
    public String getDataStore() {
        return dataStore;
    }

    /*
     * Callback methods on the response handler
     */
    public void onTimeout() {
        PLog.d(TAG, "Calling onTimeout()");
    }

    abstract public void onSuccess(int statusCode, Header[] headers, JSONObject response);
    abstract public void onFailure(int statusCode, Header[] headers, String response,  Throwable throwable);
}
