package com.rensalix.n5library;

import android.content.Context;

/**
 * N5Library is a library for interfacing with an N5 service.
 */
public class N5Library {
    /**
     * Stops the worker, unbinds from the service and clears the context.
     */
    public static void close() {
        // The context doubles as the initialized flag. Calling close twice, or before initialize,
        // does nothing.
        if (!N5Globals.isInitialized())
            return;
        N5Globals.getWorker().stop();
        N5Globals.getClient().unbind(N5Globals.getContext());
        N5Globals.setContext(null);
    }

    /**
     * Stores the context, binds to the service and starts the worker.
     */
    public static void initialize(Context context) {
        // The context is set first so that isInitialized holds. The client is handed to
        // N5Information before binding, and the worker starts only after bind.
        N5Globals.setContext(context);
        N5Information.setClient(N5Globals.getClient());
        N5Globals.getClient().bind(context);
        N5Globals.getWorker().start();
    }
}
