/*
 * Loads one saved ticket from the local database by the "ticket_id" extra, shows its details, and
 * lets the user void it, add a note, add photos and edit userdef fields after issuance. onCreate
 * builds the white-label strings and the userdef dialog, then init runs checkTicket, initUi,
 * initComponents and setupTicket in that order; each step needs the views or the ticket set by the
 * one before. The shared state is the in-memory violation, the image list, and the voidThisTicket
 * and updatedUserdefs flags. onUpdateTicketSubmit reads that state and then voids locally, posts
 * the note, queues image uploads and pushes changed fields through ViolationRepository.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.veldavik.opsmobile.core.CameraActivity;
import com.veldavik.opsmobile.core.adapters.ImageAdapter;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.Ticket;
import com.veldavik.opsmobile.core.common.UserDef;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.repositories.Violation;
import com.veldavik.opsmobile.core.repositories.ViolationRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPGridView;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.Privileges;
import com.veldavik.opsmobile.core.utils.SpeechUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.UserDefEditLayoutUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.WhiteLabelStringUtils;
import com.veldavik.opsmobile.core.work.ViolationImageUploadWorker;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * TAG, mParkingHelper, mPrinterPresenter, menu_2 and the loading-dialog helpers are not declared
 * in this class, so they come from BaseParkingActivity.
 */
public class UpdateTicketActivity extends BaseParkingActivity {
    /**
     * Filled by checkTicket. voidTicket and the userdef OK handler change it in place, and
     * onUpdateTicketSubmit copies its fields into the Violation it sends.
     */
    private Ticket violation;
    private TextView zoneName, ticketNumber, issueDate, lpn, state, violationType, vin;
    private LinearLayout ticketVinHolder, userdefPanel;
    private RelativeLayout voidContainer, addNoteContainer, addImageContainer, userdefContainer;
    private TextView voidNote, voidConfirmMessage;
    private TextView notesArea;
    private CheckBox reissueTicketCheckBox;
    /**
     * Set to true by the void-note TextWatcher while the note is non-blank, and cleared by
     * resetVoid. Together with the void privilege, it decides whether validateVoid passes.
     */
    private boolean voidThisTicket = false;
    /**
     * Only the userdef OK handler sets this, and only to true, after a value really changed.
     * Nothing here sets it back, so later submits still push the userdefs.
     */
    private boolean updatedUserdefs = false;
    /**
     * Built once in onCreate and reused. onEditUserdef rebuilds its panel contents each time it
     * opens.
     */
    private Dialog userdefEditDialog;

    private MetricsRepository metricsRepository;
    private PPNotesDialog notesDialog;
    private PPNotesDialog voidNotesDialog;
    private CheckBox visibleToViolator;
    private ImageAdapter imageAdapter;
    private PPGridView gridView;
    /**
     * Photos taken on this screen. saveImageInNewThread adds to it, imageDialog removes from it,
     * and resetImage empties it after the uploads are queued.
     */
    private ArrayList<ImageHolder> list = new ArrayList<ImageHolder>();
    /**
     * These three request codes let onActivityResult tell camera results apart from the two
     * speech-recognition results.
     */
    private static final int CAMERA_REQUEST = 8881;
    private static final int NOTE_SPEECH_REQUEST = 4321;
    private static final int VOID_NOTE_SPEECH_REQUEST = 1234;
    private WhiteLabelStringUtils whiteLabelStringUtils;

    /**
     * The metrics repository is resolved from Koin when the object is constructed, so it is ready
     * before onCreate runs.
     */
    public UpdateTicketActivity() {
        metricsRepository = KoinJavaComponent.get(MetricsRepository.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i(TAG, "UpdateTicketActivity onCreate");

        JSONObject obj;
        // If the stored white-label JSON cannot be parsed, an empty object is used instead, so
        // initUi can still ask the utils object for labels.
        try {
            obj = new JSONObject(ApplicationSettings.getWhiteLabelStrings(this));
        } catch (Exception e) {
            PLog.e(TAG, e);
            obj = new JSONObject();
        }
        whiteLabelStringUtils = new WhiteLabelStringUtils(obj);

        // Keeps the keyboard hidden when the screen opens, and pans the window instead of resizing
        // it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_update_ticket);

        setTitle(getString(R.string.update_ticket_title));
        ViewUtils.setupUI(findViewById(R.id.parent), this);

        // The dialog is built before init so it exists by the time the user can tap the
        // edit-userdef button.
        userdefEditDialog = getEditUserdefDialog();
        init();
    }

    /**
     * Left empty on purpose. The note request in submitNote gets its result through its own
     * handler, not through this callback.
     */
    @Override
    public void handleResponse(JSONObject response, ServerCalls.CallType callType) {

    }

    @Override
    public void handleError(Throwable error, String caller) {

    }

    /**
     * Every setup step depends on checkTicket having loaded violation, because setupTicket
     * dereferences it. The automatic camera launch requires imageAdapter, which exists only when
     * pictures after issuance are enabled. A ticket that is missing or cannot be loaded closes the
     * screen at once.
     */
    private void init() {
        if (checkTicket()) {
            initUi();
            initComponents();
            if (imageAdapter != null && getIntent().getBooleanExtra("omm_ticketing_take_photo_after_issuance", false)) {
                launchCamera(CAMERA_REQUEST);
            }
        } else {
            PLog.e(TAG, "Ticket not found in the DB after navigating to the UpdateTicketActivity");
            this.finish();
        }
    }
    /**
     * Returns true only when the extra is present, is not 0, and the database returns a ticket for
     * the current operator. The id is passed to getTicket as a string. Any exception is logged and
     * counts as not found. The finally block closes the manager on every path after it has been
     * opened.
     */
    private boolean checkTicket() {
        if (getIntent().hasExtra("ticket_id")) {
            int ticketId = getIntent().getIntExtra("ticket_id", 0);

            if (ticketId == 0) {
                return false;
            } else {
                PPDatabaseManager dm = null;
                try {
                    PLog.d(TAG, "Finding ticket " + ticketId + " from the db.");

                    dm = new PPDatabaseManager(this);
                    violation = dm.getTicket(ApplicationSettings.getOperatorId(this), ticketId + "");


                    if (violation != null) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                    return false;
                } finally {
                    if (dm != null)
                        dm.close();
                }
            }
        } else {
            return false;
        }
    }

    private void initUi() {
        // The state label comes from the white-label key when one is present, and otherwise from
        // the localized default.
        String stateLabel = whiteLabelStringUtils
                .getWhiteLabelOrDefaultString("ticketing_state_label",
                        getString(R.string.fragment_issue_ticket_form_state));
        ((TextView) findViewById(R.id.ticket_state_label)).setText(stateLabel);
        ticketNumber = (TextView) findViewById(R.id.ticket_number);
        issueDate = (TextView) findViewById(R.id.ticket_issue_date);
        lpn = (TextView) findViewById(R.id.ticket_lpn);
        zoneName = (TextView) findViewById(R.id.ticket_zone);
        state = (TextView) findViewById(R.id.ticket_state);
        violationType = (TextView) findViewById(R.id.ticket_violation);
        vin = (TextView) findViewById(R.id.ticket_vin);
        ticketVinHolder = (LinearLayout) findViewById(R.id.ticket_vin_holder);
        userdefPanel = (LinearLayout) findViewById(R.id.userdef_panel);
        userdefContainer = (RelativeLayout) findViewById(R.id.editUserdefContainer);
        voidContainer = (RelativeLayout) findViewById(R.id.voidContainer);
        addNoteContainer =  (RelativeLayout) findViewById(R.id.addNoteContainer);
        addImageContainer = (RelativeLayout) findViewById(R.id.addImageContainer);
        voidNote = (TextView) findViewById(R.id.voidNote);
        voidConfirmMessage = (TextView) findViewById(R.id.voidConfirmMessage);
        reissueTicketCheckBox = (CheckBox) findViewById(R.id.reissueTicket);
        gridView = (PPGridView) findViewById(R.id.image_panel);
        notesArea = (TextView) findViewById(R.id.noteArea);
        visibleToViolator = (CheckBox) findViewById(R.id.visibleToViolator);
    }

    /**
     * The void container is configured first. Each feature setting defaults to 0, so only an exact
     * value of 1 shows its container. Both containers are hidden first and then shown only when
     * their setting allows it.
     */
    private void initComponents() {
        checkPrivAndShowVoidContainer();

        boolean addNotesEnabled = OperatorSetting.getIntOperatorSetting(this, "add_notes_after_issuance", 0) == 1;
        boolean addPicturesEnabled = OperatorSetting.getIntOperatorSetting(this, "add_pictures_after_issuance", 0) == 1;
        addNoteContainer.setVisibility(View.GONE);
        addImageContainer.setVisibility(View.GONE);

        if (addNotesEnabled) {
            addNoteContainer.setVisibility(View.VISIBLE);
            // Each screen opening starts with the note hidden from the violator. resetNote
            // restores this after a note is saved.
            visibleToViolator.setChecked(false);

            notesDialog = new PPNotesDialog(this, android.R.style.Theme_Dialog, visibleToViolator, false);
            notesDialog.setTitle(getString(R.string.ticket_information));
            notesDialog.setTarget(notesArea);
            // The recognized speech is appended to this dialog's note in onActivityResult under
            // NOTE_SPEECH_REQUEST.
            notesDialog.setSpeakOnClickListener(view ->
                    SpeechUtils.Companion.startVoiceRecognitionActivity(this, NOTE_SPEECH_REQUEST));
            notesArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The isShowing check stops repeated taps from opening the dialog a second
                    // time.
                    if (!notesDialog.isShowing()) {
                        showNotesDialog();
                    }
                }
            });
        }
        if (addPicturesEnabled) {
            addImageContainer.setVisibility(View.VISIBLE);
            // During onCreate the grid has not been laid out yet, so getWidth() is normally 0
            // here. launchCamera sets the adapter size again before any photo is added.
            imageAdapter = new ImageAdapter(this, list, gridView.getWidth());
            gridView.setAdapter(imageAdapter);
            gridView.setExpanded(true);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {
                    // A tap on a thumbnail offers to remove the image at that position from list.
                    imageDialog(position);
                }
            });
        }

        setupTicket();
    }

    /**
     * Also called again by the userdef OK handler, so the read-only panel shows the edited values.
     * removeAllViews keeps repeated calls from stacking duplicate rows.
     */
    private void setupTicket() {
        ticketNumber.setText(violation.getTicketId() + "");
        issueDate.setText(violation.formattedDate());
        lpn.setText(violation.getLicense());

        Zone zone = TicketUtils.getZone(this, violation.getZoneId());
        // The zone's print name is used when the zone lookup finds it. Otherwise the zone name
        // stored on the ticket is shown.
        zoneName.setText(zone != null ? zone.getPrintName() : violation.getZoneName());
        state.setText(TicketUtils.getStateName(this, violation.getStateId()));
        ArrayList<ViolationType> vt = TicketUtils.getViolationTypeList(this, new ArrayList<ViolationType>());
        violationType.setText(TicketUtils.getViolationType(violation.getViolationId(), vt).toString());
        // The VIN row is hidden first and shown only when the ticket has a non-empty VIN.
        ticketVinHolder.setVisibility(View.GONE);

        if(PPStringUtils.isNotEmpty(violation.getVin())){
            vin.setText(violation.getVin());
            ticketVinHolder.setVisibility(View.VISIBLE);
        }

        try {
            userdefPanel.removeAllViews();
            // Only userdefs whose visibility is not NORMAL are listed here. The container becomes
            // visible as soon as one of them is added. Malformed userdef JSON is logged and leaves
            // the panel empty.
            ArrayList<UserDef> userDefArrayList = UserDef.getUserDefArrayList(new JSONArray(ApplicationSettings.getUserDef(this)), new ArrayList<UserDef>(), false);
            userdefContainer.setVisibility(View.GONE);
            for (int a=0; a<userDefArrayList.size(); a++){
                if(userDefArrayList.get(a).getVisibility() != UserDef.visibilityTypes.NORMAL.ordinal()){
                    userdefPanel.addView(UserDefEditLayoutUtils.getEditableUserdefInfoView(getApplicationContext(), userDefArrayList.get(a), violation));
                    userdefContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e){
            PLog.e(TAG, e);
        }
    }

    private void showNotesDialog() {
        // The dialog is seeded with the text already in the field, so editing continues from it
        // instead of starting blank.
        String note = this.notesArea.getText().toString();
        notesDialog.setNote(note);
        notesDialog.show();
    }

    private void showVoidNotesDialog() {
        String note = this.voidNote.getText().toString();
        voidNotesDialog.setNote(note);
        voidNotesDialog.show();
    }

    private void markTicketForUpdate(){
        PPDatabaseManager dm = new PPDatabaseManager(this);
        dm.markTicketForReUpload(violation.getTicketId());
        dm.close();
    }

    /**
     * Voiding needs both the privilege and a non-blank void note, which the TextWatcher records in
     * voidThisTicket.
     */
    private boolean validateVoid() {
        return hasVoidPrivileges() && voidThisTicket;
    }

    /**
     * True only when at least one photo is waiting to be uploaded.
     */
    private boolean validateImages() {
        return list != null && !list.isEmpty();
    }

    /**
     * A note made only of whitespace does not count as an update.
     */
    private boolean validateNote() {
        return notesArea.getText().toString().trim().length() > 0;
    }

    private boolean validateUserdefs(){
        return updatedUserdefs;
    }

    /**
     * Does nothing except show a toast unless at least one of four updates is pending: void,
     * images, note or userdefs.
     */
    public void onUpdateTicketSubmit(View v) {
        ArrayList<String> messages = new ArrayList<String>();
        // reissue is read first on purpose. resetVoid clears the void note, the TextWatcher then
        // unchecks the box, and reading it after that would always give false.
        Boolean reissue = reissueTicketCheckBox.isChecked();
        if(validateVoid() || validateImages() || validateNote() || validateUserdefs()){
            Boolean isVoidServerCalled = false;

            if(validateVoid()){
                // A blank void note stops the whole submit here, before any note or image is sent.
                if("".equals(voidNote.getText().toString().trim())){
                    ViewUtils.Toast(this, getString(R.string.void_note_is_mandatory), Toast.LENGTH_LONG);
                    return;
                }

                metricsRepository.logCountMetric("void.ticket");

                // Marks that voidTicket changed the in-memory ticket, so the repository update
                // below must run even if no userdef changed.
                isVoidServerCalled = true;
                voidTicket(violation);
                resetVoid();
                messages.add("Void");
            }
            if(validateNote()){
                // The note is sent asynchronously. "Note" is added to the message as soon as the
                // request starts, not when the server answers.
                submitNote();
                messages.add("Note");
            }
            if(validateImages()){
                uploadImages();
                messages.add("Images");
            }
            // The full ticket is rebuilt from violation. That includes the userdef values edited
            // in the dialog and the void flag, message and type set by voidTicket. Booleans are
            // sent as "1" or "0". The ticket's operator id and the current user's operator user id
            // go in separate fields.
            if(updatedUserdefs || isVoidServerCalled) {
                String operatorId = ApplicationSettings.getOperatorUserId(this);
                String isViolation = violation.isViolation ? "1" : "0";
                String isVoid = violation.isVoid ? "1" : "0";
                String sessionKey = ApplicationSettings.getSessionKey(this);

                Violation newViolation = new Violation(
                        violation.getTicketId(),
                        String.valueOf(violation.getOperatorId()),
                        operatorId,
                        violation.getViolationId(),
                        violation.getZoneId(),
                        violation.getSpaceNumber(),
                        violation.getLicense(),
                        violation.getMakeId(),
                        violation.getModelId(),
                        violation.getNotes(),
                        violation.getInternalNotes(),
                        violation.getColorId(),
                        isViolation,
                        violation.getStateId(),
                        violation.getDate(),
                        isVoid,
                        violation.getVoidMessage(),
                        violation.getVin(),
                        violation.getLocation(),
                        violation.getPlateTypeId(),
                        violation.getUserDef1(),
                        violation.getUserDef2(),
                        violation.getUserDef3(),
                        violation.getUserDef4(),
                        violation.getUserDef5(),
                        violation.getUserDef6(),
                        violation.getUserDef7(),
                        violation.getUserDef8(),
                        violation.getUserDef9(),
                        violation.getUserDef10(),
                        violation.getChalkingMarkId(),
                        violation.getFirstChalkingMarkId(),
                        violation.getLPRViolationId(),
                        violation.getDynamicAdjustmentAmount(),
                        violation.getDynamicAdjustmentNote(),
                        violation.getVoidTypeId(),
                        sessionKey
                );

                // ViolationRepository is taken from the session scope, not from the global Koin
                // scope.
                SessionRepository sr = KoinJavaComponent.get(SessionRepository.class);
                ViolationRepository violationRepository = (ViolationRepository) sr.getSessionScope().get(ViolationRepository.class);
                violationRepository.updateViolation(newViolation);
            }
            // With a void and a note the loop produces "Successfully updated: Void, Note." Each
            // item is followed by a comma except the last, which gets a period.
            String message = "Successfully updated: ";
            for(int i = 0; i < messages.size(); i++){
                message += messages.get(i);
                if(i < messages.size() -1){
                    message += ", ";
                } else {
                    message += ".";
                }
            }
            // When only userdefs changed, messages is empty and no toast appears.
            if(messages.size() > 0){
                ViewUtils.Toast(this, message, Toast.LENGTH_LONG);
            }

            // The ticket is reissued only when it is now void and the box was checked when submit
            // began. TicketReissueHelper builds a bundle copied from this ticket and the ticketing
            // screen opens with it. In every other case the screen just closes.
            if(violation.isVoid && reissue ) {
                Bundle bundle = TicketReissueHelper.duplicate(this, violation, null);
                mParkingHelper.openTicketingActivity(bundle, null, null);
                finishActivity();
            } else {
                onBackPressed();
            }
        } else {
            ViewUtils.Toast(this, "At least one field must be updated.", Toast.LENGTH_LONG);
        }
    }

    /**
     * Userdef edits confirmed in the dialog are already saved in the local database. Cancel skips
     * only the server update and any unsent void, note or images.
     */
    public void onUpdateTicketCancel(View v) {
        onBackPressed();
    }

    private boolean hasVoidPrivileges() {
        return Privileges.allowVoidTicket;
    }

    /**
     * There are three cases. Without the privilege, the void section is hidden. With it on a
     * ticket that is not void, the void note, speech input, reissue box and watcher are set up. On
     * a ticket that is already void, only a success text is shown.
     */
    private void checkPrivAndShowVoidContainer() {
        if(hasVoidPrivileges()) {

            voidContainer.setVisibility(View.VISIBLE);
            if (violation == null || !violation.isVoid) {

                voidNotesDialog = new PPNotesDialog(this, android.R.style.Theme_Dialog, true);
                voidNotesDialog.setTitle(getString(R.string.void_note));
                voidNotesDialog.setTarget(voidNote);
                voidNotesDialog.setSpeakOnClickListener(view ->
                        SpeechUtils.Companion.startVoiceRecognitionActivity(this, VOID_NOTE_SPEECH_REQUEST));
                voidNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!voidNotesDialog.isShowing()) {
                            showVoidNotesDialog();
                        }
                    }
                });

                // Switches the confirmation text between void-only and void-and-reissue to match
                // the box.
                reissueTicketCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox) view;
                        if (cb.isChecked()) {
                            voidConfirmMessage.setText(R.string.this_ticket_will_be_voided_and_reissued);
                        } else {
                            voidConfirmMessage.setText(R.string.this_ticket_will_be_voided);
                        }
                    }
                });

                voidNote.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    // A non-blank void note arms the void and turns on reissue by default.
                    // Clearing the note disarms the void and hides and unchecks the reissue box.
                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (editable.toString().trim().length() > 0) {
                            voidConfirmMessage.setVisibility(View.VISIBLE);
                            voidThisTicket = true;
                            reissueTicketCheckBox.setChecked(true);
                            reissueTicketCheckBox.setVisibility(View.VISIBLE);
                        } else {
                            voidConfirmMessage.setVisibility(View.GONE);
                            voidThisTicket = false;
                            reissueTicketCheckBox.setChecked(false);
                            reissueTicketCheckBox.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                // No TextWatcher is attached in this branch, so setting this text does not arm a
                // void.
                voidNote.setText(getString(R.string.ticket_void_success));
                voidNote.setVisibility(View.VISIBLE);
            }
        } else {
            voidContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The void type name is matched by containment against the cached void types. If several names
     * contain it, the last one in the array wins. When nothing matches, or the note has no blank
     * line, the id stays 0. For example, "Car moved\n\nExpired meter" gives the type name "Expired
     * meter", and the whole trimmed text is stored as the note.
     */
    private void voidTicket(Ticket violation) {
        String note = "";
        PPDatabaseManager dm = new PPDatabaseManager(this);
        String voidTypeName = "";

        try {
            note = voidNote.getText().toString();
            // The void type name is the last block after a blank line
            if(note.contains("\n\n")) {
                String[] array = note.split("\\n\\n");
                voidTypeName = array[array.length-1].trim();
            }
            note = note.trim();
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }

        int voidTypeId = 0;
        if(!voidTypeName.isEmpty()) {

            try {
                JSONArray voidTypesArr = ApplicationSettings.getVoidTypes(getApplicationContext());
                JSONObject voidTypeObj;

                for(int i=0; i<voidTypesArr.length(); i++) {
                    voidTypeObj = voidTypesArr.getJSONObject(i);
                    if(voidTypeObj.has("name") && voidTypeObj.getString("name").contains(voidTypeName)) {
                        voidTypeId = voidTypeObj.getInt("id");
                    }
                }
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }

        // The in-memory ticket is marked void whatever the database returned. onUpdateTicketSubmit
        // then sends these fields through the repository.
        if(!dm.voidTicket(violation.getTicketId(), note, voidTypeId)){
            ViewUtils.Toast(this, R.string.ticket_void_failure, Toast.LENGTH_SHORT);
        }
        violation.isVoid = true;
        violation.setVoidMessage(note);
        violation.setVoidTypeId(voidTypeId);
        dm.close();
    }

    /**
     * Shows a loading dialog, which both callbacks dismiss. Success is judged by the "status"
     * field in the JSON body, not by the HTTP code. Only a status of 200 clears the note and the
     * visible-to-violator box; any other status shows a failure toast.
     */
    public void submitNote() {
        showLoadingDialog(getString(R.string.saving));
        RequestParams rp = new RequestParams();
        rp.put("operatoruserid", ApplicationSettings.getOperatorUserId(this));
        rp.put("violation_id", violation.getTicketId());
        rp.put("note", notesArea.getText().toString());

        // The checkbox is sent as "1" or "0".
        rp.put("visible_to_violator", (visibleToViolator.isChecked() ? "1" : "0"));
        ServerCalls sc = new ServerCalls(new PJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {

                try {
                    int status = response.getInt("status");

                    if (status == HttpURLConnection.HTTP_OK) {// 200
                        resetNote();
                    } else {
                        ViewUtils.Toast(UpdateTicketActivity.this,
                                R.string.note_save_failure, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                }
                dismissLoadingDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res,
                                  Throwable e) {
                PLog.e(TAG,
                        "Add Violation Note response error - " + e.getMessage()
                                + res, new IOException(e));
                dismissLoadingDialog();
            }
        });
        sc.addViolationNote(rp, ApplicationSettings.getSessionKey(this));
    }

    /**
     * Opens the camera for another photo. The result comes back under CAMERA_REQUEST.
     */
    public void onSelectImageClick(View v) {
        launchCamera(CAMERA_REQUEST);
    }

    /**
     * Builds a cancelable, untitled dialog. onEditUserdef fills its panel and wires its buttons
     * each time.
     */
    private Dialog getEditUserdefDialog(){
        Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.veldavik.opsmobile.core.R.layout.dialog_edit_userdef);
        return dialog;
    }

    /**
     * Only userdefs that are not NORMAL get an editor. Drop-downs get a spinner. Dates get a
     * calendar or a month/year picker, depending on their format, and any other date format gets
     * no view. Other fields get an autocomplete when predefined values exist, and a plain text
     * field otherwise.
     */
    public void onEditUserdef(View v) {
        try {
            ArrayList<UserDef> userDefArrayList = UserDef.getUserDefArrayList(new JSONArray(ApplicationSettings.getUserDef(this)), new ArrayList<UserDef>(), false);
            LinearLayout userdefPanel = (LinearLayout) userdefEditDialog.findViewById(R.id.editUserdefPanel);
            userdefPanel.removeAllViews();

            for (int a=0; a<userDefArrayList.size(); a++){
                UserDef currentUserdef = userDefArrayList.get(a);

                if(currentUserdef.getVisibility() != UserDef.visibilityTypes.NORMAL.ordinal()){
                    if(currentUserdef.isDropDown()){
                        userdefPanel.addView(UserDefEditLayoutUtils.getEditableUserdefDropDownView(this, currentUserdef, violation));
                    }else if(currentUserdef.isDate()){
                        if(currentUserdef.getDateFormat() == UserDef.dateFormats.CALENDAR.ordinal()){
                            userdefPanel.addView(UserDefEditLayoutUtils.getEditableUserdefCalendarType1View(this, currentUserdef, violation));
                        }else if(currentUserdef.getDateFormat() == UserDef.dateFormats.MONTH_YEAR_DROP_DOWN.ordinal()){
                            userdefPanel.addView(UserDefEditLayoutUtils.getEditableUserdefCalendarType2View(this, currentUserdef, violation));
                        }
                    }else {
                        if (currentUserdef.getUserDefValues().size() > 0){
                            userdefPanel.addView(UserDefEditLayoutUtils.getAutoCompleteUserdefEditView(this, userDefArrayList.get(a), violation));
                        } else {
                            userdefPanel.addView(UserDefEditLayoutUtils.getEditableUserdefEditView(this, userDefArrayList.get(a), violation));
                        }
                    }
                }
            }

            ((Button)userdefEditDialog.findViewById(R.id.OKButton)).setOnClickListener(userdefEditPanelOkClick);
            ((Button)userdefEditDialog.findViewById(R.id.closeButton)).setOnClickListener(UserDefEditLayoutUtils.getCancelButtonClickListener(userdefEditDialog));

            userdefEditDialog.show();
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }

    /**
     * Views are found by id arrays indexed by key minus 1, so keys start at 1; userdef key 3 reads
     * index 2. A month/year value is the two selected items joined with a slash. When a required
     * field is empty the handler returns early. The dialog stays open and the database is not
     * updated, but values read before it are already set on violation.
     */
    private View.OnClickListener userdefEditPanelOkClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            try {
                ArrayList<UserDef> userDefArrayList = UserDef.getUserDefArrayList(new JSONArray(ApplicationSettings.getUserDef(getApplicationContext())), new ArrayList<UserDef>(), false);
                boolean changed = false;

                for (UserDef userdef : userDefArrayList) {
                    String value = null;

                    if(userdef.isDropDown()) {
                        Spinner spinner = userdefEditDialog.findViewById(UserDefEditLayoutUtils.textIds[userdef.getKey() - 1]);
                        if (spinner != null) {
                            value = spinner.getSelectedItem().toString();
                        }
                    }else if(userdef.isDate()){
                        if(userdef.getDateFormat() == UserDef.dateFormats.MONTH_YEAR_DROP_DOWN.ordinal()){
                            Spinner month = userdefEditDialog.findViewById(UserDefEditLayoutUtils.textIds[userdef.getKey() - 1]);
                            Spinner year = userdefEditDialog.findViewById(UserDefEditLayoutUtils.yearIds[userdef.getKey() - 1]);
                            if(month != null && year != null && month.getSelectedItem() != null && year.getSelectedItem() != null){
                                value = month.getSelectedItem().toString() + "/" + year.getSelectedItem().toString();
                            }

                        }else if(userdef.getDateFormat() == UserDef.dateFormats.CALENDAR.ordinal()){
                            EditText editText = userdefEditDialog.findViewById(UserDefEditLayoutUtils.textIds[userdef.getKey() - 1]);
                            if(editText != null && !editText.getText().toString().isEmpty()) {
                                value = editText.getText().toString();
                            }
                        }
                    }else{
                        EditText editText = userdefEditDialog.findViewById(UserDefEditLayoutUtils.textIds[userdef.getKey() - 1]);
                        if(editText != null) {
                            value = editText.getText().toString();
                        }
                    }

                    if (value != null && !value.equals(violation.getUserDefValueByKey(userdef.getKey()))) {
                        violation.setUserDefValueByKey(value, userdef.getKey());
                        changed = true;
                    }

                    if(userdef.isRequired() && (value == null || value.trim().isEmpty())){
                        ViewUtils.Toast(getApplicationContext(), userdef.getLabel() + " is required!", Toast.LENGTH_LONG);
                        return;
                    }
                }

                // Only a real change sets the flag, redraws the read-only panel, and writes all
                // ten userdef values to the local database.
                if(changed) {
                    updatedUserdefs = true;
                    setupTicket();

                    PPDatabaseManager dm = new PPDatabaseManager(getApplicationContext());
                    dm.updateTicketUserdefs(violation.getTicketId(), violation.getUserDef1(), violation.getUserDef2(), violation.getUserDef3(), violation.getUserDef4(), violation.getUserDef5(), violation.getUserDef6(), violation.getUserDef7(), violation.getUserDef8(), violation.getUserDef9(), violation.getUserDef10());
                    dm.close();
                }
                userdefEditDialog.dismiss();
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }
    };

    /**
     * Images are queued only if saving them for upload succeeds. Then one WorkManager request per
     * image is enqueued, carrying the session key, ticket id, image URI and operator user id, and
     * the list is cleared. If saving fails, the list is kept and nothing is queued or announced.
     */
    public void uploadImages() {

        if(TicketUtils.saveImagesForUpload(getApplicationContext(), violation.getTicketId(), list)) {
            for (int i = 0; i < list.size(); i++) {
                String sessionKey = ApplicationSettings.getSessionKey(this);
                OneTimeWorkRequest request = ViolationImageUploadWorker.Companion.create(sessionKey, violation.getTicketId(), list.get(i).getUri().toString(), ApplicationSettings.getOperatorUserId(this));
                WorkManager.getInstance(this).enqueue(request);
            }

            resetImage();
            ViewUtils.Toast(this, R.string.image_upload_message, Toast.LENGTH_LONG);
        }
    }

    private void resetNote() {
        // Returns the note field and the visibility box to the same state as a fresh screen.
        this.notesArea.setText("");
        visibleToViolator.setChecked(false);
    }

    private void resetVoid() {
        // Clearing the text also fires the void-note TextWatcher, which unchecks and hides the
        // reissue box.
        this.voidNote.setText("");
        this.voidConfirmMessage.setVisibility(View.GONE);
        this.voidThisTicket = false;
    }

    private void resetImage() {
        // The adapter shares this list, so it is notified after the clear to redraw.
        list.clear();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * The only option, index 0, removes the image at the position captured when the dialog opened.
     */
    public void imageDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Options");

        CharSequence[] items = { "Clear Image" };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selected) {
                if (selected == 0) {
                    list.remove(position);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Requires imageAdapter, so it must only run when picture adding is enabled; init checks this
     * before its automatic call. The grid width is known by now, and the thumbnails are sized 50
     * pixels narrower.
     */
    public void launchCamera(int requestCode) {
        PLog.i(TAG, "Launching CameraActivity from UpdateTicketActivity");
        imageAdapter.setSize(gridView.getWidth() - 50);
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("calling_activity", 2);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The printer presenter gets every activity result before this screen handles its own
        // request codes.
        mPrinterPresenter.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_REQUEST) {
            if (requestCode == 0) {
                // navigate the user to the login page
                navigateToLogin();
            } else {

                // Only RESULT_OK adds the captured image. Any other result code is ignored.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PLog.d(TAG, "result ok");
                        saveImageInNewThread(data);
                }
            }
        } else if(requestCode == NOTE_SPEECH_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The first recognition match is appended on a new line with a trailing space. For
                // example, the note "Blocked" and the match "hydrant" become "Blocked\nhydrant ".
                // An empty note becomes "hydrant ".
                ArrayList<String> matches = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);

                if (matches.size() > 0) {

                    String text = this.notesDialog.getNote();

                    if (text.length() > 0) {
                        text += "\n" + matches.get(0) + " ";
                        this.notesDialog.setNote(text);
                    } else {
                        this.notesDialog.setNote(matches.get(0) + " ");
                    }
                }
            }
        }  else if(requestCode == VOID_NOTE_SPEECH_REQUEST) {
            if (resultCode == RESULT_OK) {
                // This works the same as the note speech branch, but it writes into the void note
                // dialog.
                ArrayList<String> matches = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);

                if (matches.size() > 0) {

                    String text = this.voidNotesDialog.getNote();

                    if (text.length() > 0) {
                        text += "\n" + matches.get(0) + " ";
                        this.voidNotesDialog.setNote(text);
                    } else {
                        this.voidNotesDialog.setNote(matches.get(0) + " ");
                    }
                }
            }
        }
    }

    /**
     * Runs on the calling thread. It reads the image and thumbnail paths returned by
     * CameraActivity, wraps the image file in a file URI, and appends it to the adapter's list.
     */
    private void saveImageInNewThread(final Intent data) {
        String path = data.getStringExtra("image_path");
        String thumbPath = data.getStringExtra("thumbnail_path");

        Uri uri = Uri.fromFile(new File(path));

        PLog.d(TAG, "image path: " + path + " , thumbnailPath: " + thumbPath);
        list.add(new ImageHolder(uri, thumbPath, true));
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setupSlidingMenu(boolean sub) {
        // Keeps the base sliding-menu setup, then calls removeViewBehind on menu_2 with a fixed
        // argument.
        super.setupSlidingMenu(sub);
        menu_2.removeViewBehind(256);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen, and the event is still passed to the
        // superclass.
        if(item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the screen directly. Submit, cancel and the non-reissue path all leave through here.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

}
