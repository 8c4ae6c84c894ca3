/*
 * Collects the vehicle, location, violation and notes details for a parking ticket and reacts to
 * each input through listener fields that share the activity's state. Choosing a zone sets zoneId,
 * the space field's input type and the default violation type. After the first load it also runs
 * whitelist and dynamic adjustment checks, reading the selected state and the plate text. Choosing
 * a vehicle type reloads the make list. Leaving an edited field runs a ticket lookup. The
 * pre-issuance handler sends the officer either to the confirmation dialog or to an error or
 * continue dialog. After issuance, the finishActivity runnable picks the next screen from the
 * external-app and post-issuance flags.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.veldavik.opsmobile.core.adapters.AutocompleteAdapter;
import com.veldavik.opsmobile.core.adapters.ImageAdapter;
import com.veldavik.opsmobile.core.common.AutoCompleteViolationType;
import com.veldavik.opsmobile.core.common.DynamicAdjustment;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.VehicleColor;
import com.veldavik.opsmobile.core.common.VehicleMake;
import com.veldavik.opsmobile.core.common.VehicleModel;
import com.veldavik.opsmobile.core.common.VehicleType;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.http.handler.PreIssuanceCheckHandler;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.PPGridView;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;
import com.veldavik.opsmobile.core.utils.PreIssuanceUtils;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.WhiteLabelStringUtils;
import com.veldavik.opsmobile.parking.adapters.VehicleModelAdapter;
import java.util.ArrayList;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Most state sits in the fields below and is written by one listener and read by another, so the
 * order in which the listeners fire matters. For example, zoneId is set in zoneListener and read
 * again when the space field loses focus.
 */
public class TicketingActivity extends BaseParkingActivity {
    public static final String LOG_TAG = PLog.makeLogTag(TicketingActivity.class);
    /**
     * The two modes are stored in commonNotesInputMode, which only ever holds one of these two
     * values.
     */
    static final int COMMON_NOTES_INPUT_MODE_SPINNER = 0;
    static final int COMMON_NOTES_INPUT_MODE_AUTOCOMPLETE = 1;

    private static final int REQUEST_CODE = 1234;
    private static final int CAMERA_REQUEST = 1888;
    private static final int THRESHOLD_TICKETS_LOW = 5;
    private static final int INTERNAL_NOTES = 1235;
    private static final int PHANTOM_TICKET_NO_DIALOG = 1;

    public static final String TAG = "TicketingActivity";
    private AutocompleteAdapter<VehicleColor> colorAdapter;
    private AutocompleteAdapter<VehicleMake> makeAdapter;
    private VehicleModelAdapter modelAdapter;
    private AutocompleteAdapter<AutoCompleteViolationType> violationTypeEditTextAdapter;

    private PPEditText lpn;
    private PPAutoCompleteTextView make, model, color;
    private PPEditText vin;
    private PPNotesDialog internalNotesDialog;
    private TextView internalNotesTextView;
    private Spinner internalNotesSpinner;

    private Spinner vehicleTypeSpinner;
    private Spinner violationTypeSpinner;
    private PPAutoCompleteTextView violationTypeEditText;

    private TextView notesTextView;
    private PPNotesDialog notesDialog;
    private String previousNoteText;
    private AlertDialog scofflawDialog;
    private TextView permitMessageTextView;
    private LinearLayout permitMessageLayout;
    private String permitMessage = null;
    /**
     * Every feature flag starts false, so a feature stays off unless it is turned on elsewhere.
     */
    private boolean allowColor = false,
            allowLocation = false,
            allowVehicleType = false,
            allowModel = false,
            appendCommonNotes = false,
            limitIdsFromScan = false,
            useScanMake = false,
            scoffLawHitInChalking = false,
            forceNoteForIssuance = false,
            requireLpnAndVin = false,
            requireOfficerSignature = false,
            isViolation = false;
    public static final String OTHER = "Other";
    private Bitmap bmp;

    private LinearLayout zoneView;
    private View leftView, middleView, spaceLayout,
            rightView;
    private EditText location;
    private View locationSearching;
    private Spinner zoneSpinner;
    private EditText space;
    private View editImage, linkspaceImage, locationTextFieldLayout;
    private RadioButton violationRadio, warningRadio;
    /**
     * selectedState must hold a State before the zone is changed after the first load, because
     * zoneListener calls getValue().getId() on it with no null check.
     */
    private final MutableLiveData<State> selectedState = new MutableLiveData<>();
    private final MutableLiveData<PlateType> selectedPlateType = new MutableLiveData<>();
    private ImageButton nextButton, prevButton;
    private String locationText, streetText, spaceNumber, userDef1Text,
            userDef2Text, userDef3Text, userDef4Text, userDef5Text,
            userDef6Text, userDef7Text, userDef8Text, userDef9Text,
            userDef10Text;
    private String vinText;
    private String officerName;
    private String lpnText;
    private String stateAbbrText;
    private Button evidenceButton, issueTicketButton;
    private CheckBox printChalking;
    private String makeText, modelText, colorText;
    private boolean checkDynamicAdjustment;
    private DynamicAdjustment dynamicAdjustment;
    /**
     * Starts with finished true and failed false, so before any adjustment request is sent the
     * screen treats the adjustment step as done with no error.
     */
    private boolean adjustmentCallFinished = true, adjustmentCallFailed = false;
    private int otherMakeId, otherModelId;
    private int otherColorId;
    /**
     * zoneListener replaces this with the id of the chosen zone. Until then,
     * editSpaceFocusChangeListener passes -1 to checkUserDefAutopopulate.
     */
    private int zoneId = -1; // default an invalid zone id, used to check
    // whether a zone being selected
    private boolean vehicleMakeEnabled;
    private int violationId;

    private int MAX_NO_OF_IMAGES = 4;

    /**
     * Stays false until the first zone selection has been handled, so the selection the spinner
     * makes while it loads does not start whitelist or adjustment calls.
     */
    private boolean zoneAdapterLoaded = false;
    private boolean violationTypeAdapterLoaded;

    private ArrayAdapter<Zone> zoneAdapter;
    private ArrayList<ViolationType> violationTypeList = new ArrayList<>();
    private ArrayList<AutoCompleteViolationType> autoCompleteViolationTypeList;

    private int currentFormPosition = 0;
    private boolean setupNavigation;
    private boolean allowMake = true;
    private boolean setMake = false;
    private WhiteLabelStringUtils whiteLabelStringUtils;
    /**
     * Starts empty rather than null, so string methods can be called on it before any value is
     * stored.
     */
    private String checkLPNAndStateAndVinAndPlateType = "";
    private ArrayList<UserDefLayout> udLLList = new ArrayList<>();
    private ArrayList<OnFocusChangeListener> userDefOnFocusListeners = new ArrayList<>();
    private ArrayList<UserDefLayout> userdefLayouts = new ArrayList<>();


    private Bundle currentBundleValues = new Bundle();
    private boolean showPermitDialog = false;
    /**
     * Read only by finishActivity, which puts it into the TicketHistoryActivity intent as
     * "ticket_id".
     */
    private int _ticketId = 0;
    /**
     * In finishActivity the photo flag is checked before the update flag, so when both are true
     * the history screen opens with the take-photo extra.
     */
    private boolean _takePhotoAfterIssuance = false;
    private boolean _updateAfterIssuance = false;
    private boolean backToLprActivity = false;
    private boolean printChalkingInfo = false;

    private ArrayList<Integer> plateTypeIds;
    private boolean plateTypesEnabled;
    private int plateTypeId;

    private int[] issuanceOrder;
    private boolean doNotOverrideScannedVehicleInfo = false;

    private boolean hideZoneSpinner = false;

    private ViewPager myPager;

    private ImageAdapter imageAdapter;
    private ArrayList<String> imagePaths;
    private byte[] imageToPrint;
    private String datamaxImagePath;

    private LinearLayout externalInformationMessageLayout;
    private TextView externalInformationMessageTextView;
    private String externalViewCallback;
    private boolean externalAppView = false;
    private String notesDefaultText;
    private String internalNotesDefaultText;

    private PPGridView gridview;
    private ArrayList<ImageHolder> list;

    private boolean wasMakeNextSet = false;

    private LinearLayout parkerFrequencyLayout;
    private TextView parkerFrequencyTextView;

    private String lastCorrectViolationType = "";
    private boolean forceCorrectViolationTypeFl = false;
    private boolean autoCompleteViolationTypeFl = false;
    private LinearLayout parkerOSTLayout;
    private TextView parkerOSTextView;
    /**
     * Both objects are fetched when the activity object is built, before onCreate runs. The
     * metrics repository comes from Koin and the crash reporter from its singleton.
     */
    private MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private int lprViolationId;
    private String chalkingMatchDate;
    private String chalkingFirstMarked;
    private int chalkingMatchDifference;
    private int commonNotesInputMode;
    private String currencyIdentifier;
    private String chalkingMatchTimeLimit;
    private int firstChalkingMarkId;

    /**
     * Set when the activity instance is created, so any elapsed time measured from it includes the
     * time the form took to load.
     */
    private long issuanceStartTime = System.currentTimeMillis();
    private int chalkingMarkId;

    private int apiCallCount;
    private int totalTicketLookupAPICalls;
    /**
     * Null means no dialog is waiting. A non-null dialog is held here so it can be shown later
     * instead of at once.
     */
    private AlertDialog alertToPresentOnResume = null;

    private ArrayList<VehicleColor> colorList;

    /**
     * Each page change hides the soft keyboard first, so it does not cover the new page, and then
     * calls checkNavigate with the new page index.
     */
    private OnPageChangeListener pagerChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            ViewUtils.hideSoftKeyboard(TicketingActivity.this);
            checkNavigate(pos);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Opens the ticket history screen with "outstanding_tickets" set to true, so it is asked for
     * the outstanding list rather than one ticket.
     */
    private View.OnClickListener onOutstandingTicketLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent activity = new Intent(TicketingActivity.this, TicketHistoryActivity.class);
            activity.putExtra("outstanding_tickets", true);
            startActivity(activity);
        }
    };

    /**
     * Opens the external information screen with no extras. Any data it needs must reach it by
     * some other path.
     */
    private View.OnClickListener onExternalInformationMessageLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent activity = new Intent(TicketingActivity.this, ExternalInformationActivity.class);
            startActivity(activity);
        }
    };

    /**
     * Only afterTextChanged acts. Every edit to the space text, including clearing it, calls
     * hideLocationSearching(false).
     */
    private TextWatcher spaceTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            hideLocationSearching(false);
        }
    };

    /**
     * Runs a ticket lookup for any field it is attached to, but only when that field loses focus,
     * so lookups are not sent on every keystroke.
     */
    private  OnFocusChangeListener editTextFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // only do the following once the field has lost focus
                lookupTickets();

                // copy the vin into the user defined field tagged "vin"
                if ((v == vin) && (vin.getText() != null)) {
                    // Every user-defined layout tagged "vin" gets the trimmed VIN, not just the
                    // first one. The value goes to both the layout and its UserDef so the screen
                    // and the stored definition stay the same.
                    for (UserDefLayout udll : userdefLayouts) {
                        if (udll.getUserDef() != null && "vin".equals(udll.getUserDef().getTag())) {
                            String vinText = vin.getText().toString().trim();
                            udll.setValue(vinText);
                            udll.getUserDef().setValue(vinText);
                        }
                    }
                }
            }
        }
    };
    /**
     * On losing focus, sends the current zoneId and space text with a null violation type. For
     * example, zone 12 and space "A5" give checkUserDefAutopopulate(12, "A5", null).
     */
    private OnFocusChangeListener editSpaceFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // check for altered preset based on space #
                checkUserDefAutopopulate(zoneId, space.getText().toString(), null);
            }
        }
    };
    /**
     * The entry "-" is treated as a placeholder. Choosing it leaves the notes text as it was
     * rather than writing "-" into it.
     */
    private OnItemSelectedListener internalNotesListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            String prevNotes = internalNotesSpinner.getSelectedItem().toString();
            if (!prevNotes.equals("-")) {
                internalNotesTextView.setText(prevNotes);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            PLog.i("Internal notes listener: nothing selected");
        }
    };

    /**
     * Leads to the same showConfirmationDialog as an unpaid-vehicle response, so "continue" on a
     * meter-check warning resumes the normal issuance path.
     */
    DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            showConfirmationDialog();
        }
    };
    /**
     * The loading dialog is handed to the base handler and dismissed first on success, so it never
     * stays up behind the result dialog.
     */
    public PJsonHttpResponseHandler preIssuanceCheckHandler = new PreIssuanceCheckHandler(this, loadingDialog) {
        @Override
        public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {

            dismissLoadingDialog();

            try {
                // The order of checks matters. An unpaid response goes straight to confirmation.
                // An error response gets a dialog with no way to continue. Any other response
                // shows its "message" with a continue button. A missing "message" key throws, and
                // the catch below shows the same error dialog.
                if (PreIssuanceUtils.isUnpaidVehicleResponse(jsonObject)) {
                    showConfirmationDialog();
                } else if (PreIssuanceUtils.isResponseError(jsonObject)) {
                    PreIssuanceUtils.showPreIssuanceMeterCheckDialogNoContinue(TicketingActivity.this,
                            "Error reaching partner. Please try again");
                } else {
                    PreIssuanceUtils.showPreIssuanceMeterCheckDialogWithContinue(TicketingActivity.this,
                            jsonObject.getString("message"), positiveButtonClickListener);
                }
            } catch (Exception e) {
                PLog.e(TAG, e);
                PreIssuanceUtils.showPreIssuanceMeterCheckDialogNoContinue(TicketingActivity.this,
                        "Error reaching partner. Please try again");
            }
        }
    };

    /**
     * Posted after issuance to decide where the officer goes next, using the external-view and
     * post-issuance flags.
     */
    private Runnable finishActivity = new Runnable() {
        @Override
        public void run() {

            // The guard stops a second run from finishing an activity that is already closing, or
            // starting another screen from it.
            if (!isFinishing()) {

                // when opened by an external application, report back through its callback
                if (externalAppView) {
                    // An empty callback returns at once. The activity is neither finished nor
                    // reported back.
                    if (externalViewCallback.isEmpty()) {
                        return;
                    }
                    callbackExternalView(externalViewCallback);
                } else if (_takePhotoAfterIssuance) {
                    Intent activity = new Intent(TicketingActivity.this, TicketHistoryActivity.class);
                    activity.putExtra("ticket_id", _ticketId);
                    activity.putExtra("omm_ticketing_take_photo_after_issuance", true);
                    // Finishes this screen, then opens the history for the new ticket with the
                    // take-photo extra. Back navigation then skips the ticketing form.
                    finish();
                    startActivity(activity);
                } else if (_updateAfterIssuance) {
                    Intent activity = new Intent(TicketingActivity.this, TicketHistoryActivity.class);
                    activity.putExtra("ticket_id", _ticketId);
                    finish();
                    startActivity(activity);
                } else {
                    finish();
                }

            }
        }
    };

    /**
     * Closes the ticketing screen and opens the support screen in its place, unless the activity
     * is already finishing.
     */
    private Runnable showSupportAndFinish = new Runnable() {
        @Override
        public void run() {
            if (!TicketingActivity.this.isFinishing()) {
                PLog.i(TAG,"Finishing TicketingActivity");
                finish();
                Intent intent = new Intent(TicketingActivity.this, ParkingSupportActivity.class);
                startActivity(intent);
            }
        }
    };
    private int makeId;
    private ArrayList<VehicleMake> makeList;
    private ArrayList<VehicleModel> modelList;

    /**
     * Handles every zone selection. It updates zoneId, refreshes the user-defined presets, the
     * space views and the default violation, and changes the space keyboard.
     */
    private OnItemSelectedListener zoneListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Zone zone = zoneAdapter.getItem(position);
            zoneId = zone.getId();
            // check for altered preset based on zone and space #
            checkUserDefAutopopulate(zoneId, space.getText().toString(), null);
            // Calls equals on locationText, so locationText must be set before any zone is
            // selected. An empty location hides the searching indicator.
            if (locationText.equals("")) {
                hideLocationSearching(false);
            }
            setSpaceBasedViewsVisibility(zone.type);
            setDefaultViolationType(zone);
            if (space != null) {
                // The numeric keyboard is set first and then replaced only for zones whose spaces
                // are alphanumeric, so switching back to a numeric zone restores the numeric
                // input.
                space.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (zone.areSpacesAlphaNumeric()) {
                    space.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }
            }
            // skip the checks on the initial selection made while loading the adapter
            if (zoneAdapterLoaded) {
                String lpnValue = lpn.getText().toString();
                // Whitelist checks use the plate text as typed, the selected state id and the new
                // zone id, all as strings.
                String stateId = String.valueOf(selectedState.getValue().getId());
                String selectedZoneId = String.valueOf(zone.getId());
                checkWhitelist(lpnValue, stateId, selectedZoneId);
                checkDynamicAdjustments(getCurrentViolationType());
            }
            // Set after the checks, so only the first selection skips them. Every later zone
            // change runs the whitelist and adjustment checks.
            zoneAdapterLoaded = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            PLog.i("Zone Listener: On Nothing Selected");
        }
    };

    /**
     * Runs the dynamic adjustment check for the chosen violation before marking the adapter
     * loaded. It then refreshes presets keyed only by violation id, passing zone 0 and no space
     * number.
     */
    private OnItemSelectedListener violationTypeOnItemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
            ViolationType selectedViolationType = (ViolationType) parent.getSelectedItem();
            checkDynamicAdjustments(selectedViolationType);
            violationTypeAdapterLoaded = true;
            ViolationType currentViolationType = getCurrentViolationType();
            if (currentViolationType != null) {
                checkUserDefAutopopulate(0, null, currentViolationType.getId());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            PLog.i("Violation Type Item Selected Listener: On Nothing Selected");
        }
    };

    /**
     * Rebuilds the make autocomplete for the new vehicle type, destroying the old adapter first.
     * It then clears make and model, since they may not belong to the new type.
     */
    private OnItemSelectedListener vehicleTypeListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {
            VehicleType vehicleType = (VehicleType) parent.getSelectedItem();
            if (vehicleType != null) {
                // reload the makes available for the selected vehicle type
                makeList = getMakeList(vehicleType.getVehicleTypeId());
                if (makeAdapter != null) {
                    makeAdapter.destroy();
                }
                makeAdapter = new AutocompleteAdapter<>(TicketingActivity.this, R.layout.spinner_row, makeList);
                make.setAdapter(makeAdapter);
            }
            // setMake is a one-shot flag. When it is true, one type change keeps the make and
            // model text, and the flag is reset so the next change clears them again.
            if (!setMake) {
                make.setText("");
                model.setText("");
            } else {
                setMake = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * One handler serves several request types. getCall() tells handleResponse which call the JSON
     * belongs to, and all failures go to handleError with the raw response text.
     */
    public PJsonHttpResponseHandler vehInfoResponse = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            TicketingActivity.this.handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            TicketingActivity.this.handleError(throwable, responseString);
        }
    };

}
