/*
 * Holds process-wide shared state: one service connection, a status poller built on that same
 * connection, and the application context. The context doubles as the initialization flag, so
 * isInitialized is true only after setContext is given a non-null context and until
 * setContext(null).
 */
package com.rensalix.n5library;

import android.content.Context;

import com.rensalix.n5library.client.N5ServiceClient;
import com.rensalix.n5library.client.N5ServiceConnection;
import com.rensalix.n5library.status.StatusPoller;

/**
 * This class provides centralized access to state objects.
 */
public class N5Globals {
    final static private N5ServiceConnection client = new N5ServiceConnection();
    /**
     * Created when the class loads and given the same connection instance that getClient returns,
     * so the poller and callers share one binding.
     */
    final static private StatusPoller worker = new StatusPoller(client);
    static private Context appContext = null;

    public static Context getContext() {
        return appContext;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static N5ServiceConnection getClient() {
        return client;
    }

    /**
     * Asks the connection for its service client on every call instead of caching it.
     */
    public static N5ServiceClient getServiceClient() {
        return client.getServiceClient();
    }

    public static StatusPoller getWorker() {
        return worker;
    }
}
