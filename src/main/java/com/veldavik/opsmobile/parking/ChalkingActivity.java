/*
 * Runs a parking chalking screen where the officer records a vehicle's plate, state, time limit,
 * optional tire-stem position and a location whose shape depends on the configured chalking
 * method. initComponents builds only the location fields for the current method, markVehicle
 * validates the form and sends a ChalkingMark through ServerCalls, and handleResponse routes the
 * reply to markVehicleResponse, which draws match cards in updateChalkingMatches. A match over its
 * time limit can be selected, and issueTicket passes the last mark plus the selected match to the
 * ticketing form. Form contents are saved as JSON on pause and restored on resume for up to six
 * hours. Barcode scans fill the plate and state, and a local broadcast keeps a single instance of
 * the screen open.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldavik.opsmobile.core.common.ChalkingMark;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository;
import com.veldavik.opsmobile.core.repositories.ChalkingRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.common.ChalkingMatch;
import com.veldavik.opsmobile.parking.common.ChalkingStreet;
import com.veldavik.opsmobile.parking.common.ChalkingTimeLimit;
import com.veldavik.opsmobile.parking.common.TireStemSelectView;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.veldavik.opsmobile.parking.viewmodels.ChalkingViewModel;
import com.veldavik.opsmobile.scan.BarcodeScan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Relies on BaseParkingActivity for mParkingHelper and toggle, and overrides its handleResponse,
 * handleError and handleGPSTurnedOn callbacks to receive server replies and GPS state.
 */
public class ChalkingActivity extends BaseParkingActivity {
    public static final String TAG = "ChalkingActivity";

    /**
     * Lifetime of the saved form data in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000. Data saved
     * longer ago than this is ignored by loadChalkingData.
     */
    protected static final long SIX_HOURS = 21600000;
    /**
     * These keys name the entries of the JSON object that storeChalkingData writes and
     * loadChalkingData reads through ParkingApplicationSettings.
     */
    protected static final String CHALKING_TIME = "chalking_time";
    protected static final String LPN = "lpn";
    protected static final String ADDRESS_NUMBER = "address_number";
    protected static final String ADDRESS_STREET = "address_street";
    protected static final String SELECTED_ADDERSS_DIRECTION_ID = "selected_address_direction_id";
    protected static final String STREET = "street";
    protected static final String CROSS_STREET_1 = "cross_street_1";
    protected static final String CROSS_STREET_2 = "cross_street_2";
    protected static final String ACROSS_STREET = "across_street";
    protected static final String SELECTED_ZONE_ID = "selected_zone_id";
    protected static final String SELECTED_STATE_ID = "selected_state_id";
    protected static final String SELECTED_TIME_LIMIT = "selected_time_limit";
    /**
     * Method code "1" to "5" read from settings. It decides which location views exist, which are
     * validated and saved, and how match cards describe a location. Views belonging to the other
     * methods are never looked up and stay null.
     */
    private String chalkingMethod;

    private EditText lpn;
    private PPAutoCompleteTextView street_street;
    private PPAutoCompleteTextView street_cross_street_1;
    private PPAutoCompleteTextView street_cross_street_2;
    private LinearLayout address_holder;
    private LinearLayout street_holder;
    private LinearLayout zone_holder;

    private Spinner state;
    /**
     * Backs the state spinner, so a spinner position is also an index into this list.
     * setDefaultState, handleScan and getStateFromId all search it.
     */
    private ArrayList<State> stateArray;
    private Spinner zone;
    private Spinner time_limit;

    private ImageView keyboard_down;
    private ProgressBar loader;

    private Button mark_button;
    private Button issue_ticket;
    private LinearLayout chalking_action_holder;
    private TextView chalking_message;
    private LinearLayout chalking_match_box;
    private Spinner address_direction;
    private Spinner is_across_street;
    private EditText address_number;
    private PPAutoCompleteTextView address_street;

    /**
     * The mark sent most recently. It is stored before the server call so that markVehicleResponse
     * can set its server id, and updateChalkingMatches and issueTicket read it afterwards.
     */
    private ChalkingMark lastChalkingMark;
    /**
     * Refilled from each successful mark response, in server order, before the cards are drawn.
     */
    private ArrayList<ChalkingMatch> chalkingMatches;
    /**
     * Holds one card per match in the same order as chalkingMatches. A card click scans this list
     * to clear the previous selection.
     */
    private ArrayList<LinearLayout> chalkingLayoutList;
    /**
     * These three fields describe the selected over-limit match. updateChalkingMatches resets them
     * to empty and 0, and issueTicket forwards them only when both strings are non-empty.
     */
    private String chalkingMatchDate;
    private String chalkingMatchTimeLimit;
    private int chalkingMatchDifference;
    private LinearLayout select_stem_view_holder;
    private LinearLayout vehicle_holder;
    private TireStemSelectView select_stem_view;
    /**
     * Tire-stem sector chosen for the next mark, where 0 means none chosen. It is set from the
     * popup and reset to 0 after each mark is sent.
     */
    private int selectedStemSector;
    private Dialog tireStemDialog;
    private TireStemSelectView tireStemSelectView;
    /**
     * Set only when the mark response reports a plate-notification hit. It is cleared at the start
     * of each mark and forwarded to the ticket form.
     */
    private boolean scofflawHit = false;
    private AlertDialog plateNotificationDialog;
    /**
     * Id of the over-limit match with the largest difference, recomputed on every redraw and
     * passed to the ticket form as firstChalkingMarkId.
     */
    private int firstMarkId;
    private boolean enableStemPosition;
    /**
     * Ticket fields built from the last scan. issueTicket reuses them only while the marked plate
     * still equals the scanned one.
     */
    private Bundle autoFillBundle;
    private BarcodeScanningRepository barcodeScanningRepository;

    private ArrayList<ChalkingStreet> streetArray;

    private Zone selectedZone;

    /**
     * True between a scan and the next restore, so that loadChalkingData leaves the scanned plate
     * and state in place.
     */
    private Boolean resumingFromScan = false;
    private MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);
    private SessionRepository sessionRepository = KoinJavaComponent.get(SessionRepository.class);
    private ChalkingViewModel chalkingViewModel = KoinJavaComponent.get(ChalkingViewModel.class);

    /**
     * Operator setting that adds the photo button and requires at least one photo before a mark
     * can be sent.
     */
    private Boolean chalkingPhotosEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chalking);
        setTitle(getString(R.string.title_activity_chalking));
        // Read before initComponents, because initComponents decides from this flag whether the
        // photo button is shown.
        chalkingPhotosEnabled = OperatorSetting.getBooleanOperatorSetting(this, "omm_enable_chalking_photos",false);
        ViewUtils.setupUI(findViewById(R.id.parent), this);
        initComponents();

        // we don't want more than one time limit form active. Send intent to finish others
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("FinishChalkingActivity"));
        // The finish broadcast goes out before this instance registers its own receiver, so older
        // instances close and this one stays open. Registering first would make the screen finish
        // itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("FinishChalkingActivity"));

        // The repository comes from the session scope and must be assigned before
        // observeScannedBarcode and the menu callbacks use it.
        barcodeScanningRepository = sessionRepository.getSessionScope().get(BarcodeScanningRepository.class);
        observeScannedBarcode();
    }

    public void observeScannedBarcode(){
        // Removing earlier observers first keeps repeated calls from handling one scan several
        // times.
        barcodeScanningRepository.getScannedBarcode().removeObservers(this);
        barcodeScanningRepository.getScannedBarcode().observe(this, scannedBarcodeEvent -> {
            // Each scan event is consumed once: getContentIfNotHandled marks it handled, so a
            // redelivered event on re-subscription is skipped.
            if(scannedBarcodeEvent != null && !scannedBarcodeEvent.getHasBeenHandled()){
                BarcodeScan scan = scannedBarcodeEvent.getContentIfNotHandled();
                if(scan != null){
                    metricsRepository.logBarcodeScanMetric(scan,"chalking");
                    handleScan(scan);
                }
            }
        });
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
    public void onPause() {
        super.onPause();
        // Saving on every pause lets a restart or a trip to the camera or scanner screens come
        // back to the same form.
        storeChalkingData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The form is restored first, and then the mark button is re-gated, because photos may
        // have been added while the screen was paused.
        loadChalkingData();
        setMarkButtonState();
    }

    private void setMarkButtonState(){
        // With photos enabled, the mark button is dimmed to half opacity and unclickable until the
        // view model holds at least one photo. Without photos it is left untouched.
        if(chalkingPhotosEnabled){
            if(chalkingViewModel.getChalkMarkPhotos().isEmpty()){
                mark_button.setAlpha((float)0.5);
                mark_button.setClickable(false);
            }else{
                mark_button.setAlpha((float)1);
                mark_button.setClickable(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        // Pending chalk-mark photos live in the shared view model and are dropped when this screen
        // is destroyed.
        chalkingViewModel.clearChalkMarkPhotos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            hideKeyboard();
            toggle(256);
        }else if(id == R.id.menu_scan){
            barcodeScanningRepository.initiateCameraScan(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The scan menu item appears only when the repository reports that camera scanning is
        // enabled.
        menu.findItem(R.id.menu_scan).setVisible(barcodeScanningRepository.cameraBarcodeScanningEnabled());
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chalking_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void storeChalkingData() {
        // The method is read again because it can change in settings while the screen is open.
        // Only the views of that method are read.
        chalkingMethod = ParkingApplicationSettings.getChalkingMethod(this);

        JSONObject data = new JSONObject();
        try {

            if (chalkingMethod.equals("5")) {

                // Concatenating with an empty string turns the Editable into a plain String for
                // the JSON value.
                data.put(ADDRESS_NUMBER, "" + address_number.getText());
                data.put(ADDRESS_STREET, "" + address_street.getText());

            } else if (chalkingMethod.equals("1")) {

                // Spinner positions are saved, not values, so the restored index depends on the
                // spinner keeping the same item order.
                data.put(SELECTED_ADDERSS_DIRECTION_ID, address_direction.getSelectedItemPosition());
                data.put(ADDRESS_NUMBER, "" + address_number.getText());
                data.put(ADDRESS_STREET, "" + address_street.getText());

            } else if (chalkingMethod.equals("2")) {

                data.put(STREET, "" + street_street.getText());
                data.put(CROSS_STREET_1, "" + street_cross_street_1.getText());
                data.put(CROSS_STREET_2, "" + street_cross_street_2.getText());

            } else if (chalkingMethod.equals("3")) {

                // The zone is saved by spinner position, so a changed zone list can restore a
                // different zone.
                data.put(SELECTED_ZONE_ID, zone.getSelectedItemPosition());

            } else if (chalkingMethod.equals("4")) {

                data.put(ACROSS_STREET, is_across_street.getSelectedItemPosition());
                data.put(ADDRESS_NUMBER, "" + address_number.getText());
                data.put(ADDRESS_STREET, "" + address_street.getText());

            }

            // The state position is stored as a string. org.json's getInt parses numeric strings,
            // so loadChalkingData still reads it as an int.
            data.put(SELECTED_STATE_ID, "" + state.getSelectedItemPosition());
            data.put(LPN, "" + lpn.getText());

            // For an ArrayAdapter the item id equals its position, so the value read back with
            // setSelection lands on the same item.
            data.put(SELECTED_TIME_LIMIT, time_limit.getSelectedItemId());

            // The save time drives the six-hour expiry check in loadChalkingData.
            data.put(CHALKING_TIME, new Date().getTime());


        } catch (JSONException e) {
            // A JSON failure only logs. Entries already put remain, and the partial object is
            // still saved below.
            PLog.logException(TAG, e);
        }

        ParkingApplicationSettings.setChalkingData(this, data);
    }

    public void loadChalkingData() {
        chalkingMethod = ParkingApplicationSettings.getChalkingMethod(this);

        JSONObject data = ParkingApplicationSettings.getChalkingData(this);

        try {

            boolean dataHasExpired = true;

            // Expiry example: data saved at 10:00 and resumed at 15:59 is 5 h 59 min old, which is
            // under SIX_HOURS, so it is restored. At 16:00 the age equals SIX_HOURS and the data
            // is treated as expired. Missing CHALKING_TIME also counts as expired.
            if (data.has(CHALKING_TIME) && (new Date().getTime() - data.getLong(CHALKING_TIME)) < SIX_HOURS) {
                dataHasExpired = false;
            }

            if (!dataHasExpired) {

                // Methods "1" and "5" share this branch. Method "5" never saves a direction, so
                // the has check skips it.
                if (chalkingMethod.equals("1") || chalkingMethod.equals("5")) {

                    if (data.has(SELECTED_ADDERSS_DIRECTION_ID)) {
                        int select_address_direction_id = data.getInt(SELECTED_ADDERSS_DIRECTION_ID);
                        address_direction.setSelection(select_address_direction_id);
                    }

                    if (data.has(ADDRESS_NUMBER)) {
                        String add_num = data.getString(ADDRESS_NUMBER);
                        address_number.setText(add_num);
                    }

                    if (data.has(ADDRESS_STREET)) {
                        String add_street = data.getString(ADDRESS_STREET);
                        address_street.setText(add_street);
                    }

                } else if (chalkingMethod.equals("2")) {

                    if (data.has(STREET)) {
                        String street_street_value = data.getString(STREET);
                        street_street.setText(street_street_value);
                    }

                    if (data.has(CROSS_STREET_1)) {
                        String cross_s_1 = data.getString(CROSS_STREET_1);
                        street_cross_street_1.setText(cross_s_1);
                    }

                    if (data.has(CROSS_STREET_2)) {
                        String cross_s_2 = data.getString(CROSS_STREET_2);
                        street_cross_street_2.setText(cross_s_2);
                    }

                } else if (chalkingMethod.equals("3")) {

                    if (data.has(SELECTED_ZONE_ID)) {
                        int selected_zone_id = data.getInt(SELECTED_ZONE_ID);
                        zone.setSelection(selected_zone_id);

                    }

                } else if (chalkingMethod.equals("4")) {

                    if (data.has(ADDRESS_STREET)) {
                        String address_street_s = data.getString(ADDRESS_STREET);
                        address_street.setText(address_street_s);
                    }

                    if (data.has(ACROSS_STREET)) {
                        is_across_street.setSelection(data.getInt(ACROSS_STREET));
                    }
                    if (data.has(ADDRESS_NUMBER)) {
                        String address_number_s = data.getString(ADDRESS_NUMBER);
                        address_number.setText(address_number_s);
                    }

                }

                // The time-limit position saved here overrides the selection initComponents took
                // from settings.
                if (data.has(SELECTED_TIME_LIMIT)) {
                    int timeLimit = data.getInt(SELECTED_TIME_LIMIT);
                    time_limit.setSelection(timeLimit);
                }

                // handleScan has already set the plate and state before onResume runs. Restoring
                // the saved values here would overwrite the scan, so they are skipped once and the
                // flag is cleared.
                if (resumingFromScan) {
                    // ignore these details if we just returned from a item scan
                    resumingFromScan = false;
                } else {
                    if (data.has(SELECTED_STATE_ID)) {
                        int selected_state_id = data.getInt(SELECTED_STATE_ID);
                        state.setSelection(selected_state_id);
                    }

                    if (data.has(LPN)) {
                        String lpn_value = data.getString(LPN);
                        lpn.setText(lpn_value);
                    }
                }

            }

        } catch (JSONException e) {
            PLog.logException(TAG, e);
        }

    }

    public void initComponents() {

        address_holder = (LinearLayout)findViewById(R.id.address_holder);
        street_holder = (LinearLayout)findViewById(R.id.street_holder);
        zone_holder = (LinearLayout)findViewById(R.id.zone_holder);

        // All three location blocks start hidden, and only the block for the current method is
        // shown below.
        address_holder.setVisibility(View.GONE);
        street_holder.setVisibility(View.GONE);
        zone_holder.setVisibility(View.GONE);
        scofflawHit = false;
        // Loaded before the auto-complete adapters are built, because they wrap this same list.
        streetArray = ParkingApplicationSettings.getChalkingStreets(this);

        chalkingMethod = ParkingApplicationSettings.getChalkingMethod(this);

        // Records which location block is shown, so that the vehicle block can be placed below it.
        int use_holder_id = -1;

        if (chalkingMethod.equals("1")) {
            PLog.i(TAG, "The chalking method is set to address");
            address_holder.setVisibility(View.VISIBLE);
            use_holder_id = R.id.address_holder;

            address_direction = ((Spinner) findViewById(R.id.address_direction));
            address_number = ((EditText) findViewById(R.id.address_number));
            address_street = ((PPAutoCompleteTextView) findViewById(R.id.address_street));

            address_number.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // setupTextField and setupStreetAutoComplete both configure and return the same view.
            // The reassignment keeps the field pointing at it.
            address_street = setupTextField(address_street);

            // Direction choices in fixed order. The saved position maps 0 to N, 1 to S, 2 to E and
            // 3 to W, and markVehicle sends the selected text.
            ArrayList<String> dirArray = new ArrayList<String>();
            dirArray.add("N");
            dirArray.add("S");
            dirArray.add("E");
            dirArray.add("W");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.chalking_spinner_item, dirArray);
            dataAdapter.setDropDownViewResource(R.layout.spinner_row);
            address_direction.setAdapter(dataAdapter);

            address_street = setupStreetAutoComplete(address_street);


        } else if (chalkingMethod.equals("2")) {
            PLog.i(TAG, "The chalking method is set to street");
            street_holder.setVisibility(View.VISIBLE);
            use_holder_id = R.id.street_holder;

            street_street = ((PPAutoCompleteTextView) findViewById(R.id.street_street));
            street_cross_street_1 = ((PPAutoCompleteTextView) findViewById(R.id.street_cross_street_1));
            street_cross_street_2 = ((PPAutoCompleteTextView) findViewById(R.id.street_cross_street_2));

            street_street = setupTextField(street_street);
            street_cross_street_1 = setupTextField(street_cross_street_1);
            street_cross_street_2 = setupTextField(street_cross_street_2);

            street_street = setupStreetAutoComplete(street_street);
            street_cross_street_1 = setupStreetAutoComplete(street_cross_street_1);
            street_cross_street_2 = setupStreetAutoComplete(street_cross_street_2);

            // These right-focus links let setupTextField's focusSearch step from street to cross
            // street 1 to cross street 2 after a suggestion is picked.
            street_street.setNextFocusRightId(R.id.street_cross_street_1);
            street_cross_street_1.setNextFocusRightId(R.id.street_cross_street_2);

        } else if (chalkingMethod.equals("3")) {
            PLog.i(TAG, "The chalking method is set to zone");
            zone_holder.setVisibility(View.VISIBLE);
            use_holder_id = R.id.zone_holder;

            zone = ((Spinner) findViewById(R.id.zone));
            ArrayList<Zone> zones = TicketUtils.getZoneList(this,true);
            ArrayAdapter<Zone> dataAdapter = new ArrayAdapter<Zone>(this,
                R.layout.chalking_spinner_item, zones);
            dataAdapter.setDropDownViewResource(R.layout.spinner_row);
            // Zone positions are what storeChalkingData saves, and the selected Zone object
            // becomes selectedZone for the ticket.
            zone.setAdapter(dataAdapter);

        } else if (chalkingMethod.equals("5")) {
            PLog.i(TAG, "The chalking method is set to number and street");
            // Method "5" reuses the address views but hides the direction spinner. resetErrors and
            // markVehicle skip it for this method.
            address_direction = ((Spinner) findViewById(R.id.address_direction));
            address_number = ((EditText) findViewById(R.id.address_number));
            address_street = ((PPAutoCompleteTextView) findViewById(R.id.address_street));

            address_number.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            address_street = setupTextField(address_street);
            address_direction.setVisibility(View.GONE);

            address_holder.setVisibility(View.VISIBLE);
            use_holder_id = R.id.address_holder;

            address_street = setupStreetAutoComplete(address_street);

        } else if (chalkingMethod.equals("4")) {
            PLog.i(TAG, "The chalking method is set to number and street");
            address_direction = ((Spinner) findViewById(R.id.address_direction));
            // Method "4" swaps the direction spinner for an across-street spinner. Position 0 is a
            // single space, which trims to empty and means not across; "Across Street" makes
            // markVehicle send direction "A".
            is_across_street = ((Spinner) findViewById(R.id.is_across_street));
            address_number = ((EditText) findViewById(R.id.address_number));
            address_street = ((PPAutoCompleteTextView) findViewById(R.id.address_street));

            address_number.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            address_street = setupTextField(address_street);

            address_holder.setVisibility(View.VISIBLE);
            use_holder_id = R.id.address_holder;
            address_direction.setVisibility(View.GONE);
            is_across_street.setVisibility(View.VISIBLE);

            ArrayList<String> data = new ArrayList<String>();
            data.add(" ");
            data.add("Across Street");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.chalking_spinner_item, data);
            dataAdapter.setDropDownViewResource(R.layout.spinner_row);
            is_across_street.setAdapter(dataAdapter);

            address_street = setupStreetAutoComplete(address_street);



        } else {
            PLog.e(TAG, "The chalking method could not be identified");
        }

        vehicle_holder = ((LinearLayout) findViewById(R.id.vehicle_holder));
        RelativeLayout.LayoutParams theLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placing the vehicle block below whichever location block is visible keeps it from
        // overlapping that block.
        theLayoutParams.addRule(RelativeLayout.BELOW, use_holder_id);
        vehicle_holder.setLayoutParams(theLayoutParams);

        state = ((Spinner) findViewById(R.id.state));
        stateArray = TicketUtils.getStateList(this);
        ArrayAdapter<State> dataAdapter = new ArrayAdapter<State>(this,
            R.layout.chalking_spinner_item, stateArray);
        dataAdapter.setDropDownViewResource(R.layout.spinner_row);
        state.setAdapter(dataAdapter);

        // Runs after the adapter is set, because it selects by position within stateArray.
        setDefaultState();

        lpn = ((EditText) findViewById(R.id.lpn));
        lpn.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lpn.setFocusableInTouchMode(true);
        // Done on the plate keyboard marks the vehicle just like the mark button, and only while
        // that button is clickable.
        lpn.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mark_button.isClickable()) {
                        markVehicle();
                    }
                    return true;
                }
                return false;
            }
        });

        // setup time limits
        time_limit = ((Spinner) findViewById(R.id.time_limit));
        // Time limits are listed in the order settings return them. The last chosen position is
        // restored from settings.
        ArrayList<ChalkingTimeLimit> timeLimits = ParkingApplicationSettings.getChalkingTimeLimits(this);
        ArrayAdapter<ChalkingTimeLimit> timeLimitAdapter = new ArrayAdapter<ChalkingTimeLimit>(this,
            R.layout.chalking_spinner_item, timeLimits);
        timeLimitAdapter.setDropDownViewResource(R.layout.spinner_row);
        time_limit.setAdapter(timeLimitAdapter);
        time_limit.setSelection(ParkingApplicationSettings.getSelectedChalkingTimeLimitId(this));
        // Each selection, including the first one the spinner reports after setup, is written back
        // to settings, so the next chalking screen starts on the same limit.
        time_limit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected (AdapterView < ? > parent, View view,int position, long id) {
                ParkingApplicationSettings.setSelectedChalkingTimeLimitId(ChalkingActivity.this, time_limit.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected (AdapterView < ? > parent){

            }
        });

        keyboard_down = (ImageView)findViewById(R.id.keyboard_down);

        loader = (ProgressBar) findViewById(R.id.loader);
        // The loader starts hidden with the keyboard icon visible, until markVehicle starts a
        // request.
        changeLoaderVisibility(false);

        mark_button = ((Button) findViewById(R.id.mark_button));
        mark_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                markVehicle();
            }
        });

        chalking_action_holder = (LinearLayout) findViewById(R.id.chalking_action_holder);
        // The ticket action stays hidden until a response contains at least one match over its
        // limit.
        chalking_action_holder.setVisibility(View.GONE);

        issue_ticket = ((Button) findViewById(R.id.issue_ticket));
        issue_ticket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                issueTicket();
            }
        });
        chalking_match_box = (LinearLayout) findViewById(R.id.chalking_match_box);
        chalking_message = (TextView) findViewById(R.id.chalking_message);
        // Shows the starting prompt until the first response replaces it with a match summary.
        chalking_message.setText(getString(R.string.mark_vehicle_begin_message));
        chalkingMatches = new ArrayList<ChalkingMatch>();

        select_stem_view = (TireStemSelectView) findViewById(R.id.select_stem_view);
        select_stem_view_holder = (LinearLayout) findViewById(R.id.select_stem_view_holder);
        // The inline stem view only displays the chosen sector. Choosing happens in the popup
        // opened by selectStemClicked.
        enableStemPosition = ParkingApplicationSettings.isChalkingStemPositionEnabled(this);
        if (enableStemPosition) {
            select_stem_view.setLineStroke(2);
            select_stem_view.setSelectable(false);
            select_stem_view_holder.setVisibility(View.VISIBLE);
            setTireStemPosition();
        } else {
            select_stem_view_holder.setVisibility(View.GONE);
        }
        if(chalkingPhotosEnabled){
            // The photo button opens the camera screen, and setMarkButtonState re-checks the photo
            // count when this screen resumes.
            Button photoButton = (Button) findViewById(R.id.photos_button);
            photoButton.setVisibility(View.VISIBLE);
            photoButton.setOnClickListener(view -> {
                Intent intent = new Intent(ChalkingActivity.this, ChalkingCameraActivity.class);
                startActivity(intent);
            });
        }else{
            findViewById(R.id.photos_button).setVisibility(View.GONE);
        }

    }

    private void setTireStemPosition() {
        // Copies selectedStemSector to the inline view. markVehicle validates the view's sector,
        // so both values must stay in step.
        select_stem_view.setSector(selectedStemSector);
    }

    private void setDefaultState() {

        // The default id is parsed inside the loop. A non-numeric setting logs one exception per
        // state and leaves the selection unchanged; otherwise the first state whose id matches is
        // selected.
        String defaultStateId = ParkingApplicationSettings.getDefaultStateId(this);
        for (int i = 0; i < stateArray.size(); i++) {
            try {
                State state = stateArray.get(i);
                if (state.getId() == Integer.parseInt(defaultStateId)) {
                    this.state.setSelection(i);
                    break;
                }
            } catch (NumberFormatException e) {
                PLog.logException(TAG, e);
            }
        }
    }

    public void handleScan(BarcodeScan scan) {
        // Fills the plate from the scan and then selects the first state whose abbreviation
        // matches it, ignoring case. With no match the current state stays selected.
        lpn.setText(scan.getLpn());

        for (int i = 0; i < stateArray.size(); i++ ) {
            if (stateArray.get(i).getAbbr().equalsIgnoreCase(scan.getStateAbbreviation())) {
                state.setSelection(i);
                break;
            }
        }
        // The bundle is kept for issueTicket. The flag stops the next restore from overwriting the
        // plate and state set here.
        autoFillBundle = barcodeScanningRepository.buildAutoFillBundle(scan);
        resumingFromScan = true;
    }

    @Override
    public void handleResponse(JSONObject response, ServerCalls.CallType callType) {
        // The loader is hidden for every reply. Only MARK_VEHICLE replies are processed further.
        changeLoaderVisibility(false);

        switch (callType) {
            case MARK_VEHICLE:
                markVehicleResponse(response);
                break;
        }
    }

    @Override
    public void handleError(Throwable t, String errorMessage) {
        // Any request failure hides the loader, logs the cause and shows the shared API error
        // dialog. No form state is changed.
        changeLoaderVisibility(false);

        PLog.e(TAG, "API Error - " + t.getMessage(), new IOException(t));
        ViewUtils.showAPIErrorDialog(ChalkingActivity.this);
    }

    private void issueTicket() {
        // If the helper asks for GPS to be turned on, the ticket is not opened yet.
        // handleGPSTurnedOn calls this method again once GPS is on.
        if(mParkingHelper.shouldTurnOnGPS()){
            return;
        }

        // let's load this chalking mark data into the ticketing form
        Bundle ticketData;
        // The scanned fields are copied into the ticket only when the last marked plate equals the
        // scanned plate, ignoring case, so data from another vehicle is not carried over.
        if (autoFillBundle != null && lastChalkingMark.getLPN().equalsIgnoreCase(autoFillBundle.getString("lpn"))) {
            ticketData = new Bundle(autoFillBundle);
        } else {
            ticketData = new Bundle();
        }

        // The mark's own state and plate are written after the copy, so they win over any values
        // from the scan bundle.
        ticketData.putString("stateAbbr", lastChalkingMark.getLPNStateAbbreviation());
        ticketData.putString("lpn", lastChalkingMark.getLPN());

        ticketData.putInt("firstChalkingMarkId", firstMarkId);
        ticketData.putInt("chalkingMarkId", lastChalkingMark.getId());

        ticketData.putBoolean("scofflawHit", scofflawHit);


        // Both strings are non-empty only while an over-limit match is selected in
        // updateChalkingMatches, so otherwise no match data goes to the ticket.
        if (!chalkingMatchDate.isEmpty() && !chalkingMatchTimeLimit.isEmpty()){
            ticketData.putString("chalkingMatchDate", chalkingMatchDate);
            ticketData.putString("chalkingMatchTimeLimit", chalkingMatchTimeLimit);
            ticketData.putInt("chalkingMatchDifference", chalkingMatchDifference);
        }

        // The street text is read from the live field, not from the mark, so edits made after
        // marking carry over.
        if (chalkingMethod.equals("2")) {
            ticketData.putString("street", street_street.getText().toString().trim());
        }

        if (chalkingMethod.equals("1") || chalkingMethod.equals("5") || chalkingMethod.equals("4")) {
            ticketData.putString("street", address_street.getText().toString().trim());
        }

        String operatorId = ParkingApplicationSettings.getOperatorId(this);

        // For these two operator ids, location parts of the mark are copied into the form's
        // user-defined fields, using a different slot layout for each.
        if (operatorId.equals("280")) {
            ticketData.putString("userDef1", lastChalkingMark.getAddressNumber());
            ticketData.putString("userDef2", lastChalkingMark.getAddressStreet());
            ticketData.putString("userDef3", lastChalkingMark.getAddressFullDirection());
        } else if (operatorId.equals("172")) {
            ticketData.putString("userDef5", lastChalkingMark.getStreetStreet());
            ticketData.putString("userDef3", lastChalkingMark.getStreetCrossStreet1());
            ticketData.putString("userDef4", lastChalkingMark.getStreetCrossStreet2());
        }
        // selectedZone is set only by a zone-method mark, and stays null for other methods until
        // then.
        mParkingHelper.openTicketingActivity(ticketData, selectedZone, null);
    }

    /**
     * Clears old results, validates the form for the current method and, if every check passes,
     * sends a mark and resets the plate for the next vehicle. Invalid fields get an error
     * background, and focus lands on the last one checked, which is the plate when that is empty.
     */
    private void markVehicle() {
        metricsRepository.logCountMetric("chalking.mark");
        resetErrors();
        changeLoaderVisibility(true);
        chalking_match_box.removeAllViews();
        chalking_action_holder.setVisibility(View.GONE);
        scofflawHit = false;
        boolean has_errors = false;

        int markStreetId = 0;

        int markZoneId = 0;
        String markStreet = "";
        String markADirection = "";
        String markANumber = "";

        String markSingleStreet = "";
        String markCrossStreetOne = "";
        String markCrossStreetTwo = "";

        int markSingleStreetId = 0;
        int markCrossStreetOneId = 0;
        int markCrossStreetTwoId = 0;

        // Methods "1", "4" and "5" all read a house number and a street. They differ only in how
        // the direction value is formed.
        if (chalkingMethod.equals("1") || chalkingMethod.equals("5")  || chalkingMethod.equals("4")) {


            markANumber = address_number.getText().toString().trim();
            markStreet = address_street.getText().toString().trim();


            // Method "1" sends the spinner text, such as "N". Method "4" sends "A" when the across
            // entry is chosen and an empty string otherwise. Method "5" leaves it empty.
            if (!chalkingMethod.equals("5")) {
                if (!chalkingMethod.equals("4")) {
                    markADirection = address_direction.getSelectedItem().toString().trim();
                } else {
                    String isAcross = is_across_street.getSelectedItem().toString().trim();
                    if (!isAcross.equals("")) {

                        markADirection = "A";
                    }
                }
            }

            // The whole list is scanned, so the last street whose name matches ignoring case
            // supplies the id. An id of 0 means the typed text is not a known street.
            for (int i = 0; i < streetArray.size(); i++) {
                ChalkingStreet street = streetArray.get(i);
                if (street.getName().equalsIgnoreCase(markStreet)) {
                    markStreetId = street.getId();
                }
            }

            // The street is checked before the number, so when both are wrong the number field
            // ends up focused.
            if (markStreetId == 0) {

                address_street.requestFocus();
                has_errors = true;
                updateBackgroundResourceWithRetainedPadding(address_street,
                    R.drawable.chalking_error_background_top);

            }
            if (markANumber.isEmpty()) {

                address_number.requestFocus();
                has_errors = true;
                updateBackgroundResourceWithRetainedPadding(address_number,
                    R.drawable.chalking_error_background_top);

            }

        } else if (chalkingMethod.equals("2")) {

            markSingleStreet = street_street.getText().toString().trim();
            markCrossStreetOne = street_cross_street_1.getText().toString().trim();
            markCrossStreetTwo = street_cross_street_2.getText().toString().trim();

            // getValidStreetId returns 0 for any name that is not in streetArray, which flags that
            // field below.
            markSingleStreetId = getValidStreetId(markSingleStreet);
            markCrossStreetOneId = getValidStreetId(markCrossStreetOne);
            markCrossStreetTwoId = getValidStreetId(markCrossStreetTwo);

            // The fields are checked from last to first, so the final requestFocus leaves focus on
            // the topmost invalid field.
            if (markCrossStreetTwoId == 0) {

                street_cross_street_2.requestFocus();
                has_errors = true;
                updateBackgroundResourceWithRetainedPadding(street_cross_street_2,
                    R.drawable.chalking_error_background_top);
            }
            if (markCrossStreetOneId == 0) {

                street_cross_street_1.requestFocus();
                has_errors = true;
                updateBackgroundResourceWithRetainedPadding(street_cross_street_1,
                    R.drawable.chalking_error_background_top);
            }
            if (markSingleStreetId == 0) {

                street_street.requestFocus();
                has_errors = true;
                updateBackgroundResourceWithRetainedPadding(street_street,
                    R.drawable.chalking_error_background_top);
            }
        } else if (chalkingMethod.equals("3")) {

            // Zone mode has no validation step. With nothing selected, the zone id stays 0 and
            // selectedZone keeps its earlier value.
            Zone zone_selection = (Zone) zone.getSelectedItem();
            if (zone_selection != null) {
                selectedZone = zone_selection;
                markZoneId = zone_selection.getId();
            }
        }

        String markLPN = lpn.getText().toString().trim();

        // State and time limit are taken as selected without any check.
        State mark_state = (State) state.getSelectedItem();
        ChalkingTimeLimit mark_time_limit = (ChalkingTimeLimit) time_limit.getSelectedItem();

        if (markLPN.isEmpty()) {

            lpn.requestFocus();
            has_errors = true;
            updateBackgroundResourceWithRetainedPadding(lpn,
                R.drawable.chalking_error_background);

        }

        // When stem positions are enabled, sector 0 means none was chosen, which blocks the mark.
        // Only the holder background shows this error.
        if (enableStemPosition && select_stem_view.getSelectedSector() == 0) {

            has_errors = true;
            updateBackgroundResourceWithRetainedPadding(select_stem_view_holder,
                R.drawable.chalking_error_background_bottom);

        }

        if (!has_errors) {

            chalking_message.setText(getString(R.string.activity_chalking_searching));

            // Fields for the other chalking methods keep their defaults of an empty string or 0.
            ChalkingMark mark = new ChalkingMark();
            mark.setAddressDirection(markADirection);
            mark.setAddressNumber(markANumber);
            mark.setAddressStreet(markStreet);
            mark.setAddressStreetId(markStreetId);

            mark.setStreetStreet(markSingleStreet);
            mark.setStreetCrossStreet1(markCrossStreetOne);
            mark.setStreetCrossStreet2(markCrossStreetTwo);
            mark.setStreetStreetId(markSingleStreetId);
            mark.setStreetCrossStreet1Id(markCrossStreetOneId);
            mark.setStreetCrossStreet2Id(markCrossStreetTwoId);
            mark.setZoneId(markZoneId);

            mark.setLPNStateId(mark_state.getId());
            mark.setLPNStateAbbreviation(mark_state.getAbbr());
            mark.setLPN(markLPN);

            mark.setTimeLimitId(mark_time_limit.getId());

            mark.setStemPosition(selectedStemSector);

            // Saved before the request so that the response can attach its id and the match
            // summary can name this plate.
            lastChalkingMark = mark;

            // The state returns to the default and the stem and plate are cleared, ready for the
            // next vehicle. The location fields stay filled, since nearby vehicles usually share
            // them.
            setDefaultState();

            // Clear the lpn input
            selectedStemSector = 0;
            setTireStemPosition();
            lpn.setText("");
            lpn.requestFocus();

            // With photos required, the next mark waits for new photos. setMarkButtonState
            // re-enables the button on resume.
            if(chalkingPhotosEnabled){
                mark_button.setAlpha((float)0.5);
                mark_button.setClickable(false);
            }

            // call mark vehicle
            String operatorUserId = ParkingApplicationSettings.getOperatorUserId(this);
            String operatorId = ParkingApplicationSettings
                .getOperatorId(this);
            String session_key = ParkingApplicationSettings.getSessionKey(this);

            // The request runs without waiting here. Its reply comes back through handleResponse,
            // or through handleError on failure.
            ServerCalls.makeCommonInstance(this).markVehicle(mark, operatorId, operatorUserId, session_key);

        } else {
            // Validation failed, so no request is sent and the loader is hidden right away.
            changeLoaderVisibility(false);
        }
    }

    /**
     * Returns the first state with the given id, or null when none has it.
     */
    private State getStateFromId(int state_id) {
        State c_state;
        for (int i = 0; i < stateArray.size(); i++) {
            c_state = stateArray.get(i);
            if (c_state.getId() == state_id) {
                return c_state;
            }
        }

        return null;
    }

    /**
     * Restores the normal backgrounds that markVehicle may have swapped for error ones. Zone mode
     * has no location field to reset.
     */
    private void resetErrors() {
        updateBackgroundResourceWithRetainedPadding(lpn, R.drawable.chalking_background);
        updateBackgroundResourceWithRetainedPadding(select_stem_view_holder, R.drawable.chalking_background_bottom);
        if (chalkingMethod.equals("1") || chalkingMethod.equals("5") || chalkingMethod.equals("4")) {
            if (!chalkingMethod.equals("5")) {
                updateBackgroundResourceWithRetainedPadding(address_direction, R.drawable.chalking_background_top);
            }
            updateBackgroundResourceWithRetainedPadding(address_number, R.drawable.chalking_background_top);
            updateBackgroundResourceWithRetainedPadding(address_street, R.drawable.chalking_background_top);
        } else if (chalkingMethod.equals("2")) {
            updateBackgroundResourceWithRetainedPadding(street_street, R.drawable.chalking_background_top);
            updateBackgroundResourceWithRetainedPadding(street_cross_street_1, R.drawable.chalking_background_top);
            updateBackgroundResourceWithRetainedPadding(street_cross_street_2, R.drawable.chalking_background_top);
        } else if (chalkingMethod.equals("3")) {

        }
    }

    /**
     * Only a status of 200 is processed. The matches are parsed and their photo links requested,
     * the mark gets its server id, pending photos are uploaded under that id, and then the cards
     * are drawn. Any parsing failure logs and stops at the step where it happened.
     */
    private void markVehicleResponse(JSONObject response) {
        try {
            int markStatus = response.getInt("status");
            if (markStatus == 200) {
                ChalkingMatch match;
                chalkingMatches.clear();
                JSONArray markData = response.getJSONArray("data");
                for (int i = 0; i < markData.length(); i++) {
                    match = new ChalkingMatch(markData.getJSONObject(i));
                    chalkingMatches.add(match);
                    chalkingViewModel.getLinksToUploadedChalkingPhotos(match.getId());
                }
                // The id is read after all matches are parsed. A missing id throws and skips the
                // upload and the redraw.
                int markId = response.getInt("id");
                lastChalkingMark.setId(markId);

                SessionRepository sessionRepository = KoinJavaComponent.get(SessionRepository.class);
                ChalkingRepository chalkingRepository = sessionRepository.getSessionScope().get(ChalkingRepository.class);
                // Photos taken before this mark are uploaded under the new mark id, within the
                // current session.
                chalkingRepository.uploadChalkingPhotos(sessionRepository.getSessionScope().getId(), markId);

                updateChalkingMatches();

                // The scofflaw block is optional. Its absence or a bad field only logs, after the
                // matches are already on screen.
                try {
                    JSONObject plateNotification = response.getJSONObject("scofflaw");
                    boolean scofflawHit = plateNotification.getBoolean("hit");

                    if (scofflawHit) {
                        // The local variable shadows the field, so the field is assigned
                        // explicitly through this.
                        this.scofflawHit = true;
                        PLog.i(TAG, "We found a hit on the plate notification from the markvehicle response");
                        showPlateNotificationDialog(plateNotification.getString("title"), plateNotification.getString("message"));

                    } else {
                        PLog.i(TAG, "No plate notification was returned from the markvehicle response");

                    }
                } catch (Exception e) {
                    PLog.i(TAG, "Couldn't find plate notification was from the markvehicle response");
                }

            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
    }

    private void showPlateNotificationDialog(String title, String message) {
        PLog.i(TAG, "Showing Plate Notification Dialog | title:" + title + " | message:" + message);
        // The dialog is shown only when both title and message are non-empty. Otherwise the call
        // only logs.
        if (!title.isEmpty() && !message.isEmpty()) {
            DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismissPlateNotificationDialog();
                }
            };

            plateNotificationDialog = new AlertDialog.Builder(this).create();
            plateNotificationDialog.setCancelable(true);
            plateNotificationDialog.setTitle(title);
            plateNotificationDialog.setMessage(message);
            plateNotificationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", okClickListener);
            plateNotificationDialog.show();
        }
    }


    private void dismissPlateNotificationDialog() {
        try {
            // Dismissal is skipped when no dialog exists or it is already closed. Any exception
            // from dismiss is ignored.
            if( plateNotificationDialog != null && plateNotificationDialog.isShowing() ) {
                plateNotificationDialog.dismiss();
            }
        } catch ( Exception ignore ) { }
    }

    /**
     * Draws one card per match and writes the summary line. It also selects the first over-limit
     * match as the ticket default, picks firstMarkId, and shows the ticket button only if some
     * match is over its limit.
     */
    private void updateChalkingMatches() {
        chalking_match_box.removeAllViews();
        chalkingLayoutList = new ArrayList<LinearLayout>();
        chalkingMatchDate = "";
        chalkingMatchTimeLimit = "";
        chalkingMatchDifference = 0;
        State markState = getStateFromId(lastChalkingMark.getLPNStateId());
        String hf = "No";
        String s = "es";
        // Summary example: 2 matches for plate ABC123 gives "Found <b>2</b> matches for <b>(XX)
        // ABC123</b>", 1 match drops the "es", and none gives "No matches". XX stands for the
        // state abbreviation.
        if (!chalkingMatches.isEmpty()) {
            hf = "Found <b>" + Integer.toString(chalkingMatches.size()) + "</b>";
            if (chalkingMatches.size() == 1)
                s = "";
        }
        chalking_message.setText(Html.fromHtml(hf + " match" + s + " for <b>(" + markState.getAbbr() + ") "
            + lastChalkingMark.getLPN() + "</b>"));

        if (chalkingMatches.isEmpty()) {
            chalking_action_holder.setVisibility(View.GONE);
        } else {
            firstMarkId = 0;
            int markOver = 0;
            for (int i = 0; i < chalkingMatches.size(); i++) {
                final TextView lastMarkedText;
                final TextView timeLimitText;
                TextView tireStemTextView = null;
                final ChalkingMatch match = chalkingMatches.get(i);
                // A positive difference from the limit means over the limit. Zero or negative
                // means under, and such a card cannot be selected.
                boolean over = (match.getDiffLimit() > 0);
                Drawable match_drawable = getResources().getDrawable(R.drawable.chalking_match);
                if (over) {
                    match_drawable = getResources().getDrawable(R.drawable.chalking_match_over);
                    // the first match over the limit starts out selected
                    if (markOver == 0) {
                        chalkingMatchDate = match.getCreatedFull();
                        chalkingMatchTimeLimit = match.getTimeLimitName();
                        chalkingMatchDifference = match.getDiffLimit();
                        match_drawable = getResources().getDrawable(R.drawable.chalking_match_selected);
                    }
                    // Example: differences of 10, 30 and -5 select the first card as the ticket
                    // default, while markOver rises from 10 to 30 and firstMarkId becomes the id
                    // of the second match.
                    if(markOver == 0 || match.getDiffLimit() > markOver){
                        markOver = match.getDiffLimit();
                        firstMarkId = match.getId();
                    }
                }

                lastMarkedText = new TextView(this);
                lastMarkedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                lastMarkedText.setTextColor(Color.parseColor("#333333"));
                // The plural flag is reused here for minutes: 1 gives "minute", and every other
                // count gives "minutes".
                s = "";
                if (match.getElapsedMinutes() != 1)
                    s = "s";
                lastMarkedText.setText("Last marked " + match.getElapsedMinutes() + " minute" + s + " ago at "
                    + match.getCreatedFull());
                timeLimitText = new TextView(this);
                String di = "Under ";
                if (over)
                    di = "Over ";
                timeLimitText.setTextColor(Color.parseColor("#6a6a6a"));
                // The absolute value keeps the sign out of the text. A difference of -15 reads
                // "Under <limit name> by 15 minutes".
                timeLimitText.setText(di + match.getTimeLimitName() + " by " + Math.abs(match.getDiffLimit()) + " minutes");
                String textTop = "Marked by " + match.getOfficer();
                // The location line uses the same method code as the form. An unknown code shows
                // only the officer.
                if (chalkingMethod.equals("1")) {
                    textTop += " going " + match.getDirection() + " on " + match.getStreetNumber() + " "
                        + match.getStreetName();
                } else if (chalkingMethod.equals("2")) {
                    textTop += " on " + match.getStreetName() + " (" + match.getCrossStreet1Name() + "/"
                        + match.getCrossStreet2Name() + ")";
                } else if (chalkingMethod.equals("3")) {
                    textTop += " in " + match.getZoneName();
                } else if (chalkingMethod.equals("5") || chalkingMethod.equals("4")) {
                    textTop += " on " + match.getStreetNumber() + " " + match.getStreetName();
                }
                final TextView markedByText = new TextView(this);
                markedByText.setTextColor(Color.parseColor("#6a6a6a"));
                markedByText.setText(textTop);
                // The warning appears only when both the match and this mark have a recorded
                // sector and the two sectors differ.
                if (enableStemPosition) {
                    int lastMarkedStemPosition = lastChalkingMark.getStemPosition();
                    if (match.getStemPosition() != 0 && lastMarkedStemPosition != 0
                        && match.getStemPosition() != lastMarkedStemPosition) {
                        tireStemTextView = new TextView(this);
                        tireStemTextView.setText("Stem position doesn't match what was just marked");
                        tireStemTextView.setTextColor(Color.rgb(130, 0, 0));
                    }
                }

                // Copied to final locals so the click listener can use this match's values.
                final boolean selectable = over;
                final boolean showStemPosition = enableStemPosition && match.getStemPosition() != 0;
                final LinearLayout newLayout = new LinearLayout(this);
                LinearLayout.LayoutParams theParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                theParams.setMargins(0, 0, 0, 0);
                newLayout.setOrientation(LinearLayout.VERTICAL);
                newLayout.setLayoutParams(theParams);
                newLayout.setPadding(25, 20, 25, 20);
                chalkingLayoutList.add(newLayout);
                newLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Selecting an over-limit card clears the previous selection, highlights
                        // this card and makes its match the one sent to the ticket.
                        if (selectable) {
                            for (int d = 0; d < chalkingLayoutList.size(); d++) {
                                LinearLayout current = chalkingLayoutList.get(d);
                                // Backgrounds are compared by drawable constant state, because
                                // each getDrawable call returns a new object.
                                if (current.getBackground().getConstantState()
                                    .equals(getResources().getDrawable(R.drawable.chalking_match_selected)
                                        .getConstantState())) {
                                    ViewUtils.setBackgroundDrawable(current,
                                        getResources().getDrawable(R.drawable.chalking_match_over));
                                }
                            }
                            ViewUtils.setBackgroundDrawable(newLayout,
                                getResources().getDrawable(R.drawable.chalking_match_selected));
                            chalkingMatchDate = match.getCreatedFull();
                            chalkingMatchTimeLimit = match.getTimeLimitName();
                            chalkingMatchDifference = match.getDiffLimit();
                        }
                        // A card with a recorded stem opens a read-only stem popup. Otherwise,
                        // with photos enabled, it opens the photo viewer for that match if the
                        // view model holds its photos.
                        if (showStemPosition) {
                            showTireStemPopup(match.getStemPosition(), false);
                        } else if(chalkingPhotosEnabled && chalkingViewModel.chalkMarkHasPhotos(match.getId())){
                            Intent intent = new Intent(ChalkingActivity.this, ChalkingPhotoViewActivity.class);
                            intent.putExtra("chalkMarkId", match.getId());
                            startActivity(intent);
                        }
                    }
                });
                ViewUtils.setBackgroundDrawable(newLayout, match_drawable);
                newLayout.addView(lastMarkedText);
                newLayout.addView(timeLimitText);
                newLayout.addView(markedByText);

                if (tireStemTextView != null) {
                    newLayout.addView(tireStemTextView);
                }

                chalking_match_box.addView(newLayout);


            }

            // markOver is above zero only when at least one match is over its limit.
            if (markOver != 0)
                chalking_action_holder.setVisibility(View.VISIBLE);

        }
    }

    private void changeLoaderVisibility(boolean activity) {
        // Swaps the keyboard icon and the spinner, so exactly one of them is visible while a
        // request runs or after it ends.
        keyboard_down.setVisibility(activity ? View.GONE : View.VISIBLE);
        loader.setVisibility(activity ? View.VISIBLE : View.GONE);
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the plate field's window token, which is valid for the whole screen.
        imm.hideSoftInputFromWindow(lpn.getWindowToken(), 0);

    }

    /**
     * Returns the id of the first street whose name matches ignoring case, or 0 when none does.
     * Callers treat 0 as invalid.
     */
    private int getValidStreetId(String street) {
        for (int i = 0; i < streetArray.size(); i++) {
            if (streetArray.get(i).getName().equalsIgnoreCase(street)) {
                return streetArray.get(i).getId();
            }
        }
        return 0;
    }

    private PPAutoCompleteTextView setupTextField(PPAutoCompleteTextView textField) {

        textField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        textField.setSelectAllOnFocus(true);
        textField.setFocusableInTouchMode(true);
        textField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // After a suggestion is picked, the last field of each location block jumps to the
                // plate. Other fields move to the view to their right, following the links set in
                // initComponents.
                View focusView = textField.getParent().focusSearch(textField, View.FOCUS_RIGHT);

                if (textField.getId() == R.id.street_cross_street_2) {
                    lpn.requestFocus();
                } else if (textField.getId() == R.id.address_street) {
                    lpn.requestFocus();
                } else if (focusView != null) {
                    focusView.requestFocus();
                }


            }
        });

        return textField;
    }

    private PPAutoCompleteTextView setupStreetAutoComplete(PPAutoCompleteTextView textField) {
        // A threshold of 1 shows street suggestions from the first typed character.
        textField.setAdapter(new ArrayAdapter<ChalkingStreet>(this, R.layout.spinner_row, streetArray));
        textField.setThreshold(1);
        return textField;
    }

    private void updateBackgroundResourceWithRetainedPadding(View view, int drawableId) {
        // setBackgroundResource can replace the padding with that of the drawable. The old values
        // are saved first and set back afterwards: dB holds the left padding and dL the bottom,
        // and both are passed back in the left, top, right, bottom order that setPadding expects.
        int dL = view.getPaddingBottom();
        int dT = view.getPaddingTop();
        int dR = view.getPaddingRight();
        int dB = view.getPaddingLeft();
        view.setBackgroundResource(drawableId);
        view.setPadding(dB, dT, dR, dL);
    }

    public void selectStemClicked(View v) {
        // The popup opens selectable with the current sector. Closing it copies the chosen sector
        // into selectedStemSector.
        showTireStemPopup(selectedStemSector, true);
    }

    private void showTireStemPopup(int sector, boolean selectable) {
        // The view and dialog are built once and reused. Each call resets the sector, whether it
        // can be selected, and both listeners.
        if (tireStemSelectView == null) {
            tireStemSelectView = new TireStemSelectView(this);
            tireStemSelectView.setPadding(10, 10, 10, 10);
        }

        if (tireStemDialog == null) {
            tireStemDialog = new Dialog(ChalkingActivity.this, ViewUtils.resolveAlertDialogTheme(ChalkingActivity.this));
            tireStemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tireStemDialog.setCanceledOnTouchOutside(true);
            tireStemDialog.setContentView(tireStemSelectView);
        }

        tireStemSelectView.setSector(sector);
        tireStemSelectView.setSelectable(selectable);
        // A touch-down is first passed to the view's own handler and then closes the dialog. Every
        // touch is consumed.
        tireStemSelectView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                if(ev.getAction() == MotionEvent.ACTION_DOWN){
                    tireStemSelectView.onTouch(v, ev);
                    tireStemDialog.cancel();
                }
                return true;
            }
        });

        // Event Listener When Dialog is Closed
        tireStemDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                // Only a selectable popup updates selectedStemSector. A popup opened from a match
                // card only displays and leaves the pending mark unchanged. A touch outside the
                // dialog also cancels it and runs this listener.
                if (tireStemSelectView.isSelectable()) {
                    selectedStemSector = tireStemSelectView.getSelectedSector();
                    setTireStemPosition();
                }
            }
        });
        tireStemDialog.show();

    }

    @Override
    protected void handleGPSTurnedOn() {
        issueTicket();
    }

    /**
     * Any screen that sends FinishChalkingActivity, including a newly created instance of this
     * one, closes this instance.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PLog.i(TAG, "The ChalkingActivity will close because of a broadcast that was received");
            finish();
        }
    };

}
