/*
 * Builds and runs the license-plate entry dialogs that a parking activity shows before a ticket, a
 * monitor record or a check-in is created. showLPNDialog first checks zone setup and the GPS
 * requirement. setupDialog then builds the dialog, wires state and plate-type selection through
 * LiveData held by the dialog, and takes over scanned-barcode handling until the dialog is
 * dismissed. On Next, the entered plate, VIN, state, plate type and meter number are validated and
 * then either handed to registered LPNDialogOKClickListener callbacks or packed into a Bundle that
 * starts TicketingActivity. The monitor and check-in dialogs share setupLPNDialog and differ only
 * in their Next handler and listener list.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldavik.opsmobile.core.adapters.VinAutocompleteAdapter;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.SessionVinNumbers;
import com.veldavik.opsmobile.core.common.Space;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.GPSUtil;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.WhiteLabelStringUtils;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.veldavik.opsmobile.scan.BarcodeScan;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Holds one activity for its whole lifetime; that activity is the dialog context, the LiveData
 * lifecycle owner and the starting point for TicketingActivity.
 */
public class ParkingActivityHelper {
    /**
     * Action of the local broadcast sent by shouldTurnOnGPS when tickets may not be issued with
     * GPS off; a receiver must listen for exactly this string.
     */
    static final String GPS_SETTINGS_INTENT_ACTION = "com.veldavik.opsmobile.parking.GPS_SETTINGS_ACTION";
    static final int GPS_SETTINGS_REQUEST_CODE = 1;

    /**
     * Allowed TicketSource values; the ticket dialog's Next path always passes
     * TICKET_FROM_MONITOR.
     */
    public static final int TICKET_FROM_MENU = 3;
    static final int TICKET_FROM_MONITOR = 0;
    private static final String TAG = "ParkingActivityHelper";

    private final AppCompatActivity activity;
    private final Context context;
    /**
     * Callbacks for the ticket dialog's Next button; when this list is empty, dialogOkClick opens
     * TicketingActivity itself instead.
     */
    private final ArrayList<LPNDialogOKClickListener> listeners =
            new ArrayList<LPNDialogOKClickListener>();
    /**
     * Callbacks for the monitor-additional-info dialog; with none registered, its Next button only
     * closes the dialog.
     */
    private final ArrayList<LPNDialogOKClickListener> monitorAddInfoListener =
            new ArrayList<>();
    /**
     * Callbacks for the check-in dialog, notified in registration order.
     */
    private final ArrayList<LPNDialogOKClickListener> checkInListener =
            new ArrayList<>();
    /**
     * Mode values that setupLPNDialog uses to choose which Next handler the shared
     * monitor/check-in dialog gets.
     */
    private static final int MODE_CHECK_IN = 10;
    private static final int MODE_MONITOR = 20;
    @IntDef({MODE_CHECK_IN, MODE_MONITOR})
    @Retention(RetentionPolicy.SOURCE)
    private @interface LpnDialogMode {
    }

    //Kept so the LPN dialog can be shown again with the same values
    private int code;
    private String lpn;
    /**
     * Either a two-letter abbreviation or null, after showLPNDialog's length filter.
     */
    private String state;

    /**
     * context and activity refer to the same object; context is used wherever only a Context is
     * needed.
     */
    public ParkingActivityHelper(AppCompatActivity activity) {
            this.activity = activity;
            context = activity;
    }

    /**
     * Entry point for the ticket dialog; callers with no preset plate go through the one-argument
     * overload, and a later reshow goes through the no-argument one.
     */
    void showLPNDialog(int code, String lpn, String state)
    {
        PLog.i(TAG, "Show LPN Dialog, this.code: " + code);

        //If no zones are setup show a dialog indicating citations cannot be written
        //If zones are present, but no enforcement zones, check vehicle sightings setting
        //If they're enabled continue, otherwise show an error to the user
        String operatorLocations = ApplicationSettings.getOperatorLocations(context);
        // Stays 0 when no locations are stored or the JSON fails to parse, so both cases take the
        // no-zones branch unless vehicle sightings are enabled.
        int count = 0;
        if (operatorLocations != null) {
            try {
                JSONArray locations = new JSONArray(ApplicationSettings.getOperatorLocations(context));
                int enforcementZones = 0;
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject location = locations.getJSONObject(i);
                    int type = location.getInt("zonetype_id");
                    // Only zone types 2 and 3 are counted; for locations with zonetype_id values
                    // 1, 2 and 3 the count is 2. A location without zonetype_id makes getInt throw
                    // JSONException, which ends the loop with the count still at 0.
                    if (type == 2 || type == 3) {
                        enforcementZones++;
                    }
                }
                count = enforcementZones;
            } catch (JSONException e) {
                PLog.e(TAG, "Error displaying dialog: No zones setup, cannot write tickets.", e);
            }
        }
        // The alert only offers Cancel, and nothing is saved in this branch, so a later
        // no-argument showLPNDialog reuses whatever values were saved before.
        if (count == 0 && !OperatorSetting.isVehicleSightingsEnabled(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Cannot write tickets.  No zones are setup.");
            builder.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
            builder.show();
        }
        else {
            if (state != null) {
                // Anything other than exactly two characters is dropped, so "CA" is kept while
                // "Calif" or "" becomes null.
                state = state.length() == 2 ? state : null;
            }

            // Saved before the GPS check so that, after GPS is turned on, showLPNDialog() can
            // reopen the dialog with the same code, plate and state.
            this.code = code;
            this.lpn = lpn;
            this.state = state;
            // When GPS is required but off, the broadcast is sent and no dialog is shown.
            if (shouldTurnOnGPS()) return;

            Dialog dlg = setupDialog(lpn, state);

            dlg.show();

            //Resume observing scanned barcodes once the dialog goes away
            dlg.setOnDismissListener(dialog -> {
                ((LpnDialog) dlg).selectedStateLiveData.removeObservers(activity);
                ((LpnDialog) dlg).selectedPlateTypeLiveData.removeObservers(activity);
                // Only these two activity types had their scanned-barcode observers removed in
                // setupDialog, matching the check there.
                if (activity instanceof ChalkingActivity) {
                    ((ChalkingActivity)activity).observeScannedBarcode();
                }
                if (activity instanceof ParkingMonitorActivity) {
                    ((ParkingMonitorActivity)activity).observeScannedBarcode();
                }
            });
        }
    }

    /**
     * Shows the ticket dialog with no preset plate or state.
     */
    public void showLPNDialog(int code) {
        showLPNDialog(code, null, null);
    }

    /**
     * Reopens with the values saved by the last full call; if the dialog was never requested, code
     * is 0 and plate and state are null.
     */
    void showLPNDialog() {
        showLPNDialog(code, lpn, state);
    }


    /**
     * Builds the ticket dialog without showing it; the observers registered here are tied to the
     * activity's lifecycle and are removed on dismissal.
     */
    private Dialog setupDialog(String lpn, String stateAbbreviation) {
        LpnDialog dlg = new LpnDialog(context, android.R.style.Theme_Dialog);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_lpn);
        dlg.setCancelable(true);

        PPEditText lpnField = dlg.findViewById(R.id.lpn_field);
        lpnField.setLPNMode();
        if (lpn != null) {
            lpnField.setText(lpn);
        }

        PPAutoCompleteTextView vinField = dlg.findViewById(R.id.vin_field);
        vinField.setAllCaps();
        // Suggestions come from VINs entered earlier in the session, which the Next handler adds
        // to.
        vinField.setAdapter(new VinAutocompleteAdapter(context, R.layout.spinner_row_vin, SessionVinNumbers.getEnteredVins()));

        Spinner stateSpinner = dlg.findViewById(R.id.state_spinner);
        Spinner plateTypeSpinner = dlg.findViewById(R.id.plate_type_spinner);
        Button nextButton = dlg.findViewById(R.id.nextButton);


        // The barcode repository comes from the session scope, so the host activity's observer and
        // the one set below watch the same instance.
        BarcodeScanningRepository barcodeScanningRepository =  KoinJavaComponent.<SessionRepository>get(SessionRepository.class).getSessionScope()
                .get(BarcodeScanningRepository.class);

        MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);

        final ImageView scanBarcodeView = dlg.findViewById(R.id.scan_barcode);

        scanBarcodeView.setVisibility(barcodeScanningRepository.cameraBarcodeScanningEnabled() ? View.VISIBLE : View.GONE);

        // Removes every observer of the scanned barcode that the activity owns, so while the
        // dialog is up only the dialog's observer acts on a scan; the dismiss listener in
        // showLPNDialog restores the activity's own observer.
        if (activity instanceof ChalkingActivity || activity instanceof ParkingMonitorActivity) {
            barcodeScanningRepository.getScannedBarcode().removeObservers(activity);
        }

        // Each scan event is consumed once through getContentIfNotHandled, so an event already
        // handled elsewhere, or redelivered on a lifecycle change, does not open a second ticket.
        barcodeScanningRepository.getScannedBarcode().observe(activity, barcodeScanEvent -> {
            if (barcodeScanEvent != null && !barcodeScanEvent.getHasBeenHandled()) {
                BarcodeScan barcode = barcodeScanEvent.getContentIfNotHandled();

                if (barcode != null) {
                    metricsRepository.logBarcodeScanMetric(barcode,"create-citation");
                    Intent openTicket = new Intent(activity, TicketingActivity.class);
                    // CLEAR_TOP reuses an existing TicketingActivity in the task and closes the
                    // activities above it instead of stacking another.
                    openTicket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    openTicket.putExtras(barcodeScanningRepository.buildAutoFillBundle(barcode));

                    activity.startActivity(openTicket);
                }
            }
        });

        // Hides the keyboard before the camera scan starts; the result arrives through the
        // scanned-barcode LiveData observed above.
        scanBarcodeView.setOnClickListener(view -> {
            ViewUtils.hideSoftKeyboard(activity, lpnField);
            barcodeScanningRepository.initiateCameraScan(activity);
        });

        PPEditText meterField = dlg.findViewById(R.id.meter_number_field);

        // Value 1 selects typed autocomplete state input; any other value, including the default
        // 0, uses the spinner.
        int stateInputModeInt = OperatorSetting.getIntOperatorSetting(context, "omm_state_input_mode", 0);
        if (stateInputModeInt == 1) {
            PPAutoCompleteTextView stateAutoComplete = dlg.findViewById(R.id.state_autocomplete);
            stateSpinner.setVisibility(View.GONE);
            stateAutoComplete.setVisibility(View.VISIBLE);

            // A white-label override, when one is configured, wins over the built-in state label
            // string.
            String stateLabel = getWhiteListString("ticketing_state_label", context.getString(R.string.ticketing_label_state));
            stateAutoComplete.setHint(stateLabel);

            LpnDialogUtil.setupStateAutoComplete(activity, stateAutoComplete, stateAbbreviation, dlg.selectedStateLiveData);
            stateAutoComplete.addTextChangedListener(new DefaultTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Text that does not form a valid state clears the selection, which disables
                    // Next through the observer below.
                    if (!stateAutoComplete.getValidator().isValid(s)) {
                        //Clear the selected state while the typed text is not a valid state
                        dlg.selectedStateLiveData.setValue(null);
                    }
                }
            });

            //Enable the nextButton only while a state is selected
            dlg.selectedStateLiveData.observe(activity, state -> nextButton.setEnabled(state != null));

        } else {
            //If we are not in autocomplete mode, we should always be in spinner mode
            LpnDialogUtil.setupStateSpinner(context, stateSpinner, stateAbbreviation, dlg.selectedStateLiveData);
        }
        // The plate type spinner is passed as its own layout, so the visibility changes in
        // setupPlateTypeLayout and its observer apply to the spinner itself.
        setupPlateTypeLayout(plateTypeSpinner, plateTypeSpinner, dlg.selectedStateLiveData, dlg.selectedPlateTypeLiveData);

        lpnField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Keeps the soft keyboard shown while this field has focus; requireNonNull throws
                // if the dialog has no window.
                Objects.requireNonNull(dlg.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        // Hidden by default; only the meter-check branch below can show it.
        meterField.setVisibility(View.GONE);
        meterField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Objects.requireNonNull(dlg.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        // Next reads the LiveData values when it is clicked, not at setup, so it sees the latest
        // state and plate type.
        nextButton.setOnClickListener(makeNextButtonListener(dlg, lpnField, vinField, meterField, dlg.selectedStateLiveData, dlg.selectedPlateTypeLiveData));

        // With meter check on, the dialog becomes a submit form: meter number and plate when
        // ticketing is off, VIN and plate when ticketing is on.
        boolean meterCheck = OperatorSetting.isMeterCheckEnabled(context);
        if(meterCheck)
        {
            nextButton.setText (R.string.submit);
            vinField.setVisibility(View.GONE);
            meterField.setVisibility(View.GONE);

            if(!ParkingApplicationSettings.getTicketingEnabled(context))
            {
                // Hides the plate type spinner even if setupPlateTypeLayout made it visible above.
                plateTypeSpinner.setVisibility(View.GONE);
                meterField.setVisibility(View.VISIBLE);
            }
            else
            {
                vinField.setVisibility(View.VISIBLE);
            }

            // With a preset plate, the cursor goes straight to the meter number, since the plate
            // is already filled in.
            if(lpn!=null && !ParkingApplicationSettings.getTicketingEnabled(context)) {
                meterField.requestFocus();
            }
        }

        // showLPNDialog installs its own dismiss listener after show, which replaces this one.
        dlg.setOnDismissListener(dialog -> {
                dlg.selectedStateLiveData.removeObservers(activity);
                dlg.selectedPlateTypeLiveData.removeObservers(activity);
        });

        dlg.setOnShowListener(dialog -> {
            // In meter-check mode the plate field is not focused on show, which keeps any focus
            // set by the meter-check branch.
            if(!meterCheck) {
                lpnField.requestFocus();
            }
        });

        return dlg;
    }

    /**
     * Falls back to an empty label set when the stored white-label JSON does not parse, so
     * defaultValue is returned.
     */
    private String getWhiteListString(String stringName, String defaultValue) {
        JSONObject labels;
        try {
            labels = new JSONObject(ApplicationSettings.getWhiteLabelStrings (context));
        } catch (JSONException e) {
            PLog.e(TAG, e);
            labels = new JSONObject();
        }
        WhiteLabelStringUtils stringUtils = new WhiteLabelStringUtils(labels);
        return stringUtils.getWhiteLabelOrDefaultString (stringName, defaultValue);
    }

    /**
     * Returns true only when the prevent-issuance setting is on and GPS is off; with the setting
     * off (default false), the GPS state is never checked. Callers stop issuing when it returns
     * true.
     */
    boolean shouldTurnOnGPS()
    {
        boolean preventTicket = OperatorSetting.getBooleanOperatorSetting(context, "prevent_issuance_without_gps_opsmanmobile", false) && !GPSUtil.isGPSEnabled(context);
        if(preventTicket)
        {
            Intent intent = new Intent(GPS_SETTINGS_INTENT_ACTION);
            // A local broadcast reaches only receivers registered in this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * Validation runs on each click; the dialog is dismissed only when validation passes,
     * otherwise a toast is shown and the dialog stays open.
     */
    private View.OnClickListener makeNextButtonListener(
            final Dialog dialog,
            final EditText lpnField,
            final EditText vinField,
            PPEditText meterField,
            final LiveData<State> selectedStateLiveData,
            MutableLiveData<PlateType> selectedPlateTypeLiveData
            ) {
        return v -> {
            String lpn = lpnField.getText().toString();
            String vin = vinField.getText().toString();
            String meterNumber = meterField.getText().toString();

            // A non-empty VIN is recorded for autocomplete before validation, so it is kept even
            // if the click is rejected.
            if (!"".equals(vin)) {
                SessionVinNumbers.addEnteredVin(vin);
            }

            final State state = selectedStateLiveData.getValue();
            final PlateType plateType = selectedPlateTypeLiveData.getValue();

            // Checks run in order. With meter check on and ticketing off, both meter number and
            // plate are required. With meter check off, a plate or a VIN is enough. With meter
            // check and ticketing both on, an empty plate and an empty VIN still pass straight to
            // continueCreatingTicket.
            if(OperatorSetting.isMeterCheckEnabled(context) && !ParkingApplicationSettings.getTicketingEnabled(context) && (meterNumber.length()==0 || lpn.length()==0)) {
                ViewUtils.Toast(context, R.string.activity_parking_monitor_meter_number_empty, Toast.LENGTH_LONG);
            } else if (lpn.length() <= 0 && !OperatorSetting.isMeterCheckEnabled(context) && vin.length() <= 0) {
                ViewUtils.Toast(context, R.string.activity_parking_monitor_lpn_or_vin_empty, Toast.LENGTH_LONG);
            } else {
                ViewUtils.hideSoftKeyboard(this.activity, lpnField);
                LpnDialogUtil.dismissDialog(dialog);
                // The ticket source is TICKET_FROM_MONITOR on this path; meterNumber is the hidden
                // field's text, usually empty, when meter check is off.
                continueCreatingTicket(lpn, vin, state, TICKET_FROM_MONITOR, plateType, meterNumber);
            }
        };
    }

    /**
     * Expects a non-null state, since both its id and its name are read; the id is also stored as
     * the last state id.
     */
    private void continueCreatingTicket(
            final String lpn,
            final String vin,
            final State state,
            @TicketSource int ticketSource,
            PlateType plateType,
            String meterNumber
    )
    {
        ApplicationSettings.setLastStateId(context, state.getId());

        // 0 stands for no plate type, the same as in the other Next handlers.
        int plateTypeId = (plateType == null) ? 0 : plateType.getId();

        // Uses the code saved by showLPNDialog, so callbacks receive the code the dialog was
        // opened with.
        dialogOkClick(lpn, vin, state.getName(), state.getId(), this.code, plateTypeId, meterNumber);
    }

    /**
     * Listeners are kept in a list without a duplicate check, so adding the same listener twice
     * makes it fire twice.
     */
    void addLPNDialogOKClickListener(LPNDialogOKClickListener listener) {
        listeners.add(listener);
    }

    void removeLPNDialogOKClickListener(LPNDialogOKClickListener listener) {
        listeners.remove(listener);
    }

    /**
     * A single callback shared by all three dialogs; the monitor and check-in dialogs always pass
     * an empty VIN.
     */
    public interface LPNDialogOKClickListener {
        void onLPNDialogOkClick(String lpn, String vin, String stateName, int stateId, int code, int plateTypeId, String meterNumber);
    }

    private void dialogOkClick(String lpn, String vin, String stateName, int stateId, int code, int plateTypeId, String meterNumber) {
        // Any registered listener takes over entirely; in that case the activity is not started.
        if (this.listeners.size() > 0) {
            for (int i = 0; i < this.listeners.size(); i++) {
                LPNDialogOKClickListener lnListener = this.listeners.get(i);

                lnListener.onLPNDialogOkClick(lpn, vin, stateName, stateId, code, plateTypeId, meterNumber);
            }
        } else {
            Bundle bundle = new Bundle();

            bundle.putInt("stateId", stateId);
            bundle.putInt("plateTypeId", plateTypeId);
            bundle.putString("stateName", stateName);
            // Plate and VIN are upper-cased only on this path; listeners receive the text as
            // typed.
            bundle.putString("lpn", lpn.toUpperCase(new Locale("en_US")));
            bundle.putString("vin", vin.toUpperCase(new Locale("en_US")));

            // No zone or space is passed, so the bundle gets false presence flags for both.
            this.openTicketingActivity(bundle, null, null);
        }
    }

    void addMonitorAddInfoLPNDialogOKClickListener(LPNDialogOKClickListener listener) {
        this.monitorAddInfoListener.add(listener);
    }

    void removeMonitorAddInfoLPNDialogOKClickListener(LPNDialogOKClickListener listener) {
        this.monitorAddInfoListener.remove(listener);
    }

    void addCheckInPNDialogOKClickListener(LPNDialogOKClickListener listener) {
        this.checkInListener.add(listener);
    }

    void removeCheckInLPNDialogOKClickListener(LPNDialogOKClickListener listener) {
        this.checkInListener.remove(listener);
    }

    /**
     * Uses the same listener interface as the ticket dialog, with the VIN fixed to "".
     */
    private void dialogOkClickMonitorAddInfo(String lpn, String stateName, int stateId, int code, int plateTypeId, String meterNumber) {
        for (int i = 0; i < monitorAddInfoListener.size(); i++) {
            LPNDialogOKClickListener lnListener = monitorAddInfoListener.get(i);

            lnListener.onLPNDialogOkClick(lpn, "", stateName, stateId, code, plateTypeId, meterNumber);
        }
    }

    private void dialogOkClickCheckIn(String lpn, String stateName, int stateId, int code, int plateTypeId, String meterNumber) {
        for (int i = 0; i < checkInListener.size(); i++) {
            LPNDialogOKClickListener lnListener = checkInListener.get(i);

            lnListener.onLPNDialogOkClick(lpn, "", stateName, stateId, code, plateTypeId, meterNumber);
        }
    }

    /**
     * Builds a fresh dialog on each call; nothing is saved for reshowing.
     */
    void showLPNDialogForMonitorAdditionalInfo() {
        Dialog dlg = setupLPNDialogForMonitor();

        dlg.show();
    }

    void showLPNDialogForCheckIn() {
        Dialog dlg = setupLPNDialogForCheckIn();

        dlg.show();
    }

    /**
     * Requires a non-empty plate; state and plate type are optional here.
     */
    private View.OnClickListener makeMonitorLpnNextButtonListener(final LpnDialog dialog, final PPEditText lpnField, final PPEditText meterNumberField) {
        return v -> {
            final String lpn = lpnField.getText().toString();
            if (lpn.length() > 0) {
                State state = dialog.selectedStateLiveData.getValue();

                int plateTypeId = 0;
                // Plate type is read only when the show-plate-type setting is on; otherwise 0 is
                // sent.
                if(OperatorSetting.getBooleanOperatorSetting(context, "show_plate_type_opsmanmobile", false)) {
                    PlateType plateType = dialog.selectedPlateTypeLiveData.getValue();
                    plateTypeId = plateType==null ? 0 : plateType.getId();
                }

                // -1 is stored when no state is selected.
                ApplicationSettings.setLastStateId(context, state != null ? state.getId() : -1);

                final String stateName;
                final int stateId;


                ViewUtils.hideSoftKeyboard(this.activity, lpnField);
                LpnDialogUtil.dismissDialog(dialog);

                // The state abbreviation and a space prefix the plate, so state CA and plate
                // ABC123 give "CA ABC123"; with no state, the plate is sent alone with state name
                // "" and id 0.
                String location = "";
                if (state != null) {
                    location = state.getAbbr() + " ";
                    stateName = state.getName();
                    stateId = state.getId();
                } else {
                    stateName = "";
                    stateId = 0;
                }

                final String locationLpn = location + lpn;

                dialogOkClickMonitorAddInfo(locationLpn, stateName, stateId, this.code, plateTypeId, meterNumberField.getText().toString());

            } else {
                ViewUtils.Toast(context, R.string.activity_parking_monitor_lpn_empty, Toast.LENGTH_LONG);
            }

        };
    }

    /**
     * Unlike the monitor handler, this one reads the plate type whatever the show-plate-type
     * setting is and stores no last state id; it reads the selected state's name and id, so a
     * state must be selected.
     */
    private View.OnClickListener makeCheckInLpnNextButtonListener(final LpnDialog dialog, final PPEditText lpnField, final PPEditText meterNumberField) {
        return v -> {
            final String lpn = lpnField.getText().toString();
            if (lpn.length() > 0) {
                State state = dialog.selectedStateLiveData.getValue();

                PlateType plateType = dialog.selectedPlateTypeLiveData.getValue();
                int plateTypeId = plateType==null ? 0 : plateType.getId();

                ViewUtils.hideSoftKeyboard(this.activity, lpnField);
                LpnDialogUtil.dismissDialog(dialog);
                dialogOkClickCheckIn(lpn, state.getName(), state.getId(), this.code, plateTypeId, meterNumberField.getText().toString());

            } else {
                ViewUtils.Toast(context, R.string.activity_parking_monitor_lpn_empty, Toast.LENGTH_LONG);
            }
        };
    }

    private Dialog setupLPNDialogForMonitor() {
        return setupLPNDialog(ParkingActivityHelper.MODE_MONITOR);
    }

    private Dialog setupLPNDialogForCheckIn() {
        return setupLPNDialog(ParkingActivityHelper.MODE_CHECK_IN);
    }

    /**
     * Shared builder for the monitor and check-in dialogs: the VIN is hidden, there is no preset
     * plate or state, and the Next handler depends on the mode.
     */
    private Dialog setupLPNDialog(@LpnDialogMode int mode) {
        LpnDialog dlg = new LpnDialog(context, android.R.style.Theme_Dialog);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_lpn);
        dlg.setCancelable(true);

        View vinField = dlg.findViewById(R.id.vin_layout);
        vinField.setVisibility(View.GONE);

        PPEditText lpnField = dlg.findViewById(R.id.lpn_field);
        lpnField.setAllCaps();
        lpnField.setVisibility(View.VISIBLE);

        Spinner stateSpinner = dlg.findViewById(R.id.state_spinner);
        Spinner plateTypeSpinner = dlg.findViewById(R.id.plate_type_spinner);
        LpnDialogUtil.setupStateSpinner(context, stateSpinner, null, dlg.selectedStateLiveData);
        // Seeds the LiveData from the spinner's current item, so Next has a state even if the user
        // never touches the spinner; setupPlateTypeSpinner sets it again.
        dlg.selectedStateLiveData.setValue((State)stateSpinner.getSelectedItem());

        // addListener true makes each state change rebuild the plate type list; plateTypeId 0
        // selects the first entry.
        setupPlateTypeSpinner(stateSpinner, plateTypeSpinner, true, 0, dlg.selectedStateLiveData);
        // A plate type selection goes straight into the dialog's LiveData through setValue, so the
        // next click on Next sees it.
        plateTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dlg.selectedPlateTypeLiveData.setValue((PlateType) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                dlg.selectedPlateTypeLiveData.setValue(null);
            }
        });

        Button nextButton = dlg.findViewById(R.id.nextButton);

        lpnField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Objects.requireNonNull(dlg.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        PPEditText meterField = dlg.findViewById(R.id.meter_number_field);
        meterField.setVisibility(View.GONE);
        meterField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Objects.requireNonNull(dlg.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        // Any other mode value leaves Next without a click listener.
        switch (mode) {
            case MODE_CHECK_IN:
                nextButton.setOnClickListener(makeCheckInLpnNextButtonListener(dlg, lpnField, meterField));
                break;

            case MODE_MONITOR:
                nextButton.setOnClickListener(makeMonitorLpnNextButtonListener(dlg, lpnField, meterField));
                break;
        }

        if(OperatorSetting.isMeterCheckEnabled(context) && !ParkingApplicationSettings.getTicketingEnabled(context))
        {
            nextButton.setText (R.string.submit);
            dlg.<PPAutoCompleteTextView>findViewById(R.id.vin_field).setVisibility(View.GONE);
            plateTypeSpinner.setVisibility(View.GONE);
            meterField.setVisibility(View.VISIBLE);
            // Reads the lpn field saved by the last showLPNDialog call, not anything entered in
            // this dialog.
            if(lpn!=null)
            {
                meterField.requestFocus();
            }
        }

        // Registered after the requestFocus above; when the dialog is shown, the plate field takes
        // focus.
        dlg.setOnShowListener(dialog -> lpnField.requestFocus());

        dlg.setOnDismissListener(dialog -> {
            dlg.selectedStateLiveData.removeObservers(activity);
            dlg.selectedPlateTypeLiveData.removeObservers(activity);
        });

        return dlg;
    }

    /**
     * A null plate or VIN leaves that key out of the bundle instead of storing null.
     */
    public void openTicketingActivity(int stateId, int plateTypeId, String stateName, String lpn, String vin, Zone zone, Space space)
    {
        Bundle bundle = new Bundle();

        bundle.putInt("stateId", stateId);
        bundle.putInt("plateTypeId", plateTypeId);
        bundle.putString("stateName", stateName);
        if(lpn!= null)
            bundle.putString("lpn", lpn.toUpperCase(new Locale("en_US")));
        if(vin!= null)
            bundle.putString("vin", vin.toUpperCase(new Locale("en_US")));

        openTicketingActivity(bundle, zone, space);
    }

    /**
     * Presence flags already in the bundle win: if "spaceNumberPresent" is set, space is ignored,
     * and likewise for "zoneIdPresent" and zone. Otherwise a space numbered "12" and a null zone
     * give spaceNumberPresent true, spaceNumber "12" and zoneIdPresent false.
     */
    public void openTicketingActivity(Bundle bundle, Zone zone, Space space)
    {
        if(!bundle.containsKey("spaceNumberPresent")) {
            if(space != null) {
                bundle.putBoolean("spaceNumberPresent", true);
                bundle.putString("spaceNumber", space.getNumber());
            } else {
                bundle.putBoolean("spaceNumberPresent", false);
            }
        }

        if(!bundle.containsKey("zoneIdPresent")) {
            if(zone != null) {
                bundle.putBoolean("zoneIdPresent", true);
                bundle.putInt("zoneId", zone.getId());
            } else {
                bundle.putBoolean("zoneIdPresent", false);
            }
        }

        // Started without intent flags, unlike the barcode path, which uses CLEAR_TOP.
        Intent i = new Intent(activity, TicketingActivity.class);
        i.putExtras(bundle);

        activity.startActivity(i);
    }

    /**
     * Reads the state from the spinner and fills the plate type spinner from the stored state
     * list; when addListener is set, it reruns itself on each state selection.
     */
    private void setupPlateTypeSpinner(Spinner stateSpinner, Spinner plateTypeSpinner, boolean addListener, int plateTypeId
            , MutableLiveData<State> selectedStateLiveData) {

        // Set the initial state, which will be adjusted in the state spinner listener
        selectedStateLiveData.setValue((State)stateSpinner.getSelectedItem());

        // INVALID_POSITION is -1 when nothing is selected.
        int selectedStatePosition = stateSpinner.getSelectedItemPosition();

        if (selectedStatePosition == AdapterView.INVALID_POSITION) {
            //In the error case, -1 is returned
            //if we don't change it to 0 then the code below will crash
            PLog.e(TAG, "No selected item found for the state spinner");
            selectedStatePosition = 0;
        }

        // stateId stays 0 when no state can be read, so populatePlateTypeSpinner finds no match
        // and clears the adapter unless some state has id 0.
        State selectedState = null;
        int stateId = 0;

        //only read the selected state if we actually have states to work on
        if(stateSpinner.getAdapter().getCount() > 0) {
            selectedState = (State)stateSpinner.getItemAtPosition(selectedStatePosition);
        }
        else {
            PLog.e(TAG, "The stateSpinner didn't have any elements in it so we couldn't get the selected state");
        }

        if (selectedState != null) {
            stateId = selectedState.getId();
        } else {
            PLog.e(TAG, "We could not get a State object when initialzing the state spinner");
        }

        boolean plateTypesToDisplay = populatePlateTypeSpinner(stateId, plateTypeSpinner);

        selectPlateType(plateTypeSpinner, plateTypeId);
        // Hidden first, then shown only when the show-plate-type setting and ticketing are both on
        // and the chosen state has plate types.
        plateTypeSpinner.setVisibility(View.GONE);


        if(OperatorSetting.getBooleanOperatorSetting(context, "show_plate_type_opsmanmobile", false) && ParkingApplicationSettings.getTicketingEnabled(context)) {
            plateTypeSpinner.setVisibility(plateTypesToDisplay ? View.VISIBLE : View.GONE);
        }

        if (addListener) {
            // Setting the listener on each rerun replaces the previous one, since a Spinner holds
            // one item-selected listener.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reruns with the same plateTypeId, so on every state change the selection
                    // resets to that id or to the first entry.
                    setupPlateTypeSpinner(stateSpinner, plateTypeSpinner, addListener, plateTypeId, selectedStateLiveData);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Takes the first state in TicketUtils' list whose id matches; later states with the same id
     * are ignored.
     */
    private boolean populatePlateTypeSpinner(int stateId, Spinner plateTypeSpinner) {
        ArrayList<State> states = TicketUtils.getStateList(context);
        boolean plateTypesToDisplay = false;
        for (int i = 0; i < states.size(); i++) {
            State state = states.get(i);

            if (state.getId() == stateId) {
                ArrayList<PlateType> plateTypes = state.getPlateTypes();

                if (plateTypes.size() > 0) {
                    ArrayAdapter<PlateType> plateTypeAdapter =
                            new ArrayAdapter<>(context, R.layout.spinner_item, plateTypes);
                    plateTypeAdapter.setDropDownViewResource(R.layout.spinner_row);
                    plateTypeSpinner.setAdapter(plateTypeAdapter);
                    plateTypesToDisplay = true;
                }

                break;
            }
        }
        if(!plateTypesToDisplay) {
            // A state with no plate types, or no matching state, leaves the spinner with no
            // adapter.
            plateTypeSpinner.setAdapter(null);
        }
        return plateTypesToDisplay;
    }

    /**
     * 0 means no preferred type; an id that is not in the list also falls back to position 0.
     */
    private void selectPlateType(Spinner plateTypeSpinner, int plateTypeId) {
        if(plateTypeId!= 0) {
                int spinnerCount = plateTypeSpinner.getCount();
                for (int i = 0; i < spinnerCount; i++) {
                    PlateType p = (PlateType) plateTypeSpinner.getItemAtPosition(i);
                    if (p != null && p.getId() == plateTypeId) {
                        plateTypeSpinner.setSelection(i);
                        return;
                    }
                }
            }
        plateTypeSpinner.setSelection(0);
    }

    /**
     * When the setting is on, the selection follows the state LiveData through an observer with no
     * preferred id and no id filter, so every plate type of the state is offered.
     */
    private void setupPlateTypeLayout (View plateTypeLayout, Spinner plateTypeSpinner,
                                       LiveData<State> selectedStateLiveData, MutableLiveData<PlateType> selectedPlateTypeLiveData) {
        if(OperatorSetting.getBooleanOperatorSetting(context, "show_plate_type_opsmanmobile", false)) {
            plateTypeLayout.setVisibility(View.VISIBLE);
            plateTypeSpinner.setVisibility(View.VISIBLE);
            setupPlateTypeSpinner(plateTypeSpinner, plateTypeLayout, selectedStateLiveData, selectedPlateTypeLiveData, 0, null);
        } else {
            plateTypeLayout.setVisibility(View.GONE);
            plateTypeSpinner.setVisibility(View.GONE);
            plateTypeSpinner.setAdapter(null);
        }
    }

    /**
     * Drives the plate type spinner from the state LiveData instead of from a state spinner; a
     * non-empty plateTypeIds restricts the offered types, and plateTypeId preselects one while
     * nothing is chosen yet.
     */
    void setupPlateTypeSpinner (Spinner plateTypeSpinner, View plateTypeLayout,
                                LiveData<State> selectedStateLiveData, MutableLiveData<PlateType> selectedPlateTypeLiveData,
                                int plateTypeId, ArrayList<Integer> plateTypeIds) {
        plateTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // postValue delivers on the main thread later, so a read of
                // selectedPlateTypeLiveData right after a selection can still see the old value.
                selectedPlateTypeLiveData.postValue((PlateType) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedPlateTypeLiveData.postValue(null);
            }
        });
        // Registered with the activity as owner, so it keeps firing until the activity is
        // destroyed or the dialog's dismiss listener removes the observers.
        selectedStateLiveData.observe(activity, state -> {
            if (state != null) {
                ArrayList<PlateType> filteredPlateTypeList = filterPlateTypesList(state.getPlateTypes(), plateTypeIds);
                if (!filteredPlateTypeList.isEmpty()) {
                    ArrayAdapter<PlateType> plateTypeAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, filteredPlateTypeList);
                    plateTypeAdapter.setDropDownViewResource(R.layout.spinner_row);
                    plateTypeSpinner.setAdapter(plateTypeAdapter);
                    plateTypeLayout.setVisibility(View.VISIBLE);

                    // Preselects only while no plate type is chosen; a selection that was posted
                    // but not yet delivered still counts as none.
                    if (selectedPlateTypeLiveData.getValue() == null && plateTypeId != 0) {
                        for (int i = 0; i < filteredPlateTypeList.size(); i++) {
                            PlateType plateType = filteredPlateTypeList.get(i);
                            if (plateType.getId() == plateTypeId) {
                                plateTypeSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                } else {
                    // When the state's filtered list is empty, the layout is hidden and any chosen
                    // plate type is cleared, so the ticket Next handler then sends 0.
                    plateTypeLayout.setVisibility(View.GONE);
                    plateTypeSpinner.setAdapter(null);
                    selectedPlateTypeLiveData.postValue(null);
                }
            } else {
                plateTypeLayout.setVisibility(View.GONE);
                plateTypeSpinner.setAdapter(null);
                selectedPlateTypeLiveData.postValue(null);
            }
        });
    }

    /**
     * Keeps the input order and drops types whose ids are not in plateTypeIds; for types with ids
     * 1, 4 and 7 and ids [7, 1], the result is type 1 then type 7. A null or empty plateTypeIds
     * keeps all types, and a null or empty plateTypes gives an empty list.
     */
    private ArrayList<PlateType> filterPlateTypesList(ArrayList<PlateType> plateTypes, ArrayList<Integer> plateTypeIds) {
        ArrayList<PlateType> filteredPlateTypes = new ArrayList<>();
        if (plateTypes != null && !plateTypes.isEmpty()) {
            if (plateTypeIds != null && !plateTypeIds.isEmpty()) {
                HashSet<Integer> plateTypeIdsSet = new HashSet<>(plateTypeIds);
                for (PlateType pt : plateTypes) {
                    if (plateTypeIdsSet.contains(pt.getId())) {
                        filteredPlateTypes.add(pt);
                    }
                }
            } else {
                filteredPlateTypes.addAll(plateTypes);
            }
        }

        return filteredPlateTypes;
    }

    /**
     * Supplies empty beforeTextChanged and onTextChanged, so anonymous watchers only need to
     * implement afterTextChanged.
     */
    private abstract static class DefaultTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }


    /**
     * Source-retention IntDef: lint checks ticketSource arguments against these constants, and
     * nothing is kept at runtime.
     */
    @IntDef({TICKET_FROM_MONITOR, TICKET_FROM_MENU})
    @Retention(RetentionPolicy.SOURCE)
    @interface TicketSource {}
}
