/*
 * Declares callbacks for connect, heartbeat, disconnect, error and incoming JSON message events;
 * each implementation chooses how to handle them.
 */
package com.veldavik.opsmobile.core.services;

import org.json.JSONObject;

public interface PubnubCallback {

    void onConnect(String message, Object publishResult);

    void onHeartBeat(boolean message);

    void onDisconnect(String message, Object publishResult);

    void onError(String message);

    void onMessage(JSONObject message);

}
