/*
 * Shows a "Processing..." progress dialog as soon as it is constructed. When run, it calls
 * sendTransaction and then closes that dialog if it is still showing.
 */
package com.veldavik.opsmobile.core.utils;

import android.app.ProgressDialog;
import android.view.View;

public class SendToGateway implements Runnable {

    private String transaction;

    String response = null;

    ProgressDialog authProgressDialog;

    public SendToGateway(String trans, View view) {
        transaction = trans;
        authProgressDialog = ProgressDialog.show(view.getContext(), "", "Processing...");
    }

    @Override
    public void run() {
        sendTransaction();
        try {
            // The null and isShowing checks skip a dialog that is already gone, and any exception
            // from dismissing is ignored.
            if (authProgressDialog != null && authProgressDialog.isShowing())
                authProgressDialog.dismiss();

        } catch (Exception e) {
        }


    }

    public void sendTransaction() {
    }
}
