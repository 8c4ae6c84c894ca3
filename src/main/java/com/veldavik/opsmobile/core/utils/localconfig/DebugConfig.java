/*
 * Lazily created singleton that returns fixed values: debugging reported off, printing on,
 * automatic bug reports off, server mode 3, a 10000 timeout, and the host name that
 * PPLogback.setServerMode builds its mode 3 upload URL from.
 */
package com.veldavik.opsmobile.core.utils.localconfig;

public class DebugConfig {

    private static DebugConfig mInstance = null;
    private DebugConfig() {}

    public static DebugConfig getInstance() {
        if (mInstance == null) {
            mInstance = new DebugConfig();
        }
        return mInstance;
    }

    public Boolean isEnabled() {
        return false;
    }

    public String getHostName() {
        return "https://mobile.dev.parking-ops.example";
    }

    public boolean getIsPrintEnabled() {
        return true;
    }

    public boolean getSendAutoBugReports() {
        return false;
    }

    public int getServerMode() {
        // PPLogback.setServerMode maps mode 3 to this class's host name, labelled Dev.
        return 3;
    }

    public int getTimeout() {
        return 10000;
    }

}
