/*
 * Binds to PrinterCheckService and shows its printer status results. createBound starts an
 * asynchronous bind, and mPrinterBinder stays null until the connection arrives. On connect, the
 * binder's LiveData is observed with the given LifecycleOwner, and each result becomes a toast or
 * an alert dialog according to its status code. Results are flagged as displayed so a value the
 * LiveData redelivers is not shown twice. stop() removes the observer and unbinds.
 */
package com.veldavik.opsmobile.core.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;

public class PrinterCheckController {

    private static final String LOG_TAG = PLog.makeLogTag(PrinterCheckController.class);

    private PrinterCheckServiceConnection mPrinterCheckServiceConnection;
    private Context mContext;
    private PrinterCheckService.PrinterBinder mPrinterBinder;
    private LifecycleOwner mLifecycleOwner;

    /**
     * Instances come only from createBound, which sets the context and the owner before binding.
     */
    private PrinterCheckController() {
    }

    public static PrinterCheckController createBound(Context context, LifecycleOwner lifecycleOwner) {
        PrinterCheckController controller = new PrinterCheckController();
        controller.mContext = context;
        controller.mLifecycleOwner = lifecycleOwner;
        controller.bindService();
        return controller;
    }

    private void bindService() {
        mPrinterCheckServiceConnection = new PrinterCheckServiceConnection();
        Intent bindIntent = new Intent(mContext, PrinterCheckService.class);
        // BIND_AUTO_CREATE creates the service if needed, and the service's onBind starts the
        // periodic check thread.
        mContext.bindService(bindIntent, mPrinterCheckServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initStatusListener() {
        // Observing through the owner delivers results only while it is started and drops the
        // observer when it is destroyed.
        mPrinterBinder.getPrinterStatusLiveData().observe(mLifecycleOwner, result -> {
            // LiveData hands its last value to each new observer, for example after a reconnect;
            // the displayed flag keeps that value from being shown again.
            if (result != null && !result.isDisplayed()) {
                // status 0: battery ok, 2: battery low, 1: not connected
                if (result.getPrinterStatus() == 0) {
                    ViewUtils.Toast(mContext, mContext.getString(R.string.printer_battery__, result.getMessage()), Toast.LENGTH_SHORT);
                    Log.d(LOG_TAG, "Printer battery is ok: " + result.getMessage());
                } else if (result.getPrinterStatus() == 2) {
                    new AlertDialog.Builder(mContext)
                            .setMessage(mContext.getString(R.string.printer_battery_is_low__, result.getMessage()))
                            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                } else if (result.getPrinterStatus() == 1) {
                    // The printer's own message replaces the default text, and any exception
                    // message is appended after ". ".
                    String message = mContext.getString(R.string.printer_not_connected);
                    if (result.getMessage() != null && !result.getMessage().isEmpty()) {
                        message = result.getMessage();
                    }

                    if (result.getException() != null) {
                        message += ". " + result.getException().getMessage();
                    }

                    new AlertDialog.Builder(mContext)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                            .create()
                            .show();
                } else {
                    // Unknown codes are only logged, but the result is still flagged below, so it
                    // is not logged again.
                    PLog.e(LOG_TAG, new IllegalStateException("Unexpected printer check status: " + result.getPrinterStatus()));
                }
                result.setDisplayed(true);
            }
        });
    }

    public void stop() {
        if (mPrinterBinder != null) {
            mPrinterBinder.getPrinterStatusLiveData().removeObservers(mLifecycleOwner);
        }
        unbindService();
    }

    private void unbindService() {
        // A null connection means the controller is already stopped, so a second stop() does
        // nothing. Unbinding a connection that was never bound throws IllegalArgumentException,
        // which is logged.
        if (mPrinterCheckServiceConnection != null) {
            try {
                mContext.unbindService(mPrinterCheckServiceConnection);
            } catch (IllegalArgumentException e) {
                PLog.e(LOG_TAG, "Looks like service was not bound", e);
            }
            mPrinterCheckServiceConnection = null;
            mPrinterBinder = null;
        }
    }

    private class PrinterCheckServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(LOG_TAG, "Service connected");
            mPrinterBinder = (PrinterCheckService.PrinterBinder) iBinder;
            initStatusListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(LOG_TAG, "Service disconnected");
            // Only the binder reference is cleared here; the connection stays registered until
            // stop() unbinds it.
            mPrinterBinder = null;
        }
    }



}
