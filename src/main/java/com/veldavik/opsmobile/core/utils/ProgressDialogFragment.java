/*
 * Shows a spinner dialog that cannot be cancelled, with a message kept in a static field, so every
 * instance shows whichever message was set last.
 */
package com.veldavik.opsmobile.core.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment{

    /**
     * Static, so one value is shared by all instances and applies to any dialog created after it
     * changes.
     */
    private static String showMessage = "updating...";

    /**
     * Sets the shared message before any dialog is created, which changes the text for every
     * instance created later.
     */
    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        showMessage = message;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(showMessage);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Swallow the back key so the dialog cannot be dismissed
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
            {
                // Returning true consumes the back key; other keys return false and keep their
                // normal handling.
                return paramInt == KeyEvent.KEYCODE_BACK;
            }
        });


        return dialog;
    }

    public String getMessage() {
        return showMessage;
    }

    /**
     * Only changes the stored text; an already shown dialog keeps the message it was created with.
     */
    public void setMessage(String showMessage) {
        ProgressDialogFragment.showMessage = showMessage;
    }
}
