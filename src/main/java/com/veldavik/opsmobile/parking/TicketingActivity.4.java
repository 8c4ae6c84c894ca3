/*
 * Builds the ticket-issuance form: zone and violation-type choice, violation or warning, space and
 * location entry, and user-defined fields spread over three page views. initMiddleViewForm wires
 * the middle page and finishes by calling setupUserDefFields, which builds the user-defined field
 * layouts from a JSON setting and places each one on its page. Leaving a user-defined field, or
 * restoring a prefilled value, sends a server autopopulate request. The reply fills other fields
 * by key or selects a violation type. The location area switches between edit and link icons, a
 * text field and a searching indicator. Before initMiddleViewForm runs, the page views,
 * locationText, streetText and the userDefNText fields must already be set, because it
 * dereferences them.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.UserDef;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketingActivity extends BaseParkingActivity {

    /** Violation types loaded from the database */
    private ArrayList<ViolationType> violationTypeList = new ArrayList<>();

    /** The currently selected zone */
    private int zoneId = -1;

    /**
     * Sets the starting state of the violation and warning radios; it is overridden to violation
     * when the warning option is hidden.
     */
    private boolean isViolation;

    /**
     * When true, resetVehicleInfo leaves the make text untouched and clears only color, model and
     * vehicle type.
     */
    private boolean useScanMake = false;

    private Spinner zoneSpinner;
    private Spinner violationTypeSpinner;
    private Spinner vehicleTypeSpinner;
    private RadioButton violationRadio;
    private RadioButton warningRadio;
    private EditText space;
    private View spaceLayout;
    private String spaceNumber;
    /**
     * Non-zero means issuance started from chalking; in autocomplete mode this triggers presetting
     * the chalking-default violation type.
     */
    private int chalkingMarkId = 0;

    private EditText location;
    private View linkspaceImage;
    private View editImage;
    private View locationTextFieldLayout;
    private View locationSearching;


    private String locationText;
    private String streetText;

    // Root views of the form pages
    private View leftView;
    private View middleView;
    private View rightView;

    private LinearLayout externalInformationMessageLayout, permitMessageLayout, parkerOSTLayout, parkerFrequencyLayout;
    private TextView externalInformationMessageTextView, permitMessageTextView, parkerOSTextView, parkerFrequencyTextView;

    private PPAutoCompleteTextView color;
    private PPAutoCompleteTextView model;
    private PPAutoCompleteTextView make;
    private PPAutoCompleteTextView violationTypeEditText;



    private LinearLayout zoneView;

    /**
     * Holds the violation type text last known to be valid; it is seeded with the chalking default
     * when one is applied.
     */
    private String lastCorrectViolationType =  "";

    /**
     * Chooses the violation-type input: false shows the spinner, true shows the autocomplete text
     * field and hides the spinner.
     */
    private boolean autoCompleteViolationTypeFl = false;
    private boolean allowLocation;

    /**
     * When true, initMiddleViewForm hides zoneView, so zoneView must be bound before that call.
     */
    private boolean hideZoneSpinner = false;

    /**
     * When true, text user-defined fields get Next or Done IME actions chained in display order.
     */
    private boolean setupNavigation;

    /**
     * Prefilled values for user-defined keys 1 to 10. They are compared with equals, so each must
     * be non-null; a non-empty value is shown and also triggers an autopopulate request.
     */
    private String userDef1Text;
    private String userDef2Text;
    private String userDef3Text;
    private String userDef4Text;
    private String userDef5Text;
    private String userDef6Text;
    private String userDef7Text;
    private String userDef8Text;
    private String userDef9Text;
    private String userDef10Text;

    /**
     * Layouts with non-empty labels, in sorted order; this list drives page placement and IME
     * chaining in setupUserDefFields.
     */
    private ArrayList<UserDefLayout> udLLList = new ArrayList<>();
    /**
     * Keeps a reference to every focus listener registered on user-defined fields.
     */
    private ArrayList<View.OnFocusChangeListener> userDefOnFocusListeners = new ArrayList<>();
    private ArrayList<UserDefLayout> userdefLayouts = new ArrayList<>();
    /**
     * Maps a user-defined field label to a value; a non-empty entry here overrides the key-based
     * prefill for that field.
     */
    private Bundle currentBundleValues = new Bundle();

    /**
     * Only each layout is null-checked. Its paired text view is assumed to be bound whenever the
     * layout is.
     */
    private void resetLookupMessages() {
        if (parkerOSTLayout != null) {
            parkerOSTextView.setText("");
            parkerOSTLayout.setVisibility(View.GONE);
        }
        if (parkerFrequencyLayout != null) {
            parkerFrequencyTextView.setText("");
            parkerFrequencyLayout.setVisibility(View.GONE);
        }
        if (permitMessageLayout != null) {
            permitMessageTextView.setText("");
            permitMessageLayout.setVisibility(View.GONE);
        }
        if (externalInformationMessageLayout != null) {
            externalInformationMessageTextView.setText("");
            externalInformationMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When the external callback setting is non-empty, control goes to callbackExternalView
     * instead of the default back behaviour; backToLprActivity additionally calls finish first.
     */
    @Override
    public void onBackPressed(){
        if(backToLprActivity){
            finish();
        }

        if(ApplicationSettings.getExternalCallback(this.getApplicationContext()).isEmpty()){
            super.onBackPressed();
        }else{
            callbackExternalView(ApplicationSettings.getExternalCallback(this.getApplicationContext()));
        }
    }

    /**
     * Clears the vehicle description and selects the first vehicle type entry.
     */
    private void resetVehicleInfo() {
        if (!useScanMake)
            make.setText("");

        color.setText("");
        model.setText("");
        vehicleTypeSpinner.setSelection(0);
    }



    private boolean backToLprActivity = false;


    /**
     * Binds the middle page, applies operator settings for the warning radios and the location
     * row, fills the zone and violation-type inputs, restores the location and then builds the
     * user-defined fields.
     */
    private void initMiddleViewForm(){
        space = (EditText) middleView.findViewById(R.id.space_text_field);
        location = (EditText) middleView.findViewById(R.id.location_text_field);
        linkspaceImage = middleView.findViewById(R.id.linkspace_image);
        linkspaceImage.setOnClickListener(this::locationLinkSpaceImageClicked);
        space.setText(spaceNumber);
        space.addTextChangedListener(spaceTextWatcher);
        space.setOnFocusChangeListener(editSpaceFocusChangeListener);
        spaceLayout = middleView.findViewById(R.id.space_layout);

        violationRadio = (RadioButton) middleView.findViewById(R.id.violation_radio);
        warningRadio = (RadioButton) middleView.findViewById(R.id.warning_radio);

        boolean showViolationWarning = OperatorSetting.getBooleanOperatorSetting(this, "allow_violation_warnings", true);
        LinearLayout typeRadioLayout = (LinearLayout) middleView.findViewById(R.id.type_radio_layout);
        typeRadioLayout.setVisibility(showViolationWarning ? View.VISIBLE : View.GONE);

        // The radios reflect isViolation first; when the radio row is hidden, violation is forced
        // so a warning cannot stay selected while invisible.
        violationRadio.setChecked(isViolation);
        warningRadio.setChecked(!isViolation);

        if(!showViolationWarning){
            violationRadio.setChecked(true);
            warningRadio.setChecked(false);
        }

        LinearLayout locationLayout = (LinearLayout) middleView.findViewById(R.id.location_layout);
        allowLocation = OperatorSetting.getBooleanOperatorSetting(this, "show_location_opsman", true);
        locationLayout.setVisibility(allowLocation ? View.VISIBLE : View.GONE);

        zoneSpinner = (Spinner) middleView.findViewById(R.id.zone_spinner);
        zoneSpinner.setOnItemSelectedListener(zoneListener);

        violationTypeSpinner = (Spinner) middleView.findViewById(R.id.violation_textview);
        violationTypeSpinner.setOnItemSelectedListener(violationTypeOnItemSelectedListener);
        violationTypeEditText  = (PPAutoCompleteTextView) middleView.findViewById(R.id.violation_type_text_field);


        if (zoneSpinner != null)
            zoneSpinner.setOnItemSelectedListener(zoneListener);

        // Filled before selectZoneSpinner below, so the preselected zone has items to match
        // against.
        populateZoneSpinner();

        // hide zone spinner if configured to be hidden
        if(hideZoneSpinner){
            zoneView.setVisibility(View.GONE);
        }

        if(!autoCompleteViolationTypeFl) {
            populateViolationTypeSpinner();
        } else {

            violationTypeEditText.setVisibility(View.VISIBLE);
            violationTypeSpinner.setVisibility(View.GONE);

            // a chalking mark id means this ticket issuance came from chalking,
            // so preset the chalking_default violation type if one exists
            if(chalkingMarkId != 0) {
                try {
                    // The database list replaces violationTypeList. Because of the break, the
                    // first entry flagged chalking default 1 wins: for flags [0,1,1] the second
                    // entry is applied.
                    violationTypeList = new PPDatabaseManager(this).getViolationTypes(false);
                    for (int i=0;i<violationTypeList.size();i++) {
                        if(violationTypeList.get(i).getChalkingDefault()==1) {
                            PLog.i("TicketingActivity", "Set the default violation type using the chalking_default flag since issuance started with chalking");
                            String defaultViolType = violationTypeList.get(i).toString();
                            violationTypeEditText.setText(defaultViolType);
                            lastCorrectViolationType = defaultViolType;
                            break;
                        }
                    }
                }
                catch(Exception e) {
                    // A failed load is only logged; the text field stays empty and the form
                    // remains usable.
                    PLog.logException("TicketingActivity", e);
                }
            }
        }

        if (zoneId != -1) {
            selectZoneSpinner(zoneId);
        }

        editImage = middleView.findViewById(R.id.edit_image);
        editImage.setOnClickListener(this::locationEditImageClicked);
        locationTextFieldLayout = (View) middleView.findViewById(R.id.location_textfield_layout);
        locationSearching = (View) middleView.findViewById(R.id.location_searching);
        // A non-empty saved location opens the text field already filled; an empty one leaves the
        // icons showing.
        if (!locationText.equals("")) {
            showLocationString(locationText);
        }

        middleView.findViewById(R.id.cancel_image).setOnClickListener(this::cancelImageClicked);

        // Runs last because it needs space and all three page views already bound.
        setupUserDefFields();
    }

    /**
     * Asks the server to autopopulate from one user-defined value. Each entry in the reply's
     * data.apv array either fills the layout with key k (d is 0) or selects violation type vt (d
     * is 1).
     */
    private void getUserDefAutopopulate(Map<Integer, UserDefLayout> userDefLayoutMap, String autopopulate, int key) {
        PJsonHttpResponseHandler response = new PJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                // Replies can arrive after the activity is gone; updating views then is skipped.
                if(TicketingActivity.this.getLifecycle().getCurrentState().equals(Lifecycle.State.DESTROYED)){
                    // the activity was closed before the response arrived
                    return;
                }

                // When data.apv is missing, the exception is logged, apv stays null and nothing is
                // applied.
                JSONArray apv = null;
                try {
                    apv = data.getJSONObject("data").getJSONArray("apv");
                } catch (JSONException e) {
                    PLog.logException("TicketingActivity", e);
                }
                if (apv != null){
                    for (int apvInterator = 0; apvInterator < apv.length(); apvInterator++) {
                        // Defaults are k -1, v empty, d 0 and vt 0. A field whose text contains
                        // null keeps its default, so a null k matches no layout unless one has key
                        // -1.
                        int k = -1;
                        String v = "";
                        int d = 0;
                        int vt = 0;
                        try {
                            JSONObject obj = apv.getJSONObject(apvInterator);
                            if (obj.has("k") && !obj.getString("k").contains("null")) {
                                k = obj.getInt("k");
                            }
                            if (obj.has("v") && !obj.getString("v").contains("null")) {
                                v = obj.getString("v");
                            }
                            if (obj.has("d") && !obj.getString("d").contains("null")) {
                                d = obj.getInt("d");
                            }
                            if (obj.has("vt") && !obj.getString("vt").contains("null")) {
                                vt = obj.getInt("vt");
                            }
                        } catch (JSONException e) {
                            PLog.logException("TicketingActivity", e);
                        }
                        // Example: an entry k 3, v X, d 0 sets X into the key-3 layout, closes its
                        // drop-down and hides the keyboard; keys with no layout are ignored.
                        if (d == 0 && userDefLayoutMap.containsKey(k)){
                            userDefLayoutMap.get(k).setValue(v);
                            userDefLayoutMap.get(k).dismissDropDown();
                            ViewUtils.hideSoftKeyboard(TicketingActivity.this);
                        }
                        if (d == 1){
                             TicketingActivity.this.setViolationTypeById(vt);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawData,
                                  Throwable e) {
                // Failures are passed to the shared error handler; no field is changed.
                TicketingActivity.this.handleError(e, rawData);
            }
        };


        final ServerCalls call = new ServerCalls(response);
        // Sends session key, operator id, the source field key and its value, with the three
        // trailing arguments left empty.
        call.getUserDefAutopopulate(ApplicationSettings.getSessionKey(TicketingActivity.this), ApplicationSettings.getOperatorId(TicketingActivity.this), key, autopopulate, "", "", "");
    }

    /**
     * On blur, a non-empty value triggers autopopulate for that field's key; on focus, the
     * keyboard is shown for this field.
     */
    private void addOnFocusChangeListener(HashMap<Integer, UserDefLayout> userDefLayoutMap, PPAutoCompleteTextView v, UserDef userDef){
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    String userDefVal = v.getText().toString();

                    if (!TextUtils.isEmpty(userDefVal)) {
                        getUserDefAutopopulate(userDefLayoutMap, userDefVal, userDef.getKey());
                    }
                } else {
                    // show the soft keyboard when the field gains focus
                    ViewUtils.showSoftKeyboard(TicketingActivity.this, v);
                }
            }
        };

        userDefOnFocusListeners.add(listener);
        v.setOnFocusChangeListener(listener);
    }

    /**
     * Returns an empty string for unknown labels; the caller also checks for null because a stored
     * value can be null.
     */
    private String getUserDefValueFromBundle(String label) {
        if (currentBundleValues.containsKey(label)) {
            return currentBundleValues.getString(label);
        }
        return "";
    }

    /**
     * Parses the user-defined setting, creates one layout per labelled field, applies prefill
     * values and autopopulate, then distributes the layouts over the three page holders. A
     * malformed setting is rethrown as an unchecked exception.
     */
    private void setupUserDefFields() {
        udLLList = new ArrayList<UserDefLayout>();

        try {
            JSONArray userDefs = new JSONArray(ApplicationSettings.getUserDef(this));

            ArrayList<Integer> zoneList = new ArrayList<Integer>();
            ArrayList<UserDef> userDefArray = UserDef.getUserDefArrayList(userDefs, zoneList, true);
            userdefLayouts = new ArrayList<>();

            // The sort order of UserDef decides both the on-page order and the IME Next chain.
            Collections.sort(userDefArray);

            HashMap<Integer, UserDefLayout> userDefLayoutMap = new HashMap<>();

            for (int i = 0; i < userDefArray.size(); i++) {
                UserDef userDef = userDefArray.get(i);
                // Unlabelled fields get no layout, so they are absent from the map, the lists and
                // the pages.
                if (!PPStringUtils.isNotEmpty(userDef.getLabel())) {
                    // string is null or empty
                    continue;
                }

                UserDefLayout userDefLayout = new UserDefLayout(this);
                userDefLayout.setUserDef(userDef);
                int userDefKey = userDef.getKey();
                // The map is filled while iterating, so a prefill request fired here can reach
                // only layouts created so far at build time; replies arrive later, when the map is
                // complete.
                userDefLayoutMap.put(userDefKey, userDefLayout);
                userdefLayouts.add(userDefLayout);
                // Applies the key-based prefill for keys 1 to 10; other keys get no prefill here.
                if (userDefKey == 1) {
                    if (!userDef1Text.equals("")) {
                        userDefLayout.setValue(userDef1Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef1Text, 1);
                    }
                } else if (userDefKey == 2) {
                    if (!userDef2Text.equals("")) {
                        userDefLayout.setValue(userDef2Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef2Text, 2);
                    }
                } else if (userDefKey == 3) {
                    if (!userDef3Text.equals("")) {
                        userDefLayout.setValue(userDef3Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef3Text, 3);
                    }
                } else if (userDefKey == 4) {
                    if (!userDef4Text.equals("")) {
                        userDefLayout.setValue(userDef4Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef4Text, 4);
                    }
                } else if (userDefKey == 5) {
                    if (!userDef5Text.equals("")) {
                        userDefLayout.setValue(userDef5Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef5Text, 5);
                    }
                } else if (userDefKey == 6) {
                    if (!userDef6Text.equals("")) {
                        userDefLayout.setValue(userDef6Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef6Text, 6);
                    }
                } else if (userDefKey == 7) {
                    if (!userDef7Text.equals("")) {
                        userDefLayout.setValue(userDef7Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef7Text, 7);
                    }
                } else if (userDefKey == 8) {
                    if (!userDef8Text.equals("")) {
                        userDefLayout.setValue(userDef8Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef8Text, 8);
                    }
                } else if (userDefKey == 9) {
                    if (!userDef9Text.equals("")) {
                        userDefLayout.setValue(userDef9Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef9Text, 9);
                    }
                } else if (userDefKey == 10) {
                    if (!userDef10Text.equals("")) {
                        userDefLayout.setValue(userDef10Text);
                        getUserDefAutopopulate(userDefLayoutMap, userDef10Text, 10);
                    }
                }

                String userDefLabel = userDef.getLabel();
                String userDefValueBundle = getUserDefValueFromBundle(userDefLabel);

                // Applied after the key prefill, so a bundle value wins. Date fields are excluded,
                // and both sources can send their own autopopulate request.
                if (userDefValueBundle != null && !userDefValueBundle.isEmpty() && !userDef.isDate()) {
                    userDefLayout.setValue(userDefValueBundle);
                    getUserDefAutopopulate(userDefLayoutMap, userDefValueBundle, userDef.getKey());
                }

                if(userDef.defaultToCurrentYear()) {
                    // Only non-calendar date fields get their year selector defaulted to the
                    // current year.
                    if(userDef.isDate() && userDef.getDateFormat() != UserDef.dateFormats.CALENDAR.ordinal()) {
                        userDefLayout.setSelectedYear(getCurrentYearIndex());
                    }
                }

                udLLList.add(userDefLayout);
            }

            // Focus listeners are attached after every layout exists, and only to non-drop-down
            // fields marked for autopopulate.
            for (int i = 0; i < userDefArray.size(); i++) {
                if (userdefLayouts.get(i) != null) {
                    if (userDefArray.get(i).callForAutopopulate()){
                        if (!userDefArray.get(i).isDropDown()) {
                            addOnFocusChangeListener(userDefLayoutMap, (PPAutoCompleteTextView) userdefLayouts.get(i).getView(), userDefArray.get(i));
                        }
                    }
                }
            }

            int userDefClassSetSize = udLLList.size();
            // The space field offers Next when any user-defined field follows; otherwise it offers
            // Done.
            space.setImeOptions(userDefClassSetSize > 0 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);

            LinearLayout holder1 = (LinearLayout) leftView.findViewById(R.id.user_def_holder_page_1);
            LinearLayout holder2 = (LinearLayout) middleView.findViewById(R.id.user_def_holder);
            LinearLayout holder3 = (LinearLayout) rightView.findViewById(R.id.user_def_holder_page_3);

            // Clearing the holders first keeps repeated calls from adding the same fields twice.
            holder1.removeAllViews();
            holder2.removeAllViews();
            holder3.removeAllViews();

            int udCount = 0;
            for (UserDefLayout layout : udLLList) {
                if (layout == null) {
                    continue;
                }

                // Street fields flagged to take the chalking street get streetText, overriding any
                // prefill set above.
                if (!streetText.isEmpty() && layout.getUserDef().isStreet() && layout.getUserDef().populateStreetFromChalking()) {
                    layout.setValue(streetText);
                }

                if (!layout.getUserDef().isDropDown()) {
                    PPAutoCompleteTextView autoComplete = (PPAutoCompleteTextView) layout.getView();
                    // Done is the default. With navigation on, for three text fields udCount runs
                    // 1, 2, 3: the first two get Next and focus the next list entry, and the last
                    // gets Done.
                    autoComplete.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    if (setupNavigation) {
                        udCount++;
                        autoComplete.setImeOptions(udCount == userDefClassSetSize ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
                        View nextElement = null;
                        if(udCount < userDefClassSetSize) {
                            UserDefLayout nextLayout = udLLList.get(udCount);
                            nextElement = nextLayout.getView();
                        }
                        if (nextElement != null) {
                            autoComplete.setNextFocus(nextElement);
                        }
                    }
                } else {
                    Spinner spinner = (Spinner) layout.getView();
                    // Picking a drop-down value closes the soft keyboard.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            ViewUtils.hideSoftKeyboard((Activity) view.getContext());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }

                // Pages 1 to 3 map to the left, middle and right holders; a layout with any other
                // page value is not shown.
                if (layout.getUserDef().getPage() == 1) {
                    holder1.addView(layout);
                } else if (layout.getUserDef().getPage() == 2) {
                    holder2.addView(layout);
                } else if (layout.getUserDef().getPage() == 3) {
                    holder3.addView(layout);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the location area to its idle state and restores the space views for the selected
     * zone's type; it expects the zone spinner to have a selection.
     */
    public void cancelImageClicked(View v) {
        location.setText("");
        editImage.setVisibility(View.VISIBLE);
        setSpaceBasedViewsVisibility(((Zone) (zoneSpinner.getSelectedItem())).type);
        locationTextFieldLayout.setVisibility(View.GONE);
        locationSearching.setVisibility(View.GONE);
        linkspaceImage.setVisibility(View.VISIBLE);
    }

    /**
     * Opens an empty location text field and hides both icons until the user cancels.
     */
    public void locationEditImageClicked(View v) {
        location.setText("");
        editImage.setVisibility(View.GONE);
        linkspaceImage.setVisibility(View.GONE);
        locationSearching.setVisibility(View.GONE);
        locationTextFieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the searching indicator and asks the server for the last saved address of the selected
     * zone and space; linkSpaceAddressResponse receives the reply.
     */
    public void locationLinkSpaceImageClicked(View v) {
        showLocationSearching();

        // Get the zoneId using the zone spinner
        int selectedZoneId = ((Zone) zoneSpinner.getSelectedItem()).getId();
        // This local zoneId is the spinner's id as text and shadows the zoneId field.
        String zoneId = "" + selectedZoneId;
        String spaceNumberText = space.getText().toString();
        // An empty space number is sent as 0.
        if(spaceNumberText.equals("")){
            spaceNumberText = "0";
        }
        final ServerCalls call = new ServerCalls(linkSpaceAddressResponse);
        call.getLastSavedSpaceAddress(ApplicationSettings.getOperatorUserId(this), ApplicationSettings.getOperatorId(this), "" + zoneId, spaceNumberText, ApplicationSettings.getSessionKey(this));
    }

    private void showLocationSearching() {
        editImage.setVisibility(View.GONE);
        linkspaceImage.setVisibility(View.GONE);
        locationTextFieldLayout.setVisibility(View.GONE);
        locationSearching.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the idle icons. A toast appears only when showToast is true and msg is non-null,
     * and it is posted through runOnUiThread so this can be called from a response callback.
     */
    private void hideLocationSearching(boolean showToast, final String msg) {
        editImage.setVisibility(View.VISIBLE);
        linkspaceImage.setVisibility(View.VISIBLE);
        locationSearching.setVisibility(View.GONE);
        locationTextFieldLayout.setVisibility(View.GONE);
        if (showToast) {
            if (msg != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.Toast(TicketingActivity.this, msg,
                                Toast.LENGTH_SHORT);
                    }

                });

            }
        }
    }

    /**
     * Passes a null message, so no toast is ever shown through this overload.
     */
    private void hideLocationSearching(boolean showToast) {
        hideLocationSearching(showToast, null);
    }

    /**
     * Opens the location text field and keeps whatever text it already holds.
     */
    private void showLocationString() {
        showLocationString(null);
    }

    /**
     * A null argument leaves the current text; otherwise it is replaced. The link icon's
     * visibility is left as it is.
     */
    private void showLocationString(String locationStr) {
        editImage.setVisibility(View.GONE);
        locationSearching.setVisibility(View.GONE);
        locationTextFieldLayout.setVisibility(View.VISIBLE);
        if(null != locationStr)
            location.setText(locationStr);
    }

}
