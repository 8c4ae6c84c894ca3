/*
 * Adapts the PJsonHttpResponseHandler callbacks to an IJsonHttpResponseHandler. Success hands the
 * parsed JSON and the stored call type to handleResponse, failure forwards the throwable and body
 * text to handleError, and timeout passes the call type to handleTimeout. Status codes and headers
 * are dropped.
 */
package com.veldavik.opsmobile.core.http;

import com.veldavik.opsmobile.core.IJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;

import org.json.JSONObject;

/**
 * Response handler for our calls to the server.
 * <p>
 * Bridges our PJsonHttpResponseHandler with our IJsonHttpResponseHandler pattern.
 */
public class CommonJsonHttpResponseHandler extends PJsonHttpResponseHandler {
    private static final String LOG_TAG = "OMM:CommonJsonHttpResponseHandler";

    private final IJsonHttpResponseHandler mLocalHandler;

    public CommonJsonHttpResponseHandler(IJsonHttpResponseHandler handler) {
        mLocalHandler = handler;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // getCall returns whatever setCall stored before the request, so null reaches
        // handleResponse if it was never set.
        ServerCalls.CallType call = this.getCall();
        mLocalHandler.handleResponse(response, call);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        mLocalHandler.handleError(throwable, responseString);
    }

    @Override
    public void onTimeout() {
        mLocalHandler.handleTimeout(getCall());
    }


}
