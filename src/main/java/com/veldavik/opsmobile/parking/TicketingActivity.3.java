/*
 * Drives a three-page swipeable ticket-entry form. On start it reads operator settings, inflates
 * the left, middle and right form pages into a ViewPager, and loads prefilled vehicle, chalking,
 * location and user-defined values from the launching intent's extras. Settings must be read
 * before the extras because the make and plate-type flags decide which extras are accepted. After
 * the form pages are initialised, a set of server lookups runs for the entered plate, and it is
 * skipped when plate, state, VIN and plate type match the previous lookup. A deep-link mode,
 * entered through an external callback, locks the side menu, persists the callback and can prompt
 * once about a disconnected printer.
 */
package com.veldavik.opsmobile.parking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.Printer;
import com.viewpagerindicator.LinePageIndicator;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Basic ticketing activity
 */
public class TicketingActivity extends BaseParkingActivity {

    /**
     * Supplies the three form pages to the ViewPager. Each page position is mapped through
     * issuanceOrder before a view is chosen, so the swipe order is set by that array rather than
     * by the position itself.
     */
    private class FormPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View collection, int position) {
            // issuanceOrder must hold at least getCount() entries, because positions 0 to 2 index
            // it directly.
            int formOrderPosition = issuanceOrder[position];
            View view = getViewWithOrder(formOrderPosition);
            ((ViewPager)collection).addView(view, 0);
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            // The pager calls this whenever its primary page is set, possibly more than once for
            // the same position, so currentItem must tolerate repeated calls.
            currentItem(position);
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public int getCount() {
            // Fixed at three because exactly three form views are inflated in initComponents.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }
    }

    /**
     * Hold the current state and plate-type choices. lookupTickets reads them with getValue and
     * skips every lookup while no state is set.
     */
    private final MutableLiveData<State> selectedState = new MutableLiveData<>();
    private final MutableLiveData<PlateType> selectedPlateType = new MutableLiveData<>();
    private View middleView;
    private View leftView;
    private View rightView;
    private PPEditText lpn;
    private PPEditText vin;
    private ViewPager myPager;
    private Spinner zoneSpinner;
    private LinearLayout zoneView;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private boolean vehicleMakeEnabled;
    private boolean plateTypesEnabled;
    private boolean checkDynamicAdjustment;
    private String externalViewCallback;
    /**
     * Set from the extras. When true the action bar is hidden and the officer name is shown;
     * otherwise the officer frame is removed and the header's margins are zeroed.
     */
    private boolean externalAppView = false;
    private String officerName;
    private boolean setupNavigation;

    private String lpnText;
    private String vinText;
    private String stateAbbrText;

    private String chalkingMatchDate;
    private String chalkingMatchTimeLimit;
    private String chalkingFirstMarked;

    private int chalkingMatchDifference;
    private int firstChalkingMarkId;
    private int makeId;
    private String makeText;
    private boolean useScanMake;
    private String modelText;
    private String colorText;
    private String previousNoteText;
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
    private String streetText;
    private String locationText;
    private int chalkingMarkId;
    private String spaceNumber;
    private int plateTypeId;
    private ArrayList<Integer> plateTypeIds;
    private boolean limitIdsFromScan;
    private boolean isViolation;
    private int violationId;
    /**
     * Stays -1 unless the extras carry a true zoneIdPresent flag, in which case the passed zone id
     * replaces it.
     */
    private int zoneId = -1;
    /**
     * Default image cap. initComponents replaces it with the image_limit_opsmanmobile operator
     * setting and keeps 4 as the fallback.
     */
    private int MAX_NO_OF_IMAGES = 4;
    private int lprViolationId;
    private ArrayList<String> imagePaths;
    private ArrayList<ImageHolder> list;

    private String checkLPNAndStateAndVinAndPlateType = ""; //used to skip lookups when LPN, state, VIN and plate type are unchanged
    /**
     * Incremented once per request issued by lookupTickets. For example, one pass with the
     * combined scofflaw-and-outstanding check, the frequency check and an entered plate adds 2 + 1
     * + 1 + 1 = 5.
     */
    private int totalTicketLookupAPICalls;
    /**
     * Replaced by the intent extras in getBundleValues, so this empty Bundle is only seen before
     * that runs.
     */
    private Bundle currentBundleValues = new Bundle();
    private boolean doNotOverrideScannedVehicleInfo = false;
    private boolean backToLprActivity = false;

    /**
     * Order matters here. Operator settings are read first because getBundleValues filters make,
     * model and plate-type extras on them. The pages are attached to the pager before the extras
     * are read. The three forms are initialised before lookupTickets, which does nothing until the
     * plate and VIN fields exist.
     */
    private void initComponents() {
        vehicleMakeEnabled = OperatorSetting.getBooleanOperatorSetting(this, "show_make_opsmanmobile", true);
        plateTypesEnabled = OperatorSetting.getBooleanOperatorSetting(this, "show_plate_type_opsmanmobile", false);
        String clsName = OperatorSetting.getStringOperatorSetting(this, "dynamic_violation_adjustment_class", null);
        // Dynamic adjustment lookups run only when a class name is configured; null and empty both
        // disable them.
        checkDynamicAdjustment = clsName != null && (!clsName.isEmpty());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        TextView overlayDescription = this.findViewById(R.id.overlay_description);
        final Typeface notepad = Typeface.createFromAsset(getAssets(), "notepad.ttf");
        overlayDescription.setTypeface(notepad);
        TextView reissueOverlayDescription = this.findViewById(R.id.reissue_overlay_description);
        reissueOverlayDescription.setTypeface(notepad);

        MAX_NO_OF_IMAGES = OperatorSetting.getIntOperatorSetting(this, "image_limit_opsmanmobile", MAX_NO_OF_IMAGES);

        boolean showTicketingOverlay = ApplicationSettings.getShowOverlay(this);
        View swipeOverlay = this.findViewById(R.id.swipe_overlay);
        swipeOverlay.setOnClickListener(this::onOverlayClicked);
        // The swipe hint overlay is revealed only when the app setting asks for it; clicks on it
        // go to onOverlayClicked.
        if(showTicketingOverlay) {
            swipeOverlay.setVisibility(View.VISIBLE);
        }

        prevButton = this.findViewById(R.id.prevButton);
        prevButton.setOnClickListener(this::prevButtonClicked);

        nextButton = this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this::nextButtonClicked);

        View reissueOverlay = this.findViewById(R.id.reissue_overlay);
        reissueOverlay.setOnClickListener(this::onReissueOverlayClicked);

        leftView = inflater.inflate(R.layout.ticket_form_left, null);
        middleView = inflater.inflate(R.layout.ticket_form_middle, null);
        rightView = inflater.inflate(R.layout.ticket_form_right, null);
        // Pan mode moves the window so the focused field stays visible, instead of resizing the
        // pager when the keyboard opens.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        zoneView = middleView.findViewById(R.id.zone_layout);

        ViewUtils.setupUI(leftView, this);
        ViewUtils.setupUI(middleView, this);
        ViewUtils.setupUI(rightView, this);

        FormPagerAdapter adapter = new FormPagerAdapter();
        myPager = this.findViewById(R.id.formPager);
        myPager.setAdapter(adapter);

        LinePageIndicator mIndicator = this.findViewById(R.id.linePager);
        mIndicator.setViewPager(myPager);
        // Page changes reach pagerChangeListener through the indicator, because setViewPager makes
        // the indicator the pager's listener.
        mIndicator.setOnPageChangeListener(pagerChangeListener);

        // Must run before the header branch below because it sets externalAppView.
        getBundleValues();
        View officerNameFrame = this.findViewById(R.id.frame_officer_name);
        TextView officerNameTextView = this.findViewById(R.id.text_officer_name);
        RelativeLayout headerView = this.findViewById(R.id.headerView);
        if(externalAppView) {
            getSupportActionBar().hide();
            officerNameTextView.setText(getString(R.string.Officer__, officerName));
       } else {
            officerNameFrame.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            headerView.setLayoutParams(params);
        }

        initMiddleViewForm();
        initLeftViewForm();
        initRightViewComponents();

        // The cache key starts empty, so this first call always issues the lookups once a state is
        // selected.
        lookupTickets();
        // Navigation checks start at page 0, the pager's first position.
        checkNavigate(0);
        if(setupNavigation) {
            setupNavigations(0);
        }
        setupIssueTicketButton();
        setIssueTicketButton();
    }

    /**
     * Shows the printer-not-connected dialog only when all four conditions hold. The stored flag
     * is set right after showing, so later calls skip the dialog until that flag is cleared.
     */
    private void checkPrinterConnected() {
        boolean deepLinkPrinterDC = ApplicationSettings.getDeepLinkPrinterDcDialogShowing(this);

        // If the field is true, that means the dialog is showing or has been showing
        if (!deepLinkPrinterDC && !isPrinterConnected() && isTicketingDeepLink() && isNoPrinterDialogEnabled()) {
            mPrinterPresenter.showPrinterNotConnectedDialog(true);

            ApplicationSettings.setDeepLinkPrinterDcDialogShowing(this, true);
        }
    }

    private boolean isPrinterConnected() {
        // A missing printer object counts as not connected.
        Printer printer = mPrinterController.getPrinterObject();
        // state 3 means the printer is connected
        return printer != null
                && printer.getState() == 3;
    }

    /**
     * True once setDeepLinkView has stored a non-empty callback.
     */
    private boolean isTicketingDeepLink() {
        return externalViewCallback != null && !externalViewCallback.isEmpty();
    }

    /**
     * Off unless the operator enables it.
     */
    private boolean isNoPrinterDialogEnabled() {
        return OperatorSetting.getBooleanOperatorSetting(this, "omm_show_printer_not_connected_dialog", false);
    }

    /**
     * Copies launch extras into fields. Most fields are first reset to a default so an absent key
     * does not keep an earlier value. Make, model and plate type are accepted only when the
     * matching feature flag read in initComponents is on.
     */
    private void getBundleValues() {
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        currentBundleValues = bundle;
        lpnText = "";
        if(bundle.containsKey("lpn")) {
            lpnText = bundle.getString("lpn");
        }
        if(bundle.containsKey("vin")) {
            vinText = bundle.getString("vin");
        }
        if(bundle.containsKey("stateAbbr")) {
            stateAbbrText = bundle.getString("stateAbbr");
        }
        chalkingMatchDate = "";
        if(bundle.containsKey("chalkingMatchDate")) {
            chalkingMatchDate = bundle.getString("chalkingMatchDate");
        }
        chalkingMatchTimeLimit = "";
        if(bundle.containsKey("chalkingMatchTimeLimit")) {
            chalkingMatchTimeLimit = bundle.getString("chalkingMatchTimeLimit");
        }
        chalkingFirstMarked = "";
        if(bundle.containsKey("chalkingFirstMarked")) {
            chalkingFirstMarked = bundle.getString("chalkingFirstMarked");
        }
        chalkingMatchDifference = 0;
        if(bundle.containsKey("chalkingMatchDifference")) {
            chalkingMatchDifference = bundle.getInt("chalkingMatchDifference");
        }
        firstChalkingMarkId = 0;
        if(bundle.containsKey("firstChalkingMarkId")) {
            firstChalkingMarkId = bundle.getInt("firstChalkingMarkId");
        }
        makeId = -1;
        if(vehicleMakeEnabled && bundle.containsKey("makeId")) {
            makeId = bundle.getInt("makeId");
        }
        makeText = "";
        if(vehicleMakeEnabled && bundle.containsKey("make")) {
            makeText = bundle.getString("make");
        }
        if(vehicleMakeEnabled && bundle.containsKey("usemakefromscan")) {
            useScanMake = true;
        }
        modelText = "";
        if(vehicleMakeEnabled && bundle.containsKey("model")) {
            modelText = bundle.getString("model");
        }
        colorText = "";
        if(bundle.containsKey("color")) {
            colorText = bundle.getString("color");
        }
        chalkingMarkId = 0;
        if(bundle.containsKey("chalkingMarkId")) {
            chalkingMarkId = bundle.getInt("chalkingMarkId");
        }
        spaceNumber = "";
        // The space number is read only when the companion boolean flag is true, not merely when
        // the key exists; zoneIdPresent works the same way below.
        if(bundle.getBoolean("spaceNumberPresent")) {
            spaceNumber = spaceNumber + bundle.getString("spaceNumber");
        }
        locationText = "";
        if(bundle.containsKey("location")) {
            locationText = bundle.getString("location");
        }
        plateTypeId = 0;
        if(plateTypesEnabled && bundle.containsKey("plateTypeId")) {
            plateTypeId = bundle.getInt("plateTypeId");
        }
        limitIdsFromScan = false;
        // A scan can supply the allowed plate types as a bracketed, comma-space separated string.
        // For example "[3, 7]" becomes "3, 7", splits into 3 and 7, and plateTypeId becomes 3. The
        // string must hold at least one integer, since its first entry overrides any plateTypeId
        // extra.
        if(bundle.containsKey("plateTypeIdFromScan")) {
            String idsString = bundle.getString("plateTypeIdFromScan");
            idsString = idsString.replace("[","");
            idsString = idsString.replace("]","");
            String[] idsSplit = idsString.split(", ");
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for(int index = 0; index < idsSplit.length; index++) {
                int id = Integer.parseInt(idsSplit[index]);
                ids.add(id);
            }
            plateTypeIds = ids;
            plateTypeId = plateTypeIds.get(0);
            limitIdsFromScan = true;
        }
        // Defaults to a violation unless the extras say otherwise.
        isViolation = true;
        if(bundle.containsKey("isViolation")) {
            isViolation = bundle.getBoolean("isViolation");
        }
        violationId = -1;
        if(bundle.containsKey("violationId")) {
            violationId = bundle.getInt("violationId");
        }
        if(bundle.getBoolean("zoneIdPresent")) {
            zoneId = bundle.getInt("zoneId");
        }
        previousNoteText = "";
        if(bundle.containsKey("notes")) {
            previousNoteText = bundle.getString("notes");
        }
        userDef1Text = "";
        userDef2Text = "";
        userDef3Text = "";
        userDef4Text = "";
        userDef5Text = "";
        userDef6Text = "";
        userDef7Text = "";
        userDef8Text = "";
        userDef9Text = "";
        userDef10Text = "";
        if(bundle.containsKey("userDef1")) {
            userDef1Text = bundle.getString("userDef1");
        }
        if(bundle.containsKey("userDef2")) {
            userDef2Text = bundle.getString("userDef2");
        }
        if(bundle.containsKey("userDef3")) {
            userDef3Text = bundle.getString("userDef3");
        }
        if(bundle.containsKey("userDef4")) {
            userDef4Text = bundle.getString("userDef4");
        }
        if(bundle.containsKey("userDef5")) {
            userDef5Text = bundle.getString("userDef5");
        }
        if(bundle.containsKey("userDef6")) {
            userDef6Text = bundle.getString("userDef6");
        }
        if(bundle.containsKey("userDef7")) {
            userDef7Text = bundle.getString("userDef7");
        }
        if(bundle.containsKey("userDef8")) {
            userDef8Text = bundle.getString("userDef8");
        }
        if(bundle.containsKey("userDef9")) {
            userDef9Text = bundle.getString("userDef9");
        }
        if(bundle.containsKey("userDef10")) {
            userDef10Text = bundle.getString("userDef10");
        }

        if(bundle.containsKey("imagePaths")){
            imagePaths = bundle.getStringArrayList("imagePaths");
        }

        streetText = "";
        if(bundle.containsKey("street")) {
            streetText = bundle.getString("street");
        }
        // The reissue overlay appears only for reissues, and only while its app setting is on.
        boolean isReissue = bundle.getBoolean("reissue", false);
        if(isReissue) {
            if(ApplicationSettings.getShowReissueOverlay(this)) {
                findViewById(R.id.reissue_overlay).setVisibility(View.VISIBLE);
            }
        }

        if(bundle.containsKey("lprViolationId")) {
            lprViolationId = bundle.getInt("lprViolationId");
        }

        externalAppView = false;
        if(bundle.containsKey("external_app_view")) {
            externalAppView = bundle.getBoolean("external_app_view");
        }
        // A callback in the extras switches to deep-link mode. Every extra is then logged as
        // [key]:[value] pairs so the incoming link can be traced.
        if(bundle.containsKey("external_view_callback")) {
            setDeepLinkView(bundle.getString("external_view_callback"));

            StringBuilder intentString = new StringBuilder("Ticketing intent bundle: ");
            for (String key : bundle.keySet()) {
                intentString.append("[")
                        .append(key)
                        .append("]:[")
                        .append(bundle.get(key))
                        .append("]; ");
            }

            PLog.d("TicketingActivity", intentString.toString());
        }
        // A callback stored by an earlier setDeepLinkView keeps deep-link mode on for later
        // launches even without the extra. When both exist, the stored value is applied last.
        final String externalCallback = ApplicationSettings.getExternalCallback(getApplicationContext());
        if (!externalCallback.isEmpty()) {
            setDeepLinkView(externalCallback);
        }

        if(bundle.containsKey("doNotOverrideScannedVehicleInfo") ) {
            doNotOverrideScannedVehicleInfo = bundle.getBoolean("doNotOverrideScannedVehicleInfo");
        }

        if(bundle.containsKey("backToLprActivity") ) {
            backToLprActivity = bundle.getBoolean("backToLprActivity");
        }
    }

    /**
     * Enters deep-link mode. It disables the sliding menu, removes its behind views, records the
     * callback for isTicketingDeepLink and persists it so getBundleValues can restore it on a
     * later launch.
     */
    private void setDeepLinkView(String cb) {
        menu_2.setSlidingEnabled(false);
        menu_2.removeViewBehind(256);
        menu_2.removeViewBehind(4096);
        externalViewCallback = cb;
        ApplicationSettings.setExternalCallback(getApplicationContext(), cb);
    }

    /**
     * Queries the server for tickets and vehicle information for the entered plate
     */
    private void lookupTickets() {
        // Both early returns happen before the cache key is stored, so the next call still runs
        // the full lookup.
        if(lpn == null || vin == null) {
            return;
        }
        final State state = selectedState.getValue();
        if(state == null) {
            return;
        }
        final String operatorId = ApplicationSettings.getOperatorId(this);
        final String operatorUserId = ApplicationSettings.getOperatorUserId(this);
        // These locals shadow the lpn and vin fields, so from here on lpn and vin are the entered
        // text, not the views.
        final String lpn = this.lpn.getText().toString();
        String vin = this.vin.getText().toString();
        String plateTypeId = "";
        if(plateTypesEnabled) {
            final PlateType selectedPlateType = this.selectedPlateType.getValue();
            // A plate type id of 0 is treated as no selection and is sent as an empty string.
            if (selectedPlateType != null && selectedPlateType.getId() != 0) {
                plateTypeId = String.valueOf(selectedPlateType.getId());
            }
        }
        String zoneId = "";
        final Zone zone = (Zone) zoneSpinner.getSelectedItem();
        if(zone != null) {
             // String concatenation turns the zone id into text; with no selected zone it stays
             // empty.
             zoneId = zoneId + zone.getId();
        }
        final boolean getPermittingInfo = OperatorSetting.getBooleanOperatorSetting(this,
                "enable_permitting_opsmanmobile", false);
        String permitCheck = "0";
        if(getPermittingInfo) {
            permitCheck = "1";
        }
        int stateId = state.getId();
        // Cache key built from plate, state abbreviation, VIN and plate type. For example, plate
        // ABC123, state CA, an empty VIN and no plate type give "ABC123|CA||". Zone and violation
        // type are not part of the key, so changing only those does not repeat the lookups.
        final String stringBuilder = lpn + '|' + state.getAbbr() + '|' + vin + '|' + plateTypeId;
        ViolationType violationType = getCurrentViolationType();
        String violationId = violationType != null ? violationType.getId() : "0";
        if(!checkLPNAndStateAndVinAndPlateType.equals(stringBuilder)) {
            PLog.i("TicketingActivity", "Let's see if we should check server for vehicle information...");
            resetLookupMessages();

            final ServerCalls call;
            // The handler for the main call depends on the boot-and-tow setting and is chosen
            // before it is known which request that call will make.
            if (ApplicationSettings.getScoffLawBootAndTow(this)) {
                call = new ServerCalls(scofflawHandler);
            } else {
                call = new ServerCalls(nonScofflawHandler);
            }
            final ServerCalls scofflawCall = new ServerCalls(vehInfoResponse);
            final ServerCalls scofflawTicketCall = new ServerCalls(scofflawDuelHandler);

            // Plate-based requests need at least one of LPN or VIN. With both empty, only the
            // external information and dynamic adjustment lookups below can still run.
            if(lpn.length() > 0 || vin.length() > 0) {
                PLog.i("TicketingActivity", "We have LPN/VIN information so lets do that...");
                // The combined setting sends both the scofflaw check, handled by
                // scofflawDuelHandler, and the outstanding ticket search, and counts two requests.
                // Otherwise the boot-and-tow setting picks exactly one of them.
                if(OperatorSetting.getBooleanOperatorSetting(this, "omm_enable_scofflaw_and_outstanding_check", false)) {
                    scofflawTicketCall.checkForScoffLaw(lpn, operatorId, operatorUserId, stateId,
                            vin, plateTypeId, ApplicationSettings.getSessionKey(this));
                    call.searchOutstandingTickets(lpn, operatorId, operatorUserId, stateId, vin,
                            plateTypeId, ApplicationSettings.getSessionKey(this));
                    totalTicketLookupAPICalls += 2;
                } else {
                    if (ApplicationSettings.getScoffLawBootAndTow(this)) {
                        PLog.i("TicketingActivity", "Making a call to get check for scofflaw");
                        call.checkForScoffLaw(lpn, operatorId, operatorUserId, stateId, vin,
                                plateTypeId, ApplicationSettings.getSessionKey(this));
                    } else {
                        PLog.i("TicketingActivity", "Making a call to search outstanding tickets");
                        call.searchOutstandingTickets(lpn, operatorId, operatorUserId, stateId, vin,
                                plateTypeId, ApplicationSettings.getSessionKey(this));
                    }
                    totalTicketLookupAPICalls++;
                }

                if(OperatorSetting.getBooleanOperatorSetting(this,
                        "enable_parking_frequency_check_opsmanmobile", false)) {
                    PLog.i("TicketingActivity", "Making a call to get parking frequency");
                    ServerCalls freqCall = new ServerCalls(parkingFrequencyResponse);
                    freqCall.getParkingFrequencyForLpn(lpn, operatorId, stateId, plateTypeId,
                            ApplicationSettings.getSessionKey(this));
                    totalTicketLookupAPICalls++;
                }

                // If LPN and VIN is provided we don't have to send the VIN to get the make and model
                if(!lpn.isEmpty() && !vin.isEmpty()) {
                    // The VIN is blanked after the cache key was built, so the key still holds the
                    // entered VIN, while the later external information call receives the blanked
                    // value.
                    vin = "";
                }
                PLog.i("TicketingActivity", "Making a call to get vehicle info");
                scofflawCall.getVehicleInfo(operatorId, lpn, String.valueOf(stateId), vin, plateTypeId, zoneId, permitCheck, ApplicationSettings.getSessionKey(this));
                totalTicketLookupAPICalls++;

                // The whitelist check is counted like the others and uses the stringified state
                // and zone ids.
                checkWhitelist(lpn, String.valueOf(stateId), String.valueOf(zoneId));
                totalTicketLookupAPICalls++;
            }

            // External information is requested whenever the operator setting holds a non-empty
            // JSON object, even with no plate or VIN entered.
            JSONObject externalViolationInfo = OperatorSetting.getJSONOObjectperatorSetting(this, "external_violation_information");
            if (externalViolationInfo != null && externalViolationInfo.length() > 0) {
                PLog.i("TicketingActivity", "Making a call to get external information");
                ServerCalls externalCall = new ServerCalls(externalInformationResponse);
                externalCall.getExternalInformation(operatorId, lpn, state.getAbbr(), vin, ApplicationSettings.getSessionKey(this));
                totalTicketLookupAPICalls++;
            }

            // Dynamic adjustments
            if(checkDynamicAdjustment) {
                checkDynamicAdjustment(lpn, String.valueOf(stateId), plateTypeId, String.valueOf(zoneId), String.valueOf(violationId));
                totalTicketLookupAPICalls++;
            }
        }
        // The key is stored on every pass that gets past the state check. If the next call
        // produces the same key, it skips all requests and leaves the lookup messages as they are.
        checkLPNAndStateAndVinAndPlateType = stringBuilder;
    }
}
