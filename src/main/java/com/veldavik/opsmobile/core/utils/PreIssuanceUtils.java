/*
 * Helpers for the pre-issuance meter check: they show its result in an alert, either as a plain
 * message or with a yes/no prompt that leads to a citation, and they classify the server's JSON
 * reply.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.veldavik.opsmobile.core.R;

import org.json.JSONObject;

public class PreIssuanceUtils {

    final public static String LOG_TAG = PLog.makeLogTag(PreIssuanceUtils.class);

    /**
     * The constant's name is the text that isUnpaidVehicleResponse looks for in the "status"
     * field.
     */
    public enum responseStatus{
        ISSUE_CITATION
    }

    /**
     * Shows the message with the check title and no action other than closing the alert.
     */
    public static void showPreIssuanceMeterCheckDialogNoContinue(Context context, String message){

        ViewUtils.alert(context,
                context.getString(R.string.pre_issuance_check_title),
                message,
                null);

    }

    /**
     * The listener is attached to the yes button only; no closes the alert without a callback.
     */
    public static void showPreIssuanceMeterCheckDialogWithContinue(Context context, String message, DialogInterface.OnClickListener listener){

        message = addConfirmationStringToMessage(message);

        ViewUtils.alert( context,
                context.getString(R.string.pre_issuance_check_title),
                message,
                true,
                context.getString(R.string.dialog_confirmation_yes), listener,
                context.getString(R.string.dialog_confirmation_no), null );
    }

    /**
     * Adds blank lines and then the question after the server's message.
     */
    private static String addConfirmationStringToMessage(String message){
        return (message + "\n\r\n\r\n Would you like to issue a citation?");
    }

    /**
     * True only when "status" equals "ISSUE_CITATION"; a missing status or any error gives false.
     */
    public static boolean isUnpaidVehicleResponse(JSONObject response){
        try{
            return(response.has("status") &&
                    response.getString("status").equals(responseStatus.ISSUE_CITATION.toString()));
        }catch (Exception e){
            PLog.e(LOG_TAG, e);
        }
        return false;
    }

    /**
     * Any reply without "message" counts as an error, and so does status "400":
     * {"message":"ok","status":"200"} gives false, while {"status":"ISSUE_CITATION"} without a
     * message gives true.
     */
    public static boolean isResponseError(JSONObject response){
        try{
            return (!response.has("message") ||
                    (response.has("status") && response.getString("status").equals("400")));
        }catch (Exception e){
            PLog.e(LOG_TAG, e);
            //Default to true to be safe
            return true;
        }
    }
}
