/*
 * Sets up process-wide state when the application starts and makes it reachable through static
 * accessors. onCreate stores a weak static reference to itself, applies the local debug
 * configuration, loads the saved server mode and creates the printer controller. getInstance,
 * getPrinterObject and getCustomAppContext all resolve through that reference, so they may only be
 * used once onCreate has begun. The print flag in ApplicationSettings is rewritten on every call
 * to initLocalConfig, including calls through clearAll.
 */
package com.veldavik.opsmobile.core;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PlayStoreUtils;
import com.veldavik.opsmobile.core.utils.localconfig.DebugConfig;
import com.veldavik.opsmobile.printer.Printer;
import com.veldavik.opsmobile.printer.PrinterController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class TicketingApp extends MultiDexApplication {
    public static final String TAG = "TicketingApp"; //$NON-NLS-1$
    /**
     * Held weakly and assigned at the start of onCreate. getInstance throws once the referent is
     * gone, and it needs onCreate to have set this field.
     */
    private static WeakReference<TicketingApp> sInstance;
    private PrinterController mPrinterController;
    /**
     * Stays 0 until onCreate copies the stored mode from ApplicationSettings. setServerMode
     * changes only this in-memory value.
     */
    private int mServerMode = 0;

    @Override
    public void onCreate() {
        // Set first so that getInstance already works inside initLocalConfig and in anything that
        // super.onCreate triggers.
        sInstance = new WeakReference<TicketingApp>(this);
        initLocalConfig(this);
        super.onCreate();
        setServerMode(ApplicationSettings.getServerMode(this));

        try {
            // Looks up the class by name and invokes its static getInstance with this application
            // as the context. On devices without that class the reflective lookup throws; the
            // exception is caught and logged so startup carries on.
            Class<?> ui = Class.forName("android.sec.clipboard.ClipboardUIManager");
            Method instance = ui.getDeclaredMethod("getInstance", Context.class);
            instance.invoke(null, this);
        } catch (Exception e) {
            PLog.e(TAG, "There was an issue with the ClipboardUIManager leak prevention", e);
        }
        
        // Create the printer controller 
        mPrinterController = new PrinterController(this);
        mPrinterController.onAppCreate();

        FirebaseAnalytics.getInstance(this);
    }

    /**
     * Get the current application instance
     */
    public static TicketingApp getInstance() {
        TicketingApp app = sInstance.get();
        if (app == null) {
            throw new IllegalStateException("Application is null"); //$NON-NLS-1$
        }

        return app;
    }

    /**
     * Re-applies the local configuration.
     */
    public void clearAll(TicketingApp activity) {
        initLocalConfig(activity);
    }

    /**
     * Initialize local configuration and apply the print flag from it.
     *
     * @param appContext
     */
    public void initLocalConfig(TicketingApp appContext) {
        final DebugConfig localConfig = DebugConfig.getInstance();

        // Equivalent to: the config is disabled, or auto bug reports are enabled. The two
        // PlayStoreUtils calls run only for their side effects; their results are discarded.
        if ((localConfig.isEnabled() && localConfig.getSendAutoBugReports()) || !localConfig.isEnabled()) {
            PlayStoreUtils.getVersionCode(appContext.getApplicationContext());
            PlayStoreUtils.isStoreVersion(appContext.getApplicationContext());
        }

        // With the debug config enabled, the print flag follows its setting; otherwise printing is
        // always switched on.
        if (localConfig.isEnabled()) {
            ApplicationSettings.setPrintFlag(appContext.getApplicationContext(), localConfig.getIsPrintEnabled());
        } else {
            ApplicationSettings.setPrintFlag(appContext.getApplicationContext(), true);
        }
    }

    /**
     * Return the printer held by the printer controller.
     */
    @Deprecated
    public static Printer getPrinterObject() {
        return TicketingApp.getInstance().mPrinterController.getPrinterObject();
    }

    public PrinterController getPrinterController() {
        return mPrinterController;
    }

    public static Context getCustomAppContext() {
        return TicketingApp.getInstance().getApplicationContext();
    }

    public int getServerMode() {
        return mServerMode;
    }

    public void setServerMode(int serverMode) {
        mServerMode = serverMode;
    }
}
