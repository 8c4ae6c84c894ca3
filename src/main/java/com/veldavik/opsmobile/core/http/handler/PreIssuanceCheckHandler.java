/*
 * Handles the reply to a pre-issuance check request. A successful reply only closes the loading
 * dialog, and its body is not read. A failure builds a detail message from the throwable and the
 * response text, logs it, closes the dialog and then shows a dialog that offers no way to
 * continue.
 */
package com.veldavik.opsmobile.core.http.handler;

import android.app.ProgressDialog;
import android.content.Context;

import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PreIssuanceUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;

import org.json.JSONObject;

public class PreIssuanceCheckHandler extends PJsonHttpResponseHandler {

    private static final String LOG_TAG = "PreIssuanceCheckHandler";

    private Context context;
    private ProgressDialog loadingDialog;

    public PreIssuanceCheckHandler(Context context, ProgressDialog loadingDialog) {
        this.context = context;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        ViewUtils.hideDialog(loadingDialog);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        showPreIssuanceError(throwable, responseString);
    }

    /**
     * Show error
     */
    private void showPreIssuanceError(Throwable e, Object erroResponse) {

        // The message reads "<throwable message>: <response>". With only a response it is the
        // response alone, and with only a throwable it ends in ": ".
        StringBuilder message = new StringBuilder();
        if (e != null) {
            message.append(e.getMessage()).append(": ");
        }
        if (erroResponse != null) {
            message.append(erroResponse.toString());
        }

        // Onfail have no info
        if (message.length() == 0) {
            // The message can only be empty when the throwable is null, so this added exception
            // gives the log entry a stack trace.
            PLog.e(LOG_TAG,"Undefined error",new IllegalArgumentException("Parameters undefined"));
            message.append("Undefined error");
        }

        PLog.e(LOG_TAG,message.toString(),e);

        ViewUtils.hideDialog(loadingDialog);
        // The user always sees this fixed text, and the built detail goes only to the log.
        PreIssuanceUtils.showPreIssuanceMeterCheckDialogNoContinue(context,"Error reaching partner. Please try again");
    }


}
