/*
 * Builds the ticket-issuing screen. It loads vehicle types, makes, models and colors from JSON
 * held in settings and violation types from the local database, and it maps text the user typed
 * back to ids with case-insensitive lookups. It wires the issue button so it waits on the
 * dynamic-adjustment flags and printer checks, and it fills the right-hand panel with evidence
 * thumbnails, public and internal notes, common notes and chalking details. The list loaders also
 * record the ids of the "Other" entries in fields as a side effect, so they must run before
 * anything reads those ids.
 */
package com.veldavik.opsmobile.parking;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.veldavik.opsmobile.core.adapters.ImageAdapter;
import com.veldavik.opsmobile.core.common.AutoCompleteViolationType;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.VehicleColor;
import com.veldavik.opsmobile.core.common.VehicleMake;
import com.veldavik.opsmobile.core.common.VehicleModel;
import com.veldavik.opsmobile.core.common.VehicleType;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPGridView;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.SpeechUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.adapters.VehicleModelAdapter;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingActivity extends BaseParkingActivity {

    public static final String LOG_TAG = PLog.makeLogTag(TicketingActivity.class);

    private TextView notesTextView;
    private TextView internalNotesTextView;
    private View leftView;
    private View middleView;
    private View rightView;
    /**
     * Image holders backing the evidence grid's adapter; initRightViewComponents replaces this
     * list with a new one each time it runs.
     */
    private ArrayList<ImageHolder> list;
    /**
     * With finished true and failed false, the issue button is allowed at start. It is blocked
     * while an adjustment is pending or after one has failed.
     */
    private boolean adjustmentCallFinished = true;
    private boolean adjustmentCallFailed = false;

    private Button issueTicketButton;

    private ArrayList<VehicleMake> makeList;
    private PPAutoCompleteTextView make;
    private int makeId;
    /**
     * Set by getMakeList from the make whose name is exactly "Other" for the chosen vehicle type.
     * If several match, the last one wins.
     */
    private int otherMakeId;

    private ArrayList<VehicleModel> modelList;
    private PPAutoCompleteTextView model;
    /**
     * Filters models by its make id; makeChanged keeps that id in step with the make field, and -1
     * is used when no make matches.
     */
    private VehicleModelAdapter modelAdapter;
    private int otherModelId;

    private ArrayList<VehicleColor> colorList;
    private PPAutoCompleteTextView color;
    private int otherColorId;

    private String notesDefaultText;
    private PPNotesDialog notesDialog;

    private String internalNotesDefaultText;
    private PPNotesDialog internalNotesDialog;

    private PPGridView gridview;
    private Spinner internalNotesSpinner;

    private ImageAdapter imageAdapter;
    private Button evidenceButton;

    private ArrayList<String> imagePaths;

    /**
     * A value of 1 shows the common-notes autocomplete and hides the spinner; any other value uses
     * the spinner.
     */
    private int commonNotesInputMode;
    /**
     * Restored into the notes view when the right panel is built, so earlier text survives a
     * rebuild of the panel.
     */
    private String previousNoteText;

    /**
     * Zero means thumbnails are cropped and the original chalk-mark time is not derived. A
     * non-zero value skips the crop and enables that derivation.
     */
    private int lprViolationId;
    /**
     * Only index 2 is read here; it holds the panel (1 left, 2 middle, 3 right) that contains the
     * issue button.
     */
    private int[] issuanceOrder;

    private boolean printChalkingInfo = false;
    private CheckBox printChalking;

    /**
     * Must not be null, because initRightViewComponents calls equals on it. An empty string hides
     * the chalking block.
     */
    private String chalkingMatchDate;
    private String chalkingMatchTimeLimit;
    /**
     * In minutes; the derivation multiplies it by 60 * 1000 to get milliseconds.
     */
    private int chalkingMatchDifference;
    private String chalkingFirstMarked;

    /**
     * When the flag is true nothing happens. Otherwise the typed make is resolved. Example: typing
     * "toyota" matches a make "Toyota" with id 5; if the adapter was on make 3, the model text is
     * cleared and the adapter switches to 5. Unknown text is replaced with "Other" and the adapter
     * is set to -1.
     */
    private void makeChanged(boolean c_clearTextBox) {
        if (!c_clearTextBox) {
            String text = make.getText().toString(); // save text being typed
            if (text.length() > 0) {
                int vehicleMakeId = getMakeId(text);
                // remove model's text if make changes
                if (modelAdapter.getMakeId() != vehicleMakeId) {
                    model.setText("");
                }
                if (vehicleMakeId != -1) {
                    modelAdapter.setMakeId(vehicleMakeId);
                } else {
                    make.setText("Other");
                    modelAdapter.setMakeId(-1);
                }
            } else {
                // An empty make field removes the make filter by using -1.
                modelAdapter.setMakeId(-1);
            }
        }
    }

    /**
     * Linear scan returning the first case-insensitive match on the model's display text, or -1
     * when none matches. With duplicate names the earliest entry wins.
     */
    private int getModelId(String c_model) {
        for (int i = 0; i < modelList.size(); i++) {
            VehicleModel vehicleModel = modelList.get(i);
            if (vehicleModel.toString().equalsIgnoreCase(c_model)) {
                return vehicleModel.getId();
            }
        }
        return -1;
    }

    /**
     * Compares against the translated names stored by getColorList, so the argument must be the
     * translated text. Returns -1 when no color matches.
     */
    private int getColorId(String c_color) {
        for (int i = 0; i < colorList.size(); i++) {
            VehicleColor vehicleColor = colorList.get(i);
            if (vehicleColor.toString().equalsIgnoreCase(c_color)) {
                return vehicleColor.getId();
            }
        }
        return -1;
    }

    /**
     * Skips null entries in the list and returns the first case-insensitive match, or -1.
     */
    private int getMakeId(final String c_make) {
        for (int i = 0; i < makeList.size(); i++) {
            VehicleMake vehicleMake = makeList.get(i);
            if (vehicleMake != null) {
                if (vehicleMake.toString().equalsIgnoreCase(c_make)) {
                    return vehicleMake.getId();
                }
            }
        }
        return -1;
    }



    /**
     * Each id is read with optInt, so a missing id becomes 0. A missing name makes getString
     * throw, which drops the whole list: the method then returns null rather than a partial list.
     */
    private ArrayList<VehicleType> getVehicleTypeList() {
        JSONArray vehicleTypesJSON = null;
        ArrayList<VehicleType> vehicleTypes = new ArrayList<VehicleType>();
        try {
            vehicleTypesJSON = new JSONArray(ParkingApplicationSettings.getVehicleTypes(this));
            for (int i = 0; i < vehicleTypesJSON.length(); i++) {
                JSONObject vehicleType = vehicleTypesJSON.getJSONObject(i);
                int id = vehicleType.optInt("id");
                String name = vehicleType.getString("name");
                VehicleType vehType = new VehicleType(id, name);
                vehicleTypes.add(vehType);
            }

            // The list is ordered with VehicleType.OtherComparator before callers see it.
            Collections.sort(vehicleTypes, new VehicleType.OtherComparator());

            return vehicleTypes;

        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }
        return null;
    }

    /**
     * Keeps only makes whose vehicle_type equals the argument. Ids stay as strings and are parsed
     * only for the "Other" entry. Any parse or JSON failure logs the error and returns null.
     */
    private ArrayList<VehicleMake> getMakeList(int c_vehicleTypeId) {
        ArrayList<VehicleMake> makeList = new ArrayList<>();
        try {
            JSONArray makeJSONArray = new JSONArray(ApplicationSettings.getMake(this));
            for (int i = 0; i < makeJSONArray.length(); i++) {
                JSONObject make = makeJSONArray.getJSONObject(i);
                String id = make.getString("id");
                String name = make.getString("name");
                int vehicleType = make.getInt("vehicle_type");
                if (vehicleType == c_vehicleTypeId) {
                    if (name.equals("Other")) {
                        otherMakeId = Integer.parseInt(id);
                    }
                    VehicleMake vehMake = new VehicleMake(id, name);
                    makeList.add(vehMake);
                }
            }

            return makeList;
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }
        return null;
    }

    /**
     * Loads every model without filtering by make; the adapter narrows the list through setMakeId.
     */
    private ArrayList<VehicleModel> getModelList() {
        ArrayList<VehicleModel> modelList = new ArrayList<VehicleModel>();
        try {

            JSONArray modelJSONArray = new JSONArray(ApplicationSettings.getModels(this));
            for (int i = 0; i < modelJSONArray.length(); i++) {
                JSONObject models = modelJSONArray.getJSONObject(i);
                String id = models.getString("id");
                String name = models.getString("name");
                String makeId = models.getString("make_id");
                if (name.equals("Other")) {
                    // Records the "Other" model id; if several models are named "Other", the last
                    // one read wins.
                    otherModelId = Integer.parseInt(id);
                }
                VehicleModel vehModel = new VehicleModel(id, name, makeId);
                modelList.add(vehModel);

            }
            return modelList;
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }
        return null;
    }

    /**
     * The color name is checked against R.string.color_other before translation, so the "Other" id
     * is found from the raw stored name while the list holds translated names.
     */
    private ArrayList<VehicleColor> getColorList() {
        ArrayList<VehicleColor> colorList = new ArrayList<VehicleColor>();
        try {

            JSONArray colorJSONArray = new JSONArray(ApplicationSettings.getColors(this));
            for (int i = 0; i < colorJSONArray.length(); i++) {
                JSONObject colors = colorJSONArray.getJSONObject(i);

                String id = colors.getString("id");
                String color = colors.getString("color");
                if(color.equals(getString(R.string.color_other))){
                    otherColorId = Integer.parseInt(id);
                }
                color = getColorTranslation(color);
                VehicleColor vehColor = new VehicleColor(id, color);
                colorList.add(vehColor);

            }
            return colorList;
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }
        return null;
    }

    /**
     * Wraps each violation type with a one-item statute code list. On failure it returns whatever
     * was collected so far, never null. The database is closed in every case.
     */
    private ArrayList<AutoCompleteViolationType> getAutoCompleteViolationTypes() {
        PPDatabaseManager db = null;
        ArrayList<AutoCompleteViolationType> list = new ArrayList<>();
        try {
            db = new PPDatabaseManager(this);
            ArrayList<ViolationType> violationTypes = db.getViolationTypes(false);

            for (int i = 0; i < violationTypes.size(); i++) {
                final ViolationType vt = violationTypes.get(i);

                ArrayList<String> statuteCodes = new ArrayList<>();
                statuteCodes.add(vt.getStatuteCode());
                AutoCompleteViolationType autoCompleteViolationType = new AutoCompleteViolationType(vt.getId(), vt.toString(), statuteCodes);
                list.add(autoCompleteViolationType);
            }
        } catch (Exception e) {
            PLog.e("TicketingActivity", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return list;
    }


    /**
     * Builds the target folder as "/<application label>/thumbnails/". Returns null when no bitmap
     * is produced or its width is not positive. When the flag is set the bitmap goes through
     * ImageUtils.cropImage before saving.
     */
    private String saveThumbnail(Uri imagePath, boolean rotate) {
        // creating bitmap from packed data
        Bitmap bm = ImageUtils.getThumbnail(getContentResolver(), imagePath);
        String path = "/" + getString(getApplicationInfo().labelRes) + "/thumbnails/";

        if (bm != null) {
            if (bm.getWidth() <= 0) {
                PLog.e(LOG_TAG, new IllegalArgumentException("Bitmap width should be > 0"));
                return null;
            }

            if(rotate) {
                bm = ImageUtils.cropImage(bm);
            }
            return ImageUtils.saveThumbnail(path, bm);
        }
        return null;
    }

    /**
     * Looks the name up within the current operator's id. Any exception is logged and gives null,
     * and the database is closed on both paths.
     */
    private ViolationType getViolationTypeByName(String v) {
        PPDatabaseManager db = null;
        try {
            db = new PPDatabaseManager(this);
            return db.getViolationTypeByName(v, ApplicationSettings.getOperatorId(this.getApplicationContext()));
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
            return null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * For values other than 1 to 3 the field keeps whatever it already held, so a button must
     * already be assigned in that case.
     */
    private void setIssueTicketButton(){
        switch(issuanceOrder[2]){
            case 1:
                issueTicketButton = (Button) leftView.findViewById(R.id.issue_ticket_button);
                break;
            case 2:
                issueTicketButton = (Button) middleView.findViewById(R.id.issue_ticket_button);
                break;
            case 3:
                issueTicketButton = (Button) rightView.findViewById(R.id.issue_ticket_button);
                break;
            default:
                break;
        }
        issueTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViolationType vt1 = getCurrentViolationType();
                if (adjustmentCallFinished && !adjustmentCallFailed) {
                    // Issuing goes ahead when the current violation type does not print
                    // (getDoesPrint is 0), a printer is connected, or printing is turned off.
                    // Otherwise it alerts that no printer is connected.
                    if ((vt1 != null && vt1.getDoesPrint()==0) || isPrinterConnected() || !ApplicationSettings.getPrintFlag(TicketingActivity.this)) {
                        issueTicket();
                    } else {
                        ViewUtils.alert(TicketingActivity.this, getString(R.string.dialog_not_connected_title), getString(R.string.dialog_not_connected_message));
                    }
                } else {
                    ViewUtils.alert(TicketingActivity.this, getString(R.string.wait_for_adjustment_title), getString(R.string.wait_for_adjustment));
                    // After a failed adjustment, each tap re-runs checkDynamicAdjustments for the
                    // current type as well as showing the wait alert.
                    if (adjustmentCallFailed) {
                        checkDynamicAdjustments(vt1);
                    }
                }
            }
        });
    }

    private void initRightViewComponents() {
        list = new ArrayList<ImageHolder>();
        gridview = (PPGridView) rightView.findViewById(R.id.image_panel);
        // The grid's width may still be zero here; when there are image paths, setSize below
        // replaces it with the display width minus 90.
        imageAdapter = new ImageAdapter(this, list, gridview.getWidth());
        gridview.setAdapter(imageAdapter);
        gridview.setExpanded(true);
        if (this.imagePaths != null) {
            int width = ViewUtils.getDisplayWidth(this);
            imageAdapter.setSize(width - 90);
            for (int i = 0; i < imagePaths.size(); i++) {
                Uri path = Uri.parse(imagePaths.get(i));
                // A null file name from saveThumbnail skips that image without stopping the loop.
                final String thumbnailFileName = saveThumbnail(path, lprViolationId == 0);
                if (thumbnailFileName != null) {
                    ImageHolder image = new ImageHolder(path, thumbnailFileName);
                    // Only the image at index 0 is marked for printing. If its thumbnail fails, no
                    // image is marked.
                    if (i == 0)
                        image.isMarkedForPrinting = true;
                    list.add(image);
                }
            }
        }
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                imageDialog(position);
            }
        });

        evidenceButton = (Button) rightView.findViewById(R.id.evidence_button);
        evidenceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                captureImage();
            }
        });

        notesDialog = new PPNotesDialog(this, android.R.style.Theme_Dialog, false);
        // The two dialogs use different request codes, 1234 and 1235, so the two voice-recognition
        // results can be told apart.
        notesDialog.setSpeakOnClickListener(v -> SpeechUtils.Companion.startVoiceRecognitionActivity(this, 1234));
        notesDefaultText = getString(R.string.fragment_issue_ticket_add_notes_here);
        notesTextView = (TextView) rightView.findViewById(R.id.notes_text);
        notesDialog.setTarget(notesTextView);

        notesTextView.setText(previousNoteText);
        // the add notes button
        Button addNotes = (Button) rightView.findViewById(R.id.add_notes_button);
        addNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNotesDialog();
            }
        });

        // the reset button
        Button reset = (Button) rightView.findViewById(R.id.reset_button);
        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reset restores the placeholder prompt rather than an empty string.
                notesTextView.setText(notesDefaultText);
            }
        });

        //common notes
        Spinner spinner = (Spinner) rightView.findViewById(R.id.common_notes_spinner);
        if (commonNotesInputMode == 1) {
            PPAutoCompleteTextView autocomplete =
                    (PPAutoCompleteTextView) rightView.findViewById(R.id.common_notes_autocomplete);
            spinner.setVisibility(View.GONE);
            autocomplete.setVisibility(View.VISIBLE);
            setupCommonNotesAutoComplete(autocomplete);
        } else {
            setupCommonNotesSpinner(spinner);
        }

        // internal notes
        internalNotesSpinner = (Spinner) rightView.findViewById(R.id.internal_notes_spinner);
        // The spinner is filled before its listener is attached; the null check guards a layout
        // without this view.
        populateInternalNotesSpinner();
        if (internalNotesSpinner != null)
            internalNotesSpinner.setOnItemSelectedListener(internalNotesListener);
        internalNotesDialog = new PPNotesDialog(this, android.R.style.Theme_Dialog, false);
        internalNotesDefaultText = getString(R.string.fragment_issue_ticket_add_internal_notes_here);
        internalNotesTextView = (TextView) rightView.findViewById(R.id.internal_notes_text);
        internalNotesDialog.setSpeakOnClickListener(v -> SpeechUtils.Companion.startVoiceRecognitionActivity(this, 1235));
        internalNotesDialog.setTarget(internalNotesTextView);
        // the add notes button
        Button addInternalNotes = (Button) rightView.findViewById(R.id.add_internal_notes_button);
        addInternalNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInternalNotesDialog();
            }
        });

        // the reset button
        Button resetInternalNotes = (Button) rightView.findViewById(R.id.reset_internal_button);
        resetInternalNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                internalNotesTextView.setText(internalNotesDefaultText);
            }
        });

        // Internal notes are hidden unless the operator setting is on (default off). External
        // notes are shown unless their setting is off (default on), and hiding them also hides the
        // common-notes row.
        if(!OperatorSetting.getBooleanOperatorSetting(this,"enable_internal_notes_opsmanmobile",false)){
            RelativeLayout internalNotesLayout = (RelativeLayout) rightView.findViewById(R.id.entire_internal_notes_holder);
            internalNotesLayout.setVisibility(View.GONE);
        }
        if(!OperatorSetting.getBooleanOperatorSetting(this,"enable_external_notes_opsmanmobile",true)){
            RelativeLayout externalNotesLayout = (RelativeLayout) rightView.findViewById(R.id.entire_notes_holder);
            externalNotesLayout.setVisibility(View.GONE);
            rightView.findViewById(R.id.common_notes_layout).setVisibility(View.GONE);
        }

        // Print Chalking Info
        printChalkingInfo = ParkingApplicationSettings.isPrintChalkingInfoEnabled(this);
        this.printChalking = (CheckBox) rightView.findViewById(R.id.print_chalking_info_checkbox);
        // The chalking block appears only when there is a match date and the print-chalking
        // setting is enabled.
        if(!chalkingMatchDate.equals("") && printChalkingInfo){
            RelativeLayout chalkingInfo = (RelativeLayout) rightView.findViewById(R.id.chalking_info_holder);
            chalkingInfo.setVisibility(View.VISIBLE);
            TextView chalkingMatchDateValue = (TextView) rightView.findViewById(R.id.chalking_match_date);
            TextView chalkingTimeLimitValue = (TextView) rightView.findViewById(R.id.chalking_time_limit);
            TextView chalkingMatchDifferenceValue = (TextView) rightView.findViewById(R.id.chalking_match_difference);
            chalkingMatchDateValue.setText(getString(R.string.issue_ticket_chalking_mark_time)+": "+chalkingMatchDate);
            // The second line shows, in order of preference, the time limit, the first-mark time,
            // or, for a non-zero lprViolationId, a derived original mark time.
            if(PPStringUtils.isNotEmpty(chalkingMatchTimeLimit)) {
                chalkingTimeLimitValue.setText(getString(R.string.issue_ticket_chalking_time_limit)+": "+chalkingMatchTimeLimit);
            }else if(PPStringUtils.isNotEmpty(chalkingFirstMarked)){
                chalkingTimeLimitValue.setText("First Mark Time: "+chalkingFirstMarked);
            }else{
                if(lprViolationId != 0){
                    try{
                        // strip the ordinal suffix before parsing, then derive the original mark time
                        String date = chalkingMatchDate;
                        // Drops the last two characters so the parser sees no ordinal suffix.
                        // Example: "03:30 PM on Mar 5th" becomes "03:30 PM on Mar 5".
                        date = date.substring(0,date.length()-2);
                        SimpleDateFormat chalkingInputFormat = new SimpleDateFormat("hh:mm a 'on' MMM d");
                        // The pattern has no year, so SimpleDateFormat places the date in 1970.
                        // Only time, month and day are printed again, so that year does not show.
                        Date dateFromChalkingString = chalkingInputFormat.parse(date);
                        // Continuing the example with a difference of 90, 3:30 PM minus 90 minutes
                        // gives 02:00 PM on Mar 5. That is formatted and given the suffix from
                        // getOrdinalOperator(5), and the day is read from the Calendar so a shift
                        // across midnight gets the right day.
                        Date originalMarkTime = new Date(dateFromChalkingString.getTime()-(chalkingMatchDifference*60*1000));
                        Calendar c= Calendar.getInstance();
                        c.setTime(originalMarkTime);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a 'on' MMM d");
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        String stringDate = outputFormat.format(originalMarkTime) + ViewUtils.getOrdinalOperator(day);
                        chalkingMatchDateValue.setText(getString(R.string.issue_ticket_chalking_mark_time)+": "+stringDate);
                        // After the first line is set to the derived original mark, this line
                        // shows the undecoded match string under the mark-time label.
                        chalkingTimeLimitValue.setText(getString(R.string.issue_ticket_chalking_mark_time)+": "+chalkingMatchDate);
                        // Replacing the field means later uses see the derived original mark time.
                        // On a parse failure the field is left unchanged and the second line is
                        // hidden.
                        chalkingMatchDate = stringDate;
                    }catch (Exception e){
                        PLog.e("TicketingActivity", e);
                        chalkingTimeLimitValue.setVisibility(View.GONE);
                    }

                }else{
                    chalkingTimeLimitValue.setText(getString(R.string.issue_ticket_chalking_time_limit)+": ");
                }

            }

            // The difference in minutes is turned into text by ViewUtils.getTimeDifferenceString.
            chalkingMatchDifferenceValue.setText(getString(R.string.issue_ticket_chalking_over_limit)+": "+ViewUtils.getTimeDifferenceString(chalkingMatchDifference));

        }
    }

    /**
     * An empty notes list hides the whole common-notes row instead of showing an empty spinner.
     */
    private void populateCommonNotesSpinner(Spinner spinner) {
        ArrayList<String> commonNotes = getCommonNotesList();

        if (!commonNotes.isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(TicketingActivity.this, R.layout.spinner_item, commonNotes);
            adapter.setDropDownViewResource(R.layout.spinner_row);
            spinner.setAdapter(adapter);
        } else {
            View view = rightView.findViewById(
                    R.id.common_notes_layout);
            view.setVisibility(View.GONE);
        }
    }
}
