package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.google.gson.Gson;
import com.veldavik.opsmobile.core.common.GPSCoord;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.repositories.OfficerTrackingRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class PanicModeActivity extends BaseParkingActivity {

    private AlertDialog panicModeStartedDialog;
    private AlertDialog alertSentDialog;
    private AlertDialog alertFailDialog;

    /**
     * Shared by every instance; initComponents cancels any earlier timer before creating a new
     * one, so at most one countdown runs.
     */
    static private CountDownTimer cdt;
    static private boolean userNeedsHelp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic_mode);
        setTitle(getApplicationContext().getString(R.string.panic_activity_title));

        ViewUtils.setupUI(findViewById(R.id.parent), this);
        initComponents();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void handleResponse(JSONObject response, ServerCalls.CallType callType) {
            // Do nothing
    }

    /**
     * Error path for calls routed through the base class; the panic call uses panicResponseHandler
     * and reports its failures with its own dialog.
     */
    @Override
    public void handleError(Throwable error, String errorResponse) {
        PLog.e(TAG, error);
        dismissLoadingDialog();
        ViewUtils.showAPIErrorDialog(this);
    }

    private void sendPanicAlert() {
        Gson gson = new Gson();


        // The tracking repository is looked up in the current session's Koin scope, and the latest
        // fix is taken from it.
        OfficerTrackingRepository officerRepo = KoinJavaComponent.get(
                SessionRepository.class
        ).getSessionScope().get(OfficerTrackingRepository.class);
        GPSCoord coord = officerRepo.getLatestGpsCoordinate();
        List<GPSCoord> coordList = new ArrayList<>();
        // With no fix yet, the list stays empty and Gson sends "[]"; otherwise it holds exactly
        // one coordinate.
        if (coord != null) coordList.add(coord);
        ServerCalls apiCall = new ServerCalls(panicResponseHandler);

        RequestParams requestParams = new RequestParams();
        requestParams.put("device_mac", ApplicationSettings.getDeviceId(getApplicationContext()));
        requestParams.put("operatoruser_id", ApplicationSettings.getOperatorUserId(getApplicationContext()));
        requestParams.put("coords", gson.toJson(coordList));
        apiCall.sendPanicAlert(requestParams, ApplicationSettings.getSessionKey(getApplicationContext()));
    }

    PJsonHttpResponseHandler panicResponseHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
            PLog.i(PanicModeActivity.this.TAG, "Panic Alert Sent! - " + response.toString());
            try {
                // Only a body status of 200 counts as delivered; any other value, or a missing or
                // non-numeric status, shows the failure dialog.
                int status = response.getInt("status");
                switch (status) {
                    case 200:
                        showAlertSentDialog();
                        break;
                    default:
                        showAlertFailureSentDialog();
                        break;
                }
            } catch (Exception e) {
                showAlertFailureSentDialog();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            PLog.i(PanicModeActivity.this.TAG, "Send Panic Alert Failed - " + responseString);
            showAlertFailureSentDialog();
        }
    };

    /**
     * Built once per instance and reused on later failures; as with the sent dialog, OK ends panic
     * mode and closes the screen.
     */
    private void showAlertFailureSentDialog() {
        if (alertFailDialog == null) {
            alertFailDialog = new AlertDialog.Builder(this, ViewUtils.resolveAlertDialogTheme(this)).create();
            alertFailDialog.setTitle(getApplicationContext().getString(R.string.panic_alert_send_fail_title));
            alertFailDialog.setMessage(getApplicationContext().getString(R.string.panic_alert_send_fail_message));
            alertFailDialog.setCancelable(false);
            alertFailDialog.setButton(AlertDialog.BUTTON_POSITIVE, getApplicationContext().getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    inPanicMode = false;
                    finish();
                }
            });
        }
        alertFailDialog.show();
    }

    private void showAlertSentDialog() {
        if (alertSentDialog == null) {
            alertSentDialog = new AlertDialog.Builder(this, ViewUtils.resolveAlertDialogTheme(this)).create();
            alertSentDialog.setTitle(getApplicationContext().getString(R.string.panic_alert_sent_title));
            alertSentDialog.setMessage(getApplicationContext().getString(R.string.panic_alert_sent_message));
            alertSentDialog.setCancelable(false);
            alertSentDialog.setButton(AlertDialog.BUTTON_POSITIVE, getApplicationContext().getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    inPanicMode = false;
                    finish();
                }
            });
        }
        alertSentDialog.show();
    }

    private void initComponents() {
        // The start dialog is built only once per instance, but the timer below is recreated each
        // time this runs.
        if (panicModeStartedDialog == null) {
            panicModeStartedDialog = new AlertDialog.Builder(this, ViewUtils.resolveAlertDialogTheme(this)).create();
            panicModeStartedDialog.setTitle("Alerting Emergency Contact");
            panicModeStartedDialog.setMessage("Emergency contact will be alerted in 5 seconds!");
            panicModeStartedDialog.setCancelable(false);
            panicModeStartedDialog.setButton(AlertDialog.BUTTON_POSITIVE, "I'm OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag makes onFinish return early even if it still runs after
                    // the cancel.
                    userNeedsHelp = false;
                    cdt.cancel();
                    dialog.dismiss();
                    inPanicMode = false;
                    finish();
                }
            });
        }
        if (cdt != null) cdt.cancel();
        // Ticks once a second over five seconds; a tick with 4999 ms left shows 4, because the
        // integer division truncates.
        cdt = new CountDownTimer(5000, 1000) {

            public void onTick(long millisUntilFinished) {
                panicModeStartedDialog.setMessage("Emergency contact will be alerted in " + millisUntilFinished / 1000 + " seconds!");
            }

            public void onFinish() {
                if (!userNeedsHelp) return;
                sendPanicAlert();
                // The countdown dialog closes after sendPanicAlert returns; the result dialog
                // comes later from panicResponseHandler.
                panicModeStartedDialog.dismiss();
            }
        };
        userNeedsHelp = true;

        cdt.start();
        panicModeStartedDialog.show();
    }
}
