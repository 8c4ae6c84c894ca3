/*
 * Builds and wires a vehicle ticketing form: vehicle type, plate, state, plate type, VIN, color,
 * make, model and violation type. It prefills the form from values held in fields and sets how
 * focus and the keyboard action key move through it. State and plate type choices flow through two
 * MutableLiveData holders, and each value they publish reruns lookupTickets. Violation type text
 * is checked against a loaded list on every focus change, and leaving that field passes the
 * current type to checkDynamicAdjustments. vehicleTypeReset and makeReset later re-sync the type
 * spinner and the make suggestions after initLeftViewForm has built the views.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.MutableLiveData;
import com.veldavik.opsmobile.core.adapters.AutocompleteAdapter;
import com.veldavik.opsmobile.core.common.AutoCompleteViolationType;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.VehicleColor;
import com.veldavik.opsmobile.core.common.VehicleMake;
import com.veldavik.opsmobile.core.common.VehicleModel;
import com.veldavik.opsmobile.core.common.VehicleType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.WhiteLabelStringUtils;
import com.veldavik.opsmobile.parking.adapters.VehicleModelAdapter;
import java.util.ArrayList;

public class TicketingActivity extends BaseParkingActivity {

    private Spinner vehicleTypeSpinner;
    private PPEditText lpn;
    private PPEditText vin;
    private boolean plateTypesEnabled;
    /**
     * Becomes true once the make field's next focus points at a page-1 user-defined layout; it is
     * reset to false at the start of that search.
     */
    private boolean wasMakeNextSet = false;
    /**
     * Last text accepted as a valid violation type. It is restored into the field when
     * forceCorrectViolationTypeFl is on and an invalid entry is left behind. It starts empty, so
     * the first invalid entry is cleared rather than replaced.
     */
    private String lastCorrectViolationType = "";
    /**
     * When true, invalid violation type text is replaced with the last valid value instead of only
     * raising a warning toast.
     */
    private boolean forceCorrectViolationTypeFl = false;

    /**
     * Carries the state chosen through either the spinner or the autocomplete. initLeftViewForm
     * observes it to rerun lookupTickets, and the plate type setup also receives it.
     */
    private final MutableLiveData<State> selectedState = new MutableLiveData<>();
    private final MutableLiveData<PlateType> selectedPlateType = new MutableLiveData<>();

    private ArrayList<VehicleColor> colorList;
    private ArrayList<VehicleMake> makeList;
    private ArrayList<VehicleModel> modelList;
    private PPAutoCompleteTextView color;
    private PPAutoCompleteTextView make;
    private PPAutoCompleteTextView model;
    private PPAutoCompleteTextView violationTypeEditText;

    private AutocompleteAdapter<VehicleColor> colorAdapter;
    private AutocompleteAdapter<VehicleMake> makeAdapter;
    private VehicleModelAdapter modelAdapter;
    private AutocompleteAdapter<AutoCompleteViolationType> violationTypeEditTextAdapter;

    private ArrayList<AutoCompleteViolationType> autoCompleteViolationTypeList;
    /**
     * Set to true each time the violation type field loses focus, just before
     * checkDynamicAdjustments runs.
     */
    private boolean violationTypeAdapterLoaded;

    private WhiteLabelStringUtils whiteLabelStringUtils;

    /**
     * Prefill values read by initLeftViewForm when it builds the form.
     */
    private String stateAbbrText;
    private String lpnText;
    private int plateTypeId;
    private ArrayList<Integer> plateTypeIds;
    /**
     * A value of -1 means no make is known, so the vehicle type spinner starts at index 0.
     */
    private int makeId;
    private boolean vehicleMakeEnabled;
    private String vinText;
    private String makeText;
    private String modelText;
    private String colorText;

    /**
     * When true, the last visible field's action key and dropdown pick call
     * nextButtonClicked(null) to advance. When false, those keys only finish input.
     */
    private boolean setupNavigation;

    private ArrayAdapter<Zone> zoneAdapter;
    private boolean allowVehicleType;

    private LinearLayout parkerOSTLayout;
    private TextView parkerOSTextView;

    private TextView parkerFrequencyTextView;
    private LinearLayout parkerFrequencyLayout;

    private LinearLayout permitMessageLayout;
    private TextView permitMessageTextView;

    private LinearLayout externalInformationMessageLayout;
    private TextView externalInformationMessageTextView;

    private boolean allowMake = true;
    private boolean allowColor;
    private boolean allowModel;

    private View leftView;

    /**
     * Only the size of udLLList is read here: a non-empty list makes the model field's action key
     * show Next instead of Done. Entries of userdefLayouts whose user def page is 1 become the
     * focus target after make, model or color.
     */
    private ArrayList<UserDefLayout> udLLList = new ArrayList<>();
    private ArrayList<UserDefLayout> userdefLayouts = new ArrayList<>();


    private Spinner zoneSpinner;

    /**
     * Opens TicketHistoryActivity with "outstanding_tickets" set to true.
     */
    private View.OnClickListener onOutstandingTicketLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TicketingActivity.this, TicketHistoryActivity.class);
            intent.putExtra("outstanding_tickets", true);
            startActivity(intent);
        }
    };

    private View.OnClickListener onExternalInformationMessageLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TicketingActivity.this, ExternalInformationActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Passes every focus change, gained or lost, to makeChanged. Only on gaining focus does it
     * also raise the soft keyboard.
     */
    private View.OnFocusChangeListener makeOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            makeChanged(hasFocus);
            if (hasFocus) {
                ViewUtils.showSoftKeyboard(TicketingActivity.this, v);
            }
        }
    };

    /**
     * Simple method to set the selected zone in the spinner given the provided zoneId
     *
     * @param zoneId The zone id to search for
     */
    private void selectZoneSpinner(int zoneId) {
        // Scans the zone adapter linearly for the first zone with a matching id. For example, zone
        // ids [4, 7, 9] with zoneId 7 give location 1. A zoneId of 5 leaves location at -1, and
        // the current selection is kept.
        int size = zoneAdapter.getCount();
        int location = -1;
        for (int i = 0; i < size; ++i) {
            if (zoneAdapter.getItem(i).getId() == zoneId) {
                location = i;
                break;
            }
        }

        if (location >= 0) {
            zoneSpinner.setSelection(location);
        }
    }

    private boolean isViolationTypeValid(String possibleViolationType) {
        // Uses an exact, case-sensitive match against each type's toString(). An empty entry, or a
        // partial one such as a prefix of a valid type, returns false.
        for (int i = 0; i < autoCompleteViolationTypeList.size(); i++) {
            if (autoCompleteViolationTypeList.get(i).toString().equals(possibleViolationType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encapsulation of on focus listener for violation type edit text view
     */

    private View.OnFocusChangeListener makeViolationTypeAutoCompleteFocusChangeListener() {
        // Runs on both focus gain and focus loss. Example: the last valid type is "A1" and the
        // user leaves "A". With the flag on, the field goes back to "A1" and shows the reset
        // toast. If nothing valid was entered yet, the field is cleared and the bad-entry toast
        // shows. With the flag off, only the bad-entry toast appears.
        return (view, isNowFocused) -> {

            String currentTextInViolationTypeET = violationTypeEditText.getText().toString();

            if (isViolationTypeValid(currentTextInViolationTypeET)) {
                lastCorrectViolationType = currentTextInViolationTypeET;
            } else if (forceCorrectViolationTypeFl) {
                violationTypeEditText.setText(lastCorrectViolationType);
                if (!TextUtils.isEmpty(lastCorrectViolationType)) {
                    showViolationTypeResetToast();
                } else {
                    showBadViolationTypeToast();
                }
            } else {
                showBadViolationTypeToast();
            }

            // The current type is treated as final only on losing focus, so dynamic adjustments
            // run once per edit rather than on every focus gain.
            if (!isNowFocused) {
                violationTypeAdapterLoaded = true;
                checkDynamicAdjustments(getCurrentViolationType());
            }
        };
    }

    private void showBadViolationTypeToast() {
        ViewUtils.Toast(getApplicationContext(), R.string.activity_ticketing_enter_valid_violation_type, Toast.LENGTH_LONG);
    }

    private void showViolationTypeResetToast() {
        ViewUtils.Toast(getApplicationContext(), R.string.activity_ticketing_incorrect_violation_type_reset, Toast.LENGTH_LONG);
    }

    /**
     * Initializes the left form view with all form elements.
     */
    private void initLeftViewForm() {
        // This method reads leftView, whiteLabelStringUtils, violationTypeEditText and the prefill
        // fields, so all of them must be set before it is called.
        vehicleTypeSpinner = leftView.findViewById(R.id.vehicle_type_spinner);
        int vehicleTypeIndex = 0;
        ArrayList<VehicleType> vehicleTypeList = getVehicleTypeList();
        if (vehicleTypeList != null) {
            ArrayAdapter<VehicleType> vehicleTypeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, vehicleTypeList);
            vehicleTypeAdapter.setDropDownViewResource(R.layout.spinner_row);
            vehicleTypeSpinner.setAdapter(vehicleTypeAdapter);
            // When a make is known, the spinner starts on the vehicle type found for that make.
            if (makeId != -1) {
                vehicleTypeIndex = TicketUtils.getVehicleTypeFromMakeId(this, makeId);
                // An index outside the checked range is logged and replaced with 0, so the spinner
                // still gets a usable starting position.
                if (vehicleTypeIndex < 0 || vehicleTypeIndex > vehicleTypeList.size()) {
                    PLog.e("TicketingActivity", "While trying to intialize the make we found an index that was out of bounds. Returning 0 instead. | index = " + vehicleTypeIndex + " | list.size() = " + vehicleTypeList.size());
                    vehicleTypeIndex = 0;
                }
            }
            vehicleTypeSpinner.setSelection(vehicleTypeIndex);
        }

        lpn = leftView.findViewById(R.id.lpn_text);
        vin = leftView.findViewById(R.id.vin_text);

        lpn.setLPNMode();
        vin.setAllCaps();

        // If there is a VIN already, set the screen with it again
        if(null != vinText){
            // A carried-over VIN is written to the field and to every user-defined layout tagged
            // "vin". Both the layout and its user def value are updated, keeping them in step.
            vin.setText(vinText);

            for(UserDefLayout u: userdefLayouts)
                if("vin".equals(u.getUserDef().getTag())){
                    u.setValue(vinText);
                    u.getUserDef().setValue(vinText);
            }
        }

        lpn.setOnFocusChangeListener(editTextFocusChangeListener);
        vin.setOnFocusChangeListener(editTextFocusChangeListener);

        TextView stateTextLabel = leftView.findViewById(R.id.state_text_label);
        stateTextLabel.setText(whiteLabelStringUtils.getWhiteLabelOrDefaultString("ticketing_state_label", getString(R.string.ticketing_label_state)));
        // A setting value of 1 hides the state spinner and shows the autocomplete. Any other
        // value, including the default 0, uses the spinner. Both routes publish the choice through
        // selectedState.
        int stateInputMode = OperatorSetting.getIntOperatorSetting(this, "omm_state_input_mode", 0);
        if (stateInputMode == 1) {
            Spinner stateTextSpinner = leftView.findViewById(R.id.state_text);
            PPAutoCompleteTextView stateTextEditText = leftView.findViewById(R.id.state_autocomplete);
            stateTextSpinner.setVisibility(View.GONE);
            stateTextEditText.setVisibility(View.VISIBLE);
            LpnDialogUtil.setupStateAutoComplete(this, stateTextEditText, stateAbbrText, selectedState);
        } else {
            LpnDialogUtil.setupStateSpinner(this, leftView.findViewById(R.id.state_text), stateAbbrText, selectedState);
        }
        // Every state value published while this activity is active reruns lookupTickets.
        selectedState.observe(this, state -> lookupTickets());
        setupPlateTypeLayout(leftView.findViewById(R.id.plate_type_layout), leftView.findViewById(R.id.plate_type_spinner));
        // The listener is attached in a posted runnable, after the setSelection above. This means
        // the initial selection is already applied before vehicleTypeListener is in place.
        vehicleTypeSpinner.post(new Runnable() {
            @Override
            public void run() {
                if (vehicleTypeSpinner != null) {
                    vehicleTypeSpinner.setOnItemSelectedListener(vehicleTypeListener);
                }
            }
        });
        // Runs an initial lookup with whatever state and plate type are set up at this point,
        // before lpnText is written back.
        lookupTickets();

        // Set any passed LPN again
        lpn.setText(lpnText);

        parkerOSTextView = leftView.findViewById(R.id.parker_outstanding_textview);
        parkerFrequencyTextView = leftView.findViewById(R.id.parker_frequency_textview);
        parkerOSTLayout = leftView.findViewById(R.id.parker_outstanding_layout);

        permitMessageTextView = leftView.findViewById(R.id.permit_message_textview);
        externalInformationMessageTextView = leftView.findViewById(R.id.external_information_message_textview);

        permitMessageLayout = leftView.findViewById(R.id.permit_message_layout);
        externalInformationMessageLayout = leftView.findViewById(R.id.external_information_message_layout);

        parkerFrequencyLayout = leftView.findViewById(R.id.parker_frequency_layout);

        // Tapping the outstanding tickets area opens ticket history. Tapping the external
        // information area opens ExternalInformationActivity.
        parkerOSTLayout.setOnClickListener(onOutstandingTicketLayoutClickListener);
        externalInformationMessageLayout.setOnClickListener(onExternalInformationMessageLayoutClickListener);

        color = leftView.findViewById(R.id.color_text_field);
        make = leftView.findViewById(R.id.make_text_field);
        model = leftView.findViewById(R.id.model_text_field);

        // Both the make and model dropdowns anchor to the LPN layout and size to their content.
        model.setDropDownAnchor(R.id.lpn_layout);
        make.setDropDownAnchor(R.id.lpn_layout);

        make.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        model.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Load the lists for the autocomplete fields
        colorList = getColorList();

        // Make suggestions depend on the vehicle type selected above, so this assumes the spinner
        // holds a selected VehicleType.
        makeList = getMakeList(((VehicleType) vehicleTypeSpinner.getSelectedItem()).getVehicleTypeId());
        modelList = getModelList();
        autoCompleteViolationTypeList = getAutoCompleteViolationTypes();

        // violationTypeEditText is not looked up in this method, so it must already be bound. The
        // threshold of 1 set below starts suggestions after one typed character.
        violationTypeEditTextAdapter = new AutocompleteAdapter<>(this, R.layout.spinner_row, autoCompleteViolationTypeList);
        violationTypeEditText.setAdapter(violationTypeEditTextAdapter);
        violationTypeEditText.setOnFocusChangeListener(makeViolationTypeAutoCompleteFocusChangeListener());

        makeAdapter = new AutocompleteAdapter<>(this, R.layout.spinner_row, makeList);
        colorAdapter = new AutocompleteAdapter<>(this, R.layout.spinner_row, colorList);
        modelAdapter = new VehicleModelAdapter(this, R.layout.spinner_row, modelList);

        color.setAdapter(colorAdapter);
        model.setAdapter(modelAdapter);
        model.setThreshold(1);
        color.setThreshold(1);
        violationTypeEditText.setThreshold(1);

        // Model and color are refilled from saved text, while make is refilled only when vehicle
        // makes are enabled.
        model.setText(modelText);
        color.setText(colorText);

        LinearLayout colorLayout = leftView.findViewById(R.id.color_layout);
        LinearLayout makeLayout = leftView.findViewById(R.id.make_layout);
        LinearLayout modelLayout = leftView.findViewById(R.id.model_layout);

        // Make and model start hidden and appear only when vehicleMakeEnabled is set. The model is
        // hidden again further down and shown only if its own setting allows it.
        makeLayout.setVisibility(View.GONE);
        modelLayout.setVisibility(View.GONE);

        if(vehicleMakeEnabled){
            makeLayout.setVisibility(View.VISIBLE);
            modelLayout.setVisibility(View.VISIBLE);

            make.setAdapter(makeAdapter);
            make.setThreshold(1);
            make.setText(makeText);
        }

        color.setOnFocusChangeListener(colorOnFocusChangeListener);
        make.setOnFocusChangeListener(makeOnFocusChangeListener);
        model.setOnFocusChangeListener(modelOnFocusChangeListener);
        // The default focus chain runs color to make to model. The branches below redirect it when
        // the model is hidden or a page-1 user def follows.
        color.setNextFocus(make);

        LinearLayout titleLayout = leftView.findViewById(R.id.title_layout);
        // Each of these settings defaults to true when absent. allowModel is read from settings
        // only when makes are enabled; otherwise it keeps its current value, which is false by
        // default.
        allowVehicleType = OperatorSetting.getBooleanOperatorSetting(this, "show_vehicle_type_opsmanmobile", true);
        titleLayout.setVisibility(allowVehicleType ? View.VISIBLE : View.GONE);
        allowColor = OperatorSetting.getBooleanOperatorSetting(this, "show_color_opsmanmobile", true);
        colorLayout.setVisibility(allowColor ? View.VISIBLE : View.GONE);
        modelLayout.setVisibility(View.GONE);
        if(vehicleMakeEnabled ){
            allowModel = OperatorSetting.getBooleanOperatorSetting(this, "show_model_opsmanmobile", true);
            modelLayout.setVisibility(allowModel ? View.VISIBLE : View.GONE);
        }


        make.setNextFocus(model);

        // Dynamic navigation - Check if we need to direct to user defs
        if (!allowModel) {
            // With no model field, make hands focus to the first page-1 user def layout. If there
            // is none and navigation is on, make's action key hides the keyboard and calls
            // nextButtonClicked, and picking from its dropdown calls nextButtonClicked directly.
            wasMakeNextSet = false;

            for (int j = 0; j < userdefLayouts.size(); j++) {
                if (userdefLayouts.get(j).getUserDef().getPage() == 1) {
                    if (!wasMakeNextSet) {
                        wasMakeNextSet = true;
                        make.setNextFocus(userdefLayouts.get(j));
                    }
                }
            }

            if (!wasMakeNextSet && setupNavigation) {
                make.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                make.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        ViewUtils.hideSoftKeyboard((Activity) make.getContext(), make);
                        nextButtonClicked(null);
                        return true;
                    }
                });
                make.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        nextButtonClicked(null);
                    }
                });
            }
        } else {
            // With the model shown, the model field hands off instead: to a page-1 user def
            // layout, or to nextButtonClicked when there is none and navigation is on.
            boolean pageFound = false;
            // Check if the model should jump to the user def pages
            for(int j = 0; j < userdefLayouts.size(); j++){
                if(userdefLayouts.get(j).getUserDef().getPage() == 1){
                    if(!wasMakeNextSet){
                        model.setNextFocus(userdefLayouts.get(j));
                        pageFound = true;
                    }
                }
            }

            if(!pageFound) {
                if(setupNavigation) {
                    model.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    model.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            ViewUtils.hideSoftKeyboard((Activity) make.getContext(), make);
                            nextButtonClicked(null);
                            return true;
                        }
                    });

                    model.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            nextButtonClicked(null);
                        }
                    });
                }
            }
        }

        // VIN defaults to Done; the chain below switches it to Next whenever any field follows it.
        vin.setImeOptions(EditorInfo.IME_ACTION_DONE);

        if(setupNavigation) {
            // Walks the fields in the order color, make, model. Each enabled field turns the
            // previous last field to Next and becomes Done itself. Example: with color and make on
            // and model off, the result is VIN Next, color Next, make Done. Model shows Next only
            // when udLLList is non-empty.
            PPAutoCompleteTextView lastOption = null;
            if(allowColor) {
                vin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                color.setImeOptions(EditorInfo.IME_ACTION_DONE);
                lastOption = color;
            }

            if(allowMake) {
                if(lastOption != null){
                    lastOption.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
                vin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                make.setImeOptions(EditorInfo.IME_ACTION_DONE);
                lastOption = make;
            }

            if(allowModel) {
                if(lastOption != null){
                    lastOption.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
                vin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                model.setImeOptions(udLLList.size() > 0 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
            }

            // Dynamic navigation - Check if we need to direct to user defs
            if(!vehicleMakeEnabled && !allowModel){
                // Only when neither make nor model is in use is color the last field, so color
                // takes over the hand-off to a page-1 user def or to nextButtonClicked.
                boolean pageFound = false;

                for(int i = 0; i < userdefLayouts.size(); i++){
                    if(userdefLayouts.get(i).getUserDef().getPage() == 1){
                        if(!pageFound) {
                            color.setNextFocus(userdefLayouts.get(i));
                            pageFound = true;
                        }
                    }
                }

                if(!pageFound) {
                    color.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    color.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            ViewUtils.hideSoftKeyboard((Activity) make.getContext(), make);
                            nextButtonClicked(null);
                            return true;
                        }
                    });

                    color.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            nextButtonClicked(null);
                        }
                    });
                }
            }
        } else {
            // Without navigation, every field shows Done. The model's action key only hides the
            // keyboard and consumes the event.
            make.setImeOptions(EditorInfo.IME_ACTION_DONE);
            color.setImeOptions(EditorInfo.IME_ACTION_DONE);
            model.setImeOptions(EditorInfo.IME_ACTION_DONE);

            model.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    ViewUtils.hideSoftKeyboard((Activity) make.getContext(), make);
                    return true;
                }
            });
        }
    }

    private void setupPlateTypeLayout(View plateTypeLayout, Spinner plateTypeSpinner) {
        // When enabled, the spinner is filled through mParkingHelper using the state holder, the
        // preset plateTypeId and plateTypeIds, and each plate type published reruns lookupTickets.
        // When disabled, both views are hidden and the spinner's adapter is cleared.
        if (plateTypesEnabled) {
            plateTypeLayout.setVisibility(View.VISIBLE);
            plateTypeSpinner.setVisibility(View.VISIBLE);
            mParkingHelper.setupPlateTypeSpinner(plateTypeSpinner, plateTypeLayout, selectedState, selectedPlateType, plateTypeId, plateTypeIds);
            selectedPlateType.observe(this, plateType -> lookupTickets());
        } else {
            plateTypeLayout.setVisibility(View.GONE);
            plateTypeSpinner.setVisibility(View.GONE);
            plateTypeSpinner.setAdapter(null);
        }
    }

    /**
     * Select the vehicle type spinner according to the id passed in
     *
     * @param id The vehicle type id
     */
    private void vehicleTypeReset(int id) {
        // Selects the first vehicle type with the given id; an unknown id leaves the selection
        // unchanged. Any exception, such as one from a null list, is logged and swallowed.
        try {
            ArrayList<VehicleType> list = getVehicleTypeList();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getVehicleTypeId() == id) {
                    vehicleTypeSpinner.setSelection(i);
                    break;
                }
            }
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }
    }

    /**
     * Reset the make list for the selected vehicle type
     */
    private void makeReset() {
        // Rebuilds the make suggestions for the currently selected vehicle type. The old adapter
        // is destroyed before a new one replaces it on the make field. Failures are logged but not
        // rethrown, so the field may keep an earlier adapter.
        try {
            makeList = getMakeList(((VehicleType) vehicleTypeSpinner.getSelectedItem()).getVehicleTypeId());
            if (makeAdapter != null) {
                makeAdapter.destroy();
            }
            makeAdapter = new AutocompleteAdapter<>(this, R.layout.spinner_row, makeList);
            make.setAdapter(makeAdapter);
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }
    }

}
