/*
 * Singleton whose getters return values held in static fields with fixed initial values; only
 * isEnabled computes anything, by reading the app's debuggable flag from the package manager.
 * setContext must run before isEnabled, because isEnabled dereferences the stored context.
 */
package com.veldavik.opsmobile.core.utils.localconfig;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class LocalConfig {
    private static LocalConfig mInstance = null;
    private static String mHostName = "https://192.168.1.195";
    private static int mServerMode = 1;
    private static boolean mIsPrintEnabled = true;
    private static boolean mSendAutoBugReports = true;
    private static int mTimeout = 10000;
    /**
     * Static, so one context is shared by every caller of the singleton.
     */
    private static Context mContext;

    private LocalConfig() {
    }

    /**
     * Each call replaces the stored context for all callers.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public static LocalConfig getInstance() {
        if (mInstance == null) {
            mInstance = new LocalConfig();
        }
        return mInstance;
    }

    public Boolean isEnabled() {
        Boolean isDebuggableVar = Boolean.valueOf(false);
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo;
            // Mask 2 is ApplicationInfo.FLAG_DEBUGGABLE, so this is true only for debuggable
            // builds.
            isDebuggableVar = Boolean.valueOf((applicationInfo.flags & 2) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is rethrown unchecked instead of being
            // reported as false.
            throw new RuntimeException(e);
        }
        return isDebuggableVar;
    }

    public String getHostName() {
        return mHostName;
    }

    public int getServerMode() {
        return mServerMode;
    }

    public boolean getIsPrintEnabled() {
        return mIsPrintEnabled;
    }

    public boolean getSendAutoBugReports() {
        return mSendAutoBugReports;
    }

    public int getTimeout() {
        return mTimeout;
    }
}
