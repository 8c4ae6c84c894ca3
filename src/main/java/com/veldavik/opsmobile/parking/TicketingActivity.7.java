/*
 * A parking-ticket issuing screen. It fills the zone, violation-type and notes pickers from stored
 * settings and the local database, then collects vehicle details, photos and user-defined fields.
 * issueTicket first runs validateInput. It then checks the required make and model and the minimum
 * number of photos. Next it runs either a meter pre-issuance server check or a last-second session
 * lookup by space or plate, and falls back to the confirmation dialog. The notes views share
 * placeholder texts that the dialogs and the append logic treat as empty. In the photo list, at
 * most one image is marked for printing.
 */
package com.veldavik.opsmobile.parking;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.MutableLiveData;
import com.veldavik.opsmobile.core.adapters.AutocompleteAdapter;
import com.veldavik.opsmobile.core.adapters.ImageAdapter;
import com.veldavik.opsmobile.core.common.FeeScheduleItem;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.StringAutoCompleteItem;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.MeterUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.PPGridView;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.common.ParcelableUri;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TicketingActivity extends BaseParkingActivity {

    /**
     * Holds the chosen vehicle state; getCurrentStateId reads it and falls back to 0 when no value
     * has been posted.
     */
    private final MutableLiveData<State> selectedState = new MutableLiveData<>();

    /**
     * When true, a picked common note is added on a new line below the existing notes instead of
     * replacing them; placeholder notes are always replaced.
     */
    private boolean appendCommonNotes;

    private Spinner internalNotesSpinner;

    private TextView internalNotesTextView;
    private PPNotesDialog internalNotesDialog;
    /**
     * Placeholder shown in internalNotesTextView; when the view still shows it,
     * showInternalNotesDialog opens the editor empty.
     */
    private String internalNotesDefaultText;

    private TextView notesTextView;
    private PPNotesDialog notesDialog;
    private String notesDefaultText;
    private View rightView;
    private View linkspaceImage;
    private View spaceLayout;
    /**
     * A value of -1 means no violation is preselected; any other value is matched as a string
     * against ViolationType ids.
     */
    private int violationId;
    /**
     * A nonzero value means issuance began from a chalking mark, so the violation type flagged as
     * the chalking default is preselected.
     */
    private int chalkingMarkId;
    private PPEditText lpn;
    private PPEditText vin;
    private PPAutoCompleteTextView make;
    private PPAutoCompleteTextView model;
    private EditText space;
    private Spinner zoneSpinner;
    private Spinner violationTypeSpinner;
    private ImageAdapter imageAdapter;
    private ArrayAdapter<Zone> zoneAdapter;
    private PPGridView gridview;
    private ArrayList<ViolationType> violationTypeList = new ArrayList<ViolationType>();
    private ArrayList<UserDefLayout> udLLList = new ArrayList<UserDefLayout>();
    /**
     * Captured photos in display order; imageDialog addresses them by grid position, and
     * captureImage caps their count.
     */
    private ArrayList<ImageHolder> list;
    /**
     * Upper bound checked by captureImage; with 4 photos already taken, a toast is shown instead
     * of launching the camera.
     */
    private int MAX_NO_OF_IMAGES = 4;

    /**
     * Cleared when the photo marked for printing is removed, before another photo is prepared in
     * its place.
     */
    private byte[] imageToPrint;

    /**
     * When true, validateInput demands both plate and VIN rather than either one.
     */
    private boolean requireLpnAndVin;

    /**
     * When true, validateInput refuses notes that are empty or only the placeholder text.
     */
    private boolean forceNoteForIssuance;

    public static final String LOG_TAG = PLog.makeLogTag(TicketingActivity.class);

    /**
     * Parses the common-notes setting as a JSON array, e.g. ["Blocked","Hydrant"] gives
     * ["-","Blocked","Hydrant"]; an empty array gives an empty list, and a parse error is logged
     * and whatever was collected is returned.
     */
    private ArrayList<String> getCommonNotesList() {
        ArrayList<String> retList = new ArrayList<String>();
        try {
            JSONArray commonNotesArray = new JSONArray(ApplicationSettings.getCommonNotes(this));
            if (commonNotesArray.length() > 0) {
                // The "-" entry sits first as a no-choice item; updateCommonNotesText ignores it.
                retList.add("-");

                for (int i = 0; i < commonNotesArray.length(); i++) {
                    retList.add(commonNotesArray.getString(i));
                }
            }
        } catch (JSONException e) {
            PLog.e(LOG_TAG, e);
        }

        return retList;
    }

    /**
     * Returns early, leaving the spinner untouched, when the setting is null or empty; an empty
     * JSON array hides the spinner; any error is only logged.
     */
    private void populateInternalNotesSpinner() {
        try {
            String internalNotes = ApplicationSettings.getInternalNotes(this);
            if (internalNotes == null || internalNotes.isEmpty()) {
                return;
            }

            JSONArray internalNotesArray = new JSONArray(internalNotes);
            if (internalNotesArray.length() > 0) {
                ArrayList<String> spinnerArray = new ArrayList<String>();
                // Leading "-" gives the spinner a neutral first choice before the real notes.
                spinnerArray.add("-");

                for (int i = 0; i < internalNotesArray.length(); i++) {
                    spinnerArray.add(internalNotesArray.getString(i));
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinnerArray);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_row);
                internalNotesSpinner.setAdapter(spinnerArrayAdapter);
            } else {
                rightView.findViewById(R.id.internal_notes_spinner).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            PLog.e("TicketingActivity", e.getMessage(), e);
        }
    }

    /**
     * Loads violation types from the database and applies preselection in two passes: chalking
     * default first, then an explicit violationId. The explicit id runs second and so overrides
     * the chalking default. Errors are logged and the database is always closed.
     */
    private void populateViolationTypeSpinner() {
        PPDatabaseManager ppDatabaseManager = null;
        try {
            ppDatabaseManager = new PPDatabaseManager(this);
            violationTypeList = ppDatabaseManager.getViolationTypes(false);
            ArrayAdapter<ViolationType> adapter = new ArrayAdapter<ViolationType>(this, R.layout.spinner_item, violationTypeList);
            adapter.setDropDownViewResource(R.layout.spinner_row);
            violationTypeSpinner.setAdapter(adapter);

            //This happens where we need to set the default violation type using the global 'chalking_default' value.
            if (this.chalkingMarkId != 0) {
                for (int i = 0; i < violationTypeList.size(); i++) {
                    // Only the first type flagged with chalking default 1 is chosen, because the
                    // loop breaks.
                    if (this.violationTypeList.get(i).getChalkingDefault() == 1) {
                        PLog.i("TicketingActivity", "Set the default violation type using the chalking_default flag since issuance started with chalking");
                        violationTypeSpinner.setSelection(i);
                        break;
                    }
                }
            }
            if (this.violationId != -1) {
                for (int i = 0; i < violationTypeList.size(); i++) {
                    // The int id is compared as text, e.g. violationId 12 becomes "12"; the loop
                    // does not break, so the last matching index wins.
                    if (violationTypeList.get(i).getId().equals(this.violationId + "")) {
                        violationTypeSpinner.setSelection(i);
                    }
                }
            }

            // If violation type must be chosen, add a blank violation type in front
            if (forceSelectViolation()) {
                addBlankViolationType(adapter);
            }
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        } finally {
            // Runs in finally, so the database is closed whether loading succeeded or threw.
            if (ppDatabaseManager != null) {
                ppDatabaseManager.close();
            }
        }
    }

    /**
     * Fills the given spinner, then, only for a non-null spinner, routes each selection into
     * updateCommonNotesText.
     */
    private void setupCommonNotesSpinner(Spinner commonNotesSpinner) {
        populateCommonNotesSpinner(commonNotesSpinner);

        //handle selection of common notes
        if (commonNotesSpinner != null) {
            commonNotesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the spinner's current item rather than the position argument;
                    // selecting "-" leaves the notes unchanged.
                    String selection = commonNotesSpinner.getSelectedItem().toString();
                    updateCommonNotesText(selection);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    PLog.d("Common notes listener: nothing selected");
                }
            });
        }
    }

    /**
     * Applies a chosen common note to notesTextView. If the text is the placeholder or appending
     * is off, the note replaces it. Otherwise it is appended after a newline, or written alone if
     * the current text is empty. Example: "Blocked" plus "Hydrant" with appending on gives
     * "Blocked\nHydrant".
     */
    private void updateCommonNotesText(String selection) {
        if (!selection.equals("-")) {
            String currentNotes = notesTextView.getText().toString();
            if (!currentNotes.equals(notesDefaultText) && appendCommonNotes) {
                StringBuilder sb = new StringBuilder();
                if (PPStringUtils.isNotEmpty(currentNotes)) {
                    sb.append(currentNotes);
                    sb.append("\n");
                }
                sb.append(selection);
                notesTextView.setText(sb.toString());
            } else {
                notesTextView.setText(selection);
            }
        }
    }

    /**
     * Uses the same list as the spinner, so "-" is item 0 and each item's id is its list index.
     * With no common notes, the whole common-notes layout is hidden instead.
     */
    private void setupCommonNotesAutoComplete(final PPAutoCompleteTextView commonNotesAutoCompleteTextView) {

        final ArrayList<String> commonNotesList = getCommonNotesList();
        // populating common notes autocomplete control
        if (!commonNotesList.isEmpty()) {
            final ArrayList<StringAutoCompleteItem> commonNotesItemList = new ArrayList<>();
            for (int i = 0; i < commonNotesList.size(); i++) {
                commonNotesItemList.add(new StringAutoCompleteItem(i, commonNotesList.get(i)));
            }

            final AutocompleteAdapter<StringAutoCompleteItem> adapter = new AutocompleteAdapter<>(
                    this, R.layout.spinner_row, commonNotesItemList);
            adapter.setDropDownViewResource(R.layout.spinner_row);
            commonNotesAutoCompleteTextView.setAdapter(adapter);
            // Suggestions start after one typed character.
            commonNotesAutoCompleteTextView.setThreshold(1);

            commonNotesAutoCompleteTextView.setOnItemClickListener(
                    (parent, view, position, id) -> {
                        updateCommonNotesText(parent.getAdapter().getItem(position).toString());
                        commonNotesAutoCompleteTextView.setText("");
                    }
            );
        } else {
            rightView.findViewById(R.id.common_notes_layout).setVisibility(View.GONE);
        }
    }


    /**
     * Puts the placeholder type at the top of the list and refreshes the spinner.
     */
    private void addBlankViolationType(ArrayAdapter<ViolationType> adapter) {
        adapter.insert(getBlankViolationType(), 0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a placeholder violation type with id "0", a single-space label and a one-item fee
     * schedule, used as the not-yet-chosen entry.
     */
    private ViolationType getBlankViolationType() {
        List<FeeScheduleItem> fs = new ArrayList<>();
        fs.add(new FeeScheduleItem("1", "1", "1", "1"));
        ViolationType violationType = new ViolationType("0", "0", "", " ", "0", "0", "0", fs, "0", "0", "0", "0", "0");
        return violationType;
    }

    //  returns boolean for whether violation type is required
    private boolean forceSelectViolation() {
        // Any nonzero value of the operator setting counts as enabled; the default is 0, meaning
        // off.
        return OperatorSetting.getIntOperatorSetting(this, "force_select_violation_type", 0) != 0;
    }

    /**
     * Zone list errors are only logged: an empty list still gets an adapter. Space-field
     * visibility is set here only from the zone selected when the adapter is attached, before the
     * persisted zone is applied.
     */
    private void populateZoneSpinner() {
        ArrayList<Zone> zoneListArray = TicketUtils.getZoneList(this, false);
        if (zoneListArray.isEmpty()) {
            PLog.e("TicketingActivity", new IllegalStateException("TicketUtils.getZoneList() returned empty zone list"));
        }
        zoneAdapter = new ArrayAdapter<Zone>(this, R.layout.spinner_item, zoneListArray);
        zoneAdapter.setDropDownViewResource(R.layout.spinner_row);
        zoneSpinner.setAdapter(zoneAdapter);

        Zone selectedZone = (Zone) zoneSpinner.getSelectedItem();
        if (selectedZone != null) {
            setSpaceBasedViewsVisibility(selectedZone.type);
        }
// pre select last zone used when operator setting enabled
        boolean preSelectLastZone = false;
        // Setting value 0 (the default) turns pre-selection off; any other value turns it on.
        if (OperatorSetting.getIntOperatorSetting(this, "persist_zone_opsmanmobile", 0) == 0) {
            preSelectLastZone = false;
        } else {
            preSelectLastZone = true;
        }

        if (preSelectLastZone) {
            String persistZone = ParkingApplicationSettings.getPersistZone(this);

            for (int i = 0; i < zoneSpinner.getCount(); i++) {
                Zone currentZone = (Zone) zoneSpinner.getItemAtPosition(i);
                String currentZoneName = currentZone.getPrintName();

                // Substring match on the print name: the first zone whose name contains the saved
                // text is selected, and later matches are ignored.
                if (currentZoneName.contains(persistZone)) {
                    zoneSpinner.setSelection(i);
                    break;
                }
            }
        }

    }

    /**
     * Space-based zones show the space entry and link-space image, and plate-based zones hide
     * them; any other type leaves visibility as it was.
     */
    private void setSpaceBasedViewsVisibility(Zone.zoneType type) {
        switch (type) {
            case SPACE_BASED:
                spaceLayout.setVisibility(View.VISIBLE);
                linkspaceImage.setVisibility(View.VISIBLE);
                break;
            case LPN_BASED:
                spaceLayout.setVisibility(View.GONE);
                linkspaceImage.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Click handler that opens the public notes editor.
     */
    public void onNotesClicked(View v) {
        showNotesDialog();
    }

    /**
     * Click handler that opens the internal notes editor.
     */
    public void onInternalNotesClicked(View v) {
        showInternalNotesDialog();
    }

    /**
     * Keeps the placeholder out of the editor: if the view still shows notesDefaultText, the
     * dialog opens with an empty note.
     */
    private void showNotesDialog() {
        String currentNote = notesTextView.getText().toString();
        if (currentNote.equals(notesDefaultText)) {
            notesDialog.setNote("");
        } else {
            notesDialog.setNote(currentNote);
        }
        notesDialog.show();
    }

    private void showInternalNotesDialog() {
        String currentNote = internalNotesTextView.getText().toString();
        if (currentNote.equals(internalNotesDefaultText)) {
            internalNotesDialog.setNote("");
        } else {
            internalNotesDialog.setNote(currentNote);
        }
        internalNotesDialog.show();
    }

    /**
     * Hides the tapped overlay and records in settings that it should not be shown again.
     */
    public void onOverlayClicked(View v) {
        v.setVisibility(View.GONE);
        ApplicationSettings.setShowOverlay(this, false);
    }

    public void captureImage() {
        // Thumbnail size follows the grid's current width minus 50 pixels, so the grid must
        // already be laid out.
        imageAdapter.setSize(gridview.getWidth() - 50);
        if (list.size() < MAX_NO_OF_IMAGES) {
            // camera request code
            launchCamera(1888);
        } else {
            ViewUtils.Toast(this, getString(R.string.fragment_issue_ticket_max_image_limit), Toast.LENGTH_LONG);
        }
    }

    /**
     * Option 0 marks the photo for printing, option 1 removes it, and option 2 opens the
     * full-screen viewer at that photo.
     */
    public void imageDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.image_dialog_options_title));

        builder.setItems(getResources().getStringArray(R.array.image_dialog_options_items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ImageHolder image = list.get(position);
                switch (which) {
                    case 0:
                        // A photo that is already marked is not processed again; otherwise every
                        // other mark is cleared, so exactly one photo stays marked.
                        if (!image.isMarkedForPrinting) {
                            showLoadingDialog(getString(R.string.fragment_issue_ticket_processing_images));
                            prepareImageForPrinting(image.getUri());
                            // unmark previous images
                            for (int i = 0; i < list.size(); i++) {
                                ImageHolder imageHolder = list.get(i);
                                imageHolder.isMarkedForPrinting = false;
                            }
                            // mark our new print image
                            image.isMarkedForPrinting = true;
                            imageAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 1:
                        // When the printed photo is removed and others remain, the first other
                        // photo takes over. For position 0 that is index 1, otherwise index 0.
                        // With three photos and position 0 removed, index 1 is marked and becomes
                        // index 0 after removal.
                        if (image.isMarkedForPrinting) {
                            //if removing image used for printing release the reference and load next image
                            imageToPrint = null;
                            if (list.size() > 1) {
                                ImageHolder nextImage;
                                if (position != 0) {
                                    nextImage = list.get(0);
                                } else {
                                    nextImage = list.get(1);
                                }
                                nextImage.isMarkedForPrinting = true;
                                showLoadingDialog(getString(R.string.fragment_issue_ticket_processing_images));
                                prepareImageForPrinting(nextImage.getUri());
                            }
                        }

                        // Removal comes after the replacement is chosen, so the indices above
                        // refer to the list before it shrinks.
                        list.remove(position);
                        imageAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        Intent theIntent = new Intent(TicketingActivity.this, ViewImageActivity.class);

                        // Passes every photo URI plus the tapped position, so the viewer can page
                        // through all photos starting at this one.
                        Uri[] uris = new Uri[list.size()];

                        for (int i = 0; i < list.size(); i++) {
                            uris[i] = list.get(i).getUri();
                        }

                        ParcelableUri parcelable = new ParcelableUri(uris);
                        theIntent.putExtra("imageUris", parcelable);
                        theIntent.putExtra("position", position);

                        TicketingActivity.this.startActivity(theIntent);
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns false. The
     * order is: plate and VIN, violation type, space length, required user-defined fields, strict
     * user-defined fields, then the forced note.
     */
    private boolean validateInput() {
        String licenseplate = lpn.getText().toString();
        String vinStr = vin.getText().toString();

        ViolationType currentViolationType = getCurrentViolationType();

        // With requireLpnAndVin both fields must be filled; otherwise either one is enough.
        if (requireLpnAndVin && (licenseplate.length() == 0 || vinStr.length() == 0)) {
            ViewUtils.Toast(this, "Please input both LPN and VIN", Toast.LENGTH_LONG);
            return false;
        } else if (licenseplate.length() == 0 && vinStr.length() == 0) {
            ViewUtils.Toast(this, "Please input either LPN or VIN", Toast.LENGTH_LONG);
            return false;
        } else if (currentViolationType == null) {
            ViewUtils.Toast(this, "Please select a valid violation", Toast.LENGTH_LONG);
            return false;
        }

        String spaceError = space.getText().toString();
        // An empty space is allowed; anything longer than 10 characters is rejected.
        if (!spaceError.equals("") && spaceError.length() > 10) {
            ViewUtils.Toast(this, "Please enter a valid space number", Toast.LENGTH_LONG);
            return false;
        }

        // Reused as an accumulator of field labels, each followed by " & ".
        spaceError = "";

        for (UserDefLayout layout : udLLList) {
            if (layout.hasRequiredError()) {
                spaceError = spaceError + layout.getUserDef().getLabel() + " & ";
            }
        }

        if (!spaceError.equals("")) {
            // Drops the trailing " & " (3 characters), e.g. "Permit & Color & " becomes "Permit &
            // Color" for the message.
            spaceError = spaceError.substring(0, spaceError.length() - 3);
            ViewUtils.Toast(this, String.format(getString(R.string.validate_empty), spaceError), Toast.LENGTH_LONG);
            return false;
        }

        // Reached only when no required errors exist, so the accumulator starts empty again.
        for (UserDefLayout layout : udLLList) {
            if (layout.hasStrictError()) {
                spaceError = spaceError + layout.getUserDef().getLabel() + " & ";
            }
        }

        if (!spaceError.equals("")) {
            spaceError = spaceError.substring(0, spaceError.length() - 3);
            ViewUtils.Toast(this, String.format(getString(R.string.strict_error), spaceError), Toast.LENGTH_LONG);
            return false;
        }

        // Every occurrence of the placeholder text is stripped before the emptiness test, so
        // placeholder-only notes count as missing.
        if (forceNoteForIssuance && notesTextView.getText().toString().replace("Click here to add notes", "").isEmpty()) {
            ViewUtils.Toast(this, "Please enter a note", Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Proceeds only after validateInput. It then checks the required make/model, then minimum
     * photos, then branches on the meter check; the results of server calls go to their handlers.
     * The plate is upper-cased with the US locale so the text does not vary by device language.
     */
    private void issueTicket() {
        if (validateInput()) {
            Zone selectedZone = (Zone) zoneSpinner.getSelectedItem();
            String spaceString = space.getText().toString();
            String licencePlateString = lpn.getText().toString().toUpperCase(Locale.US);
            ViolationType selectedViolationType = getCurrentViolationType();
            // A true value asks for a live session lookup before issuing, when the zone's key
            // field is filled.
            boolean needConfirmation = selectedViolationType.enabledLastsecondSessionCheck();
            boolean requiredVehicleMake = OperatorSetting.getBooleanOperatorSetting(this, "require_vehicle_make_opsmanmobile", false);
            boolean requiredVehicleModel = OperatorSetting.getBooleanOperatorSetting(this, "require_vehicle_model_opsmanmobile", false);

            String emptyRequiredFields = "";

            if (requiredVehicleModel && model.getText().toString().isEmpty()) {
                // Model is listed before Make, so both missing gives "Model & Make" in the
                // message.
                emptyRequiredFields += "Model";
            }

            if (requiredVehicleMake && make.getText().toString().isEmpty()) {
                if (!emptyRequiredFields.isEmpty()) {
                    emptyRequiredFields += " & ";
                }
                emptyRequiredFields += "Make";
            }

            if (!emptyRequiredFields.isEmpty()) {
                ViewUtils.Toast(this, String.format(getString(R.string.validate_empty), emptyRequiredFields), Toast.LENGTH_LONG);
            } else if (!TicketUtils.doesTicketHaveMinPictures(getApplicationContext(), list)) {
                TicketUtils.addMoreImagesToast(getApplicationContext());
            } else if (OperatorSetting.isMeterCheckEnabled(getApplicationContext())) {
                if (lpn.getText().toString().isEmpty()) {
                    showConfirmationDialog();
                } else {
                    showLoadingDialog(getString(R.string.loading));
                    RequestParams parms = new RequestParams();
                    parms.put("lpn", lpn.getText().toString().toUpperCase(Locale.US));
                    parms.put("stateId", getCurrentStateId().intValue());
                    parms.put("type", "1");
                    String meterNumber = MeterUtils.getMeterNumberFromUserDefs(getApplicationContext(), udLLList);
                    parms.put("meterNumber", meterNumber);
                    ServerCalls serverCalls = new ServerCalls(preIssuanceCheckHandler);
                    serverCalls.preissuancecheck(parms, ApplicationSettings.getSessionKey(getApplicationContext()));
                }
            } else {
                // The lookup needs the field that keys the zone: the space number for space-based
                // zones, the plate for plate-based ones.
                boolean readyForCheckout = false;
                if (selectedZone.type == Zone.zoneType.SPACE_BASED && spaceString != null && !spaceString.isEmpty()) {
                    readyForCheckout = true;
                } else if (selectedZone.type == Zone.zoneType.LPN_BASED && licencePlateString != null && !licencePlateString.isEmpty()) {
                    readyForCheckout = true;
                }

                // Confirmation is shown directly when the check is off or the key field is empty;
                // otherwise spaces or vehicles in the zone are queried and lastSecondCheckHandler
                // decides.
                if (!needConfirmation || !readyForCheckout) {
                    showConfirmationDialog();
                } else {
                    String operator_id = ApplicationSettings.getOperatorId(this);
                    String user_id = ApplicationSettings.getOperatorUserId(this);
                    ServerCalls serverCalls = new ServerCalls(lastSecondCheckHandler);
                    showLoadingDialog(getString(R.string.checking_for_parking_sessions));
                    if (selectedZone.type == Zone.zoneType.SPACE_BASED) {
                        serverCalls.getSpaces(operator_id, user_id, "" + selectedZone.getId(), ApplicationSettings.getSessionKey(this), spaceString);
                    } else if (selectedZone.type == Zone.zoneType.LPN_BASED) {
                        serverCalls.getVehicles(operator_id, user_id, "" + selectedZone.getId(), ApplicationSettings.getSessionKey(this), licencePlateString);
                    }
                }
            }
        }
    }

    /**
     * Returns the chosen state's id, or 0 when none is set; issueTicket sends this as stateId.
     */
    private Integer getCurrentStateId() {
        if (selectedState.getValue() != null) {
            return selectedState.getValue().getId();
        } else {
            return 0;
        }
    }
}
