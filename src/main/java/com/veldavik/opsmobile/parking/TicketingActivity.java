/*
 * Collects the vehicle, location, violation and notes details for a parking ticket and reacts to
 * each input through listener fields that share the activity's state. Choosing a zone sets zoneId,
 * the space field's input type and the default violation type. After the first load it also runs
 * whitelist and dynamic adjustment checks, reading the selected state and the plate text. Choosing
 * a vehicle type reloads the make list. Leaving an edited field runs a ticket lookup. The
 * pre-issuance handler sends the officer either to the confirmation dialog or to an error or
 * continue dialog. After issuance, the finishActivity runnable picks the next screen from the
 * external-app and post-issuance flags.
 *
 * Drives the parking ticket issuance screen. onCreate reads intent extras and operator settings
 * into fields, builds the form through initComponents, then pre-fills it from a scanned vehicle
 * make or an LPR image. Server replies arrive through PJsonHttpResponseHandler fields. Most of
 * them route to the shared handleResponse or handleError, while the dynamic-adjustment and
 * whitelist handlers parse the JSON here and change the form or raise a dialog. A dialog that
 * arrives while the screen is not resumed is held in alertToPresentOnResume until onResume shows
 * it. onPause and onResume put the printer to sleep and wake it again, and imageToPrint survives
 * recreation through the saved-state bundle.
 *
 * Drives a three-page swipeable ticket-entry form. On start it reads operator settings, inflates
 * the left, middle and right form pages into a ViewPager, and loads prefilled vehicle, chalking,
 * location and user-defined values from the launching intent's extras. Settings must be read
 * before the extras because the make and plate-type flags decide which extras are accepted. After
 * the form pages are initialised, a set of server lookups runs for the entered plate, and it is
 * skipped when plate, state, VIN and plate type match the previous lookup. A deep-link mode,
 * entered through an external callback, locks the side menu, persists the callback and can prompt
 * once about a disconnected printer.
 *
 * Builds the ticket-issuance form: zone and violation-type choice, violation or warning, space and
 * location entry, and user-defined fields spread over three page views. initMiddleViewForm wires
 * the middle page and finishes by calling setupUserDefFields, which builds the user-defined field
 * layouts from a JSON setting and places each one on its page. Leaving a user-defined field, or
 * restoring a prefilled value, sends a server autopopulate request. The reply fills other fields
 * by key or selects a violation type. The location area switches between edit and link icons, a
 * text field and a searching indicator. Before initMiddleViewForm runs, the page views,
 * locationText, streetText and the userDefNText fields must already be set, because it
 * dereferences them.
 *
 * Builds and wires a vehicle ticketing form: vehicle type, plate, state, plate type, VIN, color,
 * make, model and violation type. It prefills the form from values held in fields and sets how
 * focus and the keyboard action key move through it. State and plate type choices flow through two
 * MutableLiveData holders, and each value they publish reruns lookupTickets. Violation type text
 * is checked against a loaded list on every focus change, and leaving that field passes the
 * current type to checkDynamicAdjustments. vehicleTypeReset and makeReset later re-sync the type
 * spinner and the make suggestions after initLeftViewForm has built the views.
 *
 * Builds the ticket-issuing screen. It loads vehicle types, makes, models and colors from JSON
 * held in settings and violation types from the local database, and it maps text the user typed
 * back to ids with case-insensitive lookups. It wires the issue button so it waits on the
 * dynamic-adjustment flags and printer checks, and it fills the right-hand panel with evidence
 * thumbnails, public and internal notes, common notes and chalking details. The list loaders also
 * record the ids of the "Other" entries in fields as a side effect, so they must run before
 * anything reads those ids.
 *
 * A parking-ticket issuing screen. It fills the zone, violation-type and notes pickers from stored
 * settings and the local database, then collects vehicle details, photos and user-defined fields.
 * issueTicket first runs validateInput. It then checks the required make and model and the minimum
 * number of photos. Next it runs either a meter pre-issuance server check or a last-second session
 * lookup by space or plate, and falls back to the confirmation dialog. The notes views share
 * placeholder texts that the dialogs and the append logic treat as empty. In the photo list, at
 * most one image is marked for printing.
 *
 * Turns the entries of the ticketing form into an issued parking ticket: a confirmation dialog
 * first, then on OK a stored, uploaded and usually printed ticket. showConfirmationDialog reads
 * the current form state into a read-only summary and saves nothing until OK is pressed. The OK
 * handler maps the entries onto a PrintableTicket and claims the next open ticket number from
 * PPDatabaseManager. It then saves the ticket row, hands a Violation plus captured images to the
 * session-scoped ViolationRepository, and prints when the violation type allows. Fields set
 * elsewhere in the activity (chalking data, dynamic adjustment, image lists, fallback ids,
 * currency identifier) are only read here, so they must be filled before the dialog opens.
 *
 * Drives a parking-ticket issuing screen: it collects photos, notes, user-defined field values and
 * violation details, then reacts to server replies before a ticket is confirmed. Camera results
 * add images to list, and only the first image is turned, on a worker thread, into dithered bytes
 * and a PNG file; imageToPrint and datamaxImagePath are set back on the UI thread.
 * resetDataMaxFileName can later rename that PNG after the ticket number. Server replies come in
 * through handleResponse and handleLastSecondCheckResponse; the last-second checks end either in
 * showConfirmationDialog or in an alert whose Yes button leads there. User-defined fields are
 * filled from an autopopulate request keyed by plate and state.
 *
 * Handles the server replies behind a parking-ticket form and runs the form's three-page pager.
 * The reply handlers fill the form from vehicle lookups, show permit, outside-information,
 * parking-frequency and outstanding-ticket notices, and show the linked space address. They stay
 * silent on expected empty results. The prev and next buttons move through pages 0 to 2, tracked
 * in currentFormPosition. On a page whose user-defined fields include a text box, the soft
 * keyboard opens. checkDynamicAdjustment clears the stored adjustment before each request, and
 * writeTicketPostActions clears it again after a ticket is written. writeTicketPostActions also
 * keeps the violation type and zone that setDefaultViolationType reads for the next ticket.
 *
 * Builds parts of a three-page form for issuing parking tickets and warnings, where each page is a
 * view chosen through issuanceOrder and supplied by FormPagerAdapter. setupNavigations chains the
 * keyboard's Next action through the visible text fields of one page and then moves to the next
 * page, re-running itself for that page. getOutstandingTicketsText turns a ticket-lookup JSON
 * array into a summary sentence, and displayScofflawDialog can show a related message in a dialog.
 * The widget, adapter and listener fields are shared by these methods and the pager, and
 * nullOutObjects releases them when the screen is finished with them.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.veldavik.opsmobile.core.CameraActivity;
import com.veldavik.opsmobile.core.adapters.AutocompleteAdapter;
import com.veldavik.opsmobile.core.adapters.ImageAdapter;
import com.veldavik.opsmobile.core.common.AutoCompleteViolationType;
import com.veldavik.opsmobile.core.common.DynamicAdjustment;
import com.veldavik.opsmobile.core.common.FeeScheduleItem;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.common.LPRViolation;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.PlateType;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.common.StringAutoCompleteItem;
import com.veldavik.opsmobile.core.common.UserDef;
import com.veldavik.opsmobile.core.common.VehicleColor;
import com.veldavik.opsmobile.core.common.VehicleMake;
import com.veldavik.opsmobile.core.common.VehicleModel;
import com.veldavik.opsmobile.core.common.VehicleType;
import com.veldavik.opsmobile.core.common.ViolationType;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.http.handler.PreIssuanceCheckHandler;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.repositories.OfficerTrackingRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.repositories.Violation;
import com.veldavik.opsmobile.core.repositories.ViolationRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.MeterUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.PPEditText;
import com.veldavik.opsmobile.core.utils.PPGridView;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.PreIssuanceUtils;
import com.veldavik.opsmobile.core.utils.SpeechUtils;
import com.veldavik.opsmobile.core.utils.TicketUtils;
import com.veldavik.opsmobile.core.utils.UserDefLayout;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.WhiteLabelStringUtils;
import com.veldavik.opsmobile.parking.adapters.VehicleModelAdapter;
import com.veldavik.opsmobile.parking.common.ParcelableUri;
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository;
import com.veldavik.opsmobile.parking.utils.DataTransformer;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.veldavik.opsmobile.printer.CommonPrinter;
import com.veldavik.opsmobile.printer.Printer;
import com.viewpagerindicator.LinePageIndicator;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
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
    /**
     * Filters models by its make id; makeChanged keeps that id in step with the make field, and -1
     * is used when no make matches.
     */
    private VehicleModelAdapter modelAdapter;
    private AutocompleteAdapter<AutoCompleteViolationType> violationTypeEditTextAdapter;

    /**
     * Plate number input; its text is sent with dynamic adjustment checks.
     */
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
    /**
     * Restored into the notes view when the right panel is built, so earlier text survives a
     * rebuild of the panel.
     */
    private String previousNoteText;
    /**
     * Holds the most recently built scofflaw dialog. Each call to displayScofflawDialog replaces
     * it.
     */
    private AlertDialog scofflawDialog;
    private TextView permitMessageTextView;
    private LinearLayout permitMessageLayout;
  /**
   * Stays null until vehicleInfoResponse receives a valid permit with a non-empty message.
   */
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
    /**
     * selectedState and selectedPlateType hold the current plate state and plate type read by
     * checkDynamicAdjustments; either may be null.
     */
    private final MutableLiveData<PlateType> selectedPlateType = new MutableLiveData<>();
    private ImageButton nextButton, prevButton;
    private String locationText, streetText, spaceNumber, userDef1Text,
            userDef2Text, userDef3Text, userDef4Text, userDef5Text,
            userDef6Text, userDef7Text, userDef8Text, userDef9Text,
            userDef10Text;
    private String vinText;
    private String officerName;
    private String lpnText;
    /**
     * Prefill values read by initLeftViewForm when it builds the form.
     */
    private String stateAbbrText;
    private Button evidenceButton, issueTicketButton;
    private CheckBox printChalking;
    private String makeText, modelText, colorText;
    private boolean checkDynamicAdjustment;
    /**
     * Replaced by every dynamic adjustment response with status 200. A response with any other
     * status leaves the previous value in place.
     */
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
    /**
     * A value of -1 means no violation is preselected; any other value is matched as a string
     * against ViolationType ids.
     */
    private int violationId;

    /**
     * Default image cap. initComponents replaces it with the image_limit_opsmanmobile operator
     * setting and keeps 4 as the fallback.
     */
    private int MAX_NO_OF_IMAGES = 4;

    /**
     * Stays false until the first zone selection has been handled, so the selection the spinner
     * makes while it loads does not start whitelist or adjustment calls.
     */
    private boolean zoneAdapterLoaded = false;
    /**
     * violationTypeAdapterLoaded and checkDynamicAdjustment must both be true before
     * checkDynamicAdjustments sends a request.
     */
    private boolean violationTypeAdapterLoaded;

    private ArrayAdapter<Zone> zoneAdapter;
    /** Violation types loaded from the database */
    private ArrayList<ViolationType> violationTypeList = new ArrayList<>();
    private ArrayList<AutoCompleteViolationType> autoCompleteViolationTypeList;

  /**
   * Pager page index from 0 to 2, written only by currentItem and read by the prev and next button
   * handlers.
   */
    private int currentFormPosition = 0;
    /**
     * When true, the last visible field's action key and dropdown pick call
     * nextButtonClicked(null) to advance. When false, those keys only finish input.
     */
    private boolean setupNavigation;
    private boolean allowMake = true;
    private boolean setMake = false;
    /**
     * Supplies operator-specific label overrides; must be initialised before
     * showConfirmationDialog, which reads the state label through it.
     */
    private WhiteLabelStringUtils whiteLabelStringUtils;
    /**
     * Starts empty rather than null, so string methods can be called on it before any value is
     * stored.
     */
    private String checkLPNAndStateAndVinAndPlateType = "";
    /**
     * Layouts for user-defined fields. onCreate searches this list after initComponents returns,
     * so the Make pre-fill can only find entries already present by then.
     */
    private ArrayList<UserDefLayout> udLLList = new ArrayList<>();
    /**
     * Holds the focus listeners for user-defined fields; nullOutObjects clears the reference.
     */
    private ArrayList<OnFocusChangeListener> userDefOnFocusListeners = new ArrayList<>();
    /**
     * One layout per user-defined field; populateUserdefFromResponse finds entries by their
     * user-def key.
     */
    private ArrayList<UserDefLayout> userdefLayouts = new ArrayList<>();


    /**
     * Replaced by the intent extras in getBundleValues, so this empty Bundle is only seen before
     * that runs.
     */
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

    /**
     * Maps each pager position to the page order value passed to getViewWithOrder.
     * setupNavigations also reads index 2 to decide whether to auto-focus the first field.
     */
    private int[] issuanceOrder;
  /**
   * When true, vehicleInfoResponse leaves the vehicle type, make, model and color alone but still
   * handles the permit data.
   */
    private boolean doNotOverrideScannedVehicleInfo = false;

    /**
     * When true, initMiddleViewForm hides zoneView, so zoneView must be bound before that call.
     */
    private boolean hideZoneSpinner = false;

    private ViewPager myPager;

    private ImageAdapter imageAdapter;
    /**
     * Only the first entry is used, parsed as a Uri whose path points at the image file.
     */
    private ArrayList<String> imagePaths;
    /**
     * Image bytes printed on the ticket unless the first captured image is decoded and scaled
     * successfully, which replaces them.
     */
    private byte[] imageToPrint;
    /**
     * Path of the PNG made from the first image; set by setSelectedImage, cleared by
     * nullPrintImage, changed by resetDataMaxFileName.
     */
    private String datamaxImagePath;

    private LinearLayout externalInformationMessageLayout;
    private TextView externalInformationMessageTextView;
    private String externalViewCallback;
    /**
     * Set from the extras. When true the action bar is hidden and the officer name is shown;
     * otherwise the officer frame is removed and the header's margins are zeroed.
     */
    private boolean externalAppView = false;
    private String notesDefaultText;
    /**
     * Placeholder shown in internalNotesTextView; when the view still shows it,
     * showInternalNotesDialog opens the editor empty.
     */
    private String internalNotesDefaultText;

    private PPGridView gridview;
    /**
     * Captured images; its size becomes the ticket's image count and the whole list is passed to
     * the upload and image queueing calls, so it must be non-null.
     */
    private ArrayList<ImageHolder> list;

    /**
     * Becomes true once the make field's next focus points at a page-1 user-defined layout; it is
     * reset to false at the start of that search.
     */
    private boolean wasMakeNextSet = false;

    private LinearLayout parkerFrequencyLayout;
    private TextView parkerFrequencyTextView;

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
     * Chooses the violation-type input: false shows the spinner, true shows the autocomplete text
     * field and hides the spinner.
     */
    private boolean autoCompleteViolationTypeFl = false;
    private LinearLayout parkerOSTLayout;
    private TextView parkerOSTextView;
    /**
     * Both objects are fetched when the activity object is built, before onCreate runs. The
     * metrics repository comes from Koin and the crash reporter from its singleton.
     */
    private MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

  /**
   * Non-zero while the ticket being written comes from an LPR violation; writeTicketPostActions
   * sets it back to 0 whether or not the database update succeeds.
   */
    private int lprViolationId;
    /**
     * Must not be null, because initRightViewComponents calls equals on it. An empty string hides
     * the chalking block.
     */
    private String chalkingMatchDate;
    /**
     * Chalking values copied to the printed ticket only when printChalkingInfo is true and the
     * print chalking box is checked.
     */
    private String chalkingFirstMarked;
    /**
     * In minutes; the derivation multiplies it by 60 * 1000 to get milliseconds.
     */
    private int chalkingMatchDifference;
    /**
     * A value of 1 shows the common-notes autocomplete and hides the spinner; any other value uses
     * the spinner.
     */
    private int commonNotesInputMode;
    /**
     * Prefixed to the fee and admin fee strings on the printed ticket.
     */
    private String currencyIdentifier;
    private String chalkingMatchTimeLimit;
    private int firstChalkingMarkId;

    /**
     * Set when the activity instance is created, so any elapsed time measured from it includes the
     * time the form took to load.
     */
    private long issuanceStartTime = System.currentTimeMillis();
    /**
     * Non-zero means issuance started from chalking; in autocomplete mode this triggers presetting
     * the chalking-default violation type.
     */
    private int chalkingMarkId;

    /**
     * Counts lookup calls finished out of totalTicketLookupAPICalls. checkToHideProgressbar resets
     * both to zero once they match.
     */
    private int apiCallCount;
    /**
     * Incremented once per request issued by lookupTickets. For example, one pass with the
     * combined scofflaw-and-outstanding check, the frequency check and an entered plate adds 2 + 1
     * + 1 + 1 = 5.
     */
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
    /**
     * A value of -1 means no make is known, so the vehicle type spinner starts at index 0.
     */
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
                makeAdapter = new AutocompleteAdapter<>(TicketingActivity.this, R.layout.spinner_row, new ArrayList<>(makeList));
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


    @Override
    public void onCreate(Bundle savedInstanceState) {

        PLog.i("TicketingActivity", "TicketingActivity onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticketing);

        setTitle(getString(R.string.title_activity_ticketing));

        // Clears the printer-disconnect dialog flag each time this screen is created.
        ApplicationSettings.setDeepLinkPrinterDcDialogShowing(this, false);

        limitIdsFromScan = false;
        useScanMake = false;

        final Intent intent = getIntent();
        Bundle b = null;

        // Extras are read only when the scofflawHit key exists. Otherwise b stays null and the
        // flag falls back to false.
        if (intent != null && intent.hasExtra("scofflawHit")) {
            b = intent.getExtras();
        }

        if (b != null && b.containsKey("scofflawHit")) {
            scoffLawHitInChalking = b.getBoolean("scofflawHit");
        } else {
            scoffLawHitInChalking = false;
        }

        ViewUtils.setupUI(findViewById(R.id.parent), this);

        JSONObject obj;

        // A malformed or missing white-label string is logged and replaced by an empty object, so
        // WhiteLabelStringUtils is never built from null.
        try {
            obj = new JSONObject(ApplicationSettings.getWhiteLabelStrings(this));
        } catch (Exception ex) {
            PLog.e("TicketingActivity", ex);
            obj = new JSONObject();
        }

        whiteLabelStringUtils = new WhiteLabelStringUtils(obj);


        requireLpnAndVin = OperatorSetting.requireLpnAndVin(getApplicationContext());
        forceNoteForIssuance = OperatorSetting.requireNoteForIssuance(getApplicationContext());
        setupNavigation = OperatorSetting.shouldSetupNavigation(getApplicationContext());
        appendCommonNotes = OperatorSetting.shouldAppendCommonNotes(getApplicationContext());
        hideZoneSpinner = OperatorSetting.shouldHideZonesInIssuance(getApplicationContext());
        issuanceOrder = OperatorSetting.getIssuancePageOrder(this);
        requireOfficerSignature = ParkingApplicationSettings.getRequireOfficerSignature(getApplicationContext());
        currencyIdentifier = OperatorSetting.getCurrencyIdentifier(getApplicationContext());

        // Stored as an int, and any nonzero value enables the feature. For example, 2 gives true
        // and 0 gives false.
        autoCompleteViolationTypeFl = OperatorSetting.getIntOperatorSetting(this, "autocomplete_violation_type_omm", 0) != 0;
        forceCorrectViolationTypeFl = OperatorSetting.getForceCorrectViolationTypeFl(getApplicationContext());
        officerName = ApplicationSettings.getOfficerName(getApplicationContext());

        commonNotesInputMode = OperatorSetting.getIntOperatorSetting(this, "omm_common_notes_input_mode", 0);
        showPermitDialog = OperatorSetting.getBooleanOperatorSetting(this, "omm_ticketing_show_permit_dialog", false);
        _takePhotoAfterIssuance = OperatorSetting.getBooleanOperatorSetting(this, "omm_ticketing_take_photo_after_issuance", false);
        _updateAfterIssuance = OperatorSetting.getBooleanOperatorSetting(this, "omm_ticketing_update_after_issuance", false);

        // Runs only after every setting field above has been assigned, so any of them it reads
        // already hold the operator values.
        initComponents();

        // Cancelled is the default result. The caller sees RESULT_CANCELED unless a later
        // setResult replaces it.
        setResult(RESULT_CANCELED);


        // Cleared on every create, then restored below only when the activity is being recreated
        // from saved state.
        imageToPrint = null;
        datamaxImagePath = null;

        if (savedInstanceState != null) {
            imageToPrint = savedInstanceState.getByteArray("imageToPrint");
        }

        // Pre-fill the "Make" user-defined field from the scanned vehicle make
        if (ApplicationSettings.getOperatorName(this).equalsIgnoreCase("ParkChicago") && intent != null) {
            // Applies to one operator name only, matched case-insensitively. The loop stops at the
            // first field labelled Make, and DataTransformer maps the raw scanned make against
            // that field's allowed values.
            Bundle extras = intent.getExtras();

            if (extras != null && extras.containsKey("make")) {
                for (final UserDefLayout userDefLayout : udLLList) {
                    if (userDefLayout.getUserDef().getLabel().equalsIgnoreCase("Make")) {
                        userDefLayout.setValue(
                                DataTransformer.getChicagoVehicleMake(extras.getString("make"),
                                        userDefLayout.getUserDef().getUserDefValues())
                        );
                        break;
                    }
                }
            }
        }

        // The LPR image is loaded last, after the form has been built and pre-filled.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("imageUri")) {
                Uri imageUri = intent.getParcelableExtra("imageUri");
                loadImageFromLpr(imageUri);
            }
        }
    }

    /**
     * Returns the position of the current calendar year in the date_years array by comparing
     * strings. For example, if the current year is the array's third entry, the result is 2. When
     * the year is absent, the result is 0.
     */
    private int getCurrentYearIndex() {
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        final String[] yearArray = getResources().getStringArray(R.array.date_years);
        for (int i = 0; i < yearArray.length; i++) {
            if (Integer.toString(currentYear).equals(yearArray[i])) {
                return i;
            }
        }

        //if the currentYear wasn't in the array, fall back to the first item
        return 0;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Wakes the printer only when heartbeat is disabled and a printer object exists, mirroring
        // onPause, which puts it to sleep under the same condition.
        Printer printer = mPrinterController.getPrinterObject();
        if (TicketUtils.getPrinterHeartbeatDisabled(getApplicationContext()) && printer != null) {
            printer.resumeFromSleep();
        }

        mParkingHelper.shouldTurnOnGPS();
        checkPrinterConnected();

        // Shows a whitelist dialog that was deferred while the screen was paused. The field is
        // then cleared so the dialog appears only once.
        if (alertToPresentOnResume != null) {
            alertToPresentOnResume.show();
            alertToPresentOnResume = null;
        }
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause, so the printer is asleep before the base class pauses.
        Printer printer = mPrinterController.getPrinterObject();
        if (TicketUtils.getPrinterHeartbeatDisabled(getApplicationContext()) && printer != null) {
            printer.goToSleep();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PLog.i("TicketingActivity", "TicketingActivity onDestroy");
        super.onDestroy();

        // Called after super.onDestroy has returned.
        nullOutObjects();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null is stored when there is no image. Both onCreate and onRestoreInstanceState read
        // this key back.
        outState.putByteArray("imageToPrint", imageToPrint);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        imageToPrint = savedInstanceState.getByteArray("imageToPrint");
    }

    /**
     * On success, passes the body and the call type from getCall to the shared handleResponse. On
     * failure, passes the error to handleError.
     */
    public PJsonHttpResponseHandler externalInformationResponse = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }

    };

    /**
     * Parses a dynamic fine adjustment and decides whether the selected violation becomes a
     * warning.
     */
    public PJsonHttpResponseHandler dynamicAdjustmentHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // The call is marked finished before parsing, so a body that fails to parse still
            // counts as finished.
            adjustmentCallFinished = true;
            checkToHideProgressbar();
            try {
                PLog.i("TicketingActivity", "getdynamicadjustment response: " + response.toString());
                // The body's status field decides the outcome, not the HTTP statusCode. Any value
                // other than 200 is only logged.
                if (response.getInt("status") == 200) {
                    JSONObject obj = response.getJSONObject("data");
                    int dynamicAdjustmentAmount = obj.getInt("amount");
                    String dynamicAdjustmentNote = obj.getString("note");
                    dynamicAdjustment = new DynamicAdjustment(dynamicAdjustmentAmount,
                            dynamicAdjustmentNote);
                    // If the adjustment turns the selected violation into a warning, the form
                    // switches to warning; otherwise it switches back to violation. An exception
                    // here is logged, and the stored adjustment is kept.
                    try {
                        if (dynamicAdjustmantCreatedWarning(getCurrentViolationType(), dynamicAdjustment)) {
                            changeViolationToWarning();
                        } else {
                            changeWarningToViolation();
                        }
                    } catch (Exception e) {
                        PLog.e("TicketingActivity", e);
                    }
                } else {
                    PLog.i("TicketingActivity", "Dynamic violation adjustment not found");
                }
            } catch (Exception e) {
                PLog.logException("TicketingActivity", e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            adjustmentCallFinished = true;
            adjustmentCallFailed = true;
            handleError(error, throwable);
        }
    };

    /**
     * Warns the officer when the plate is whitelisted. Only the first entry of the data array is
     * used.
     */
    public PJsonHttpResponseHandler whitelistCheckResponseHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            checkToHideProgressbar();

            try {
                PLog.i("TicketingActivity", "getwhitelist response: " + response.toString());
                if (response.getInt("status") == 200) {
                    JSONArray arr = response.getJSONArray("data");
                    if (arr.length() > 0) {
                        JSONObject firstObj = arr.getJSONObject(0);
                        // Builds the display plate. For example, state_abbr "CA" and lpn "ABC123"
                        // give "(CA) ABC123".
                        String lpn = "(" + firstObj.getString("state_abbr") + ") " + firstObj.getString("lpn");
                        String note = firstObj.getString("note");
                        // Only allow_violation equal to 1 allows a ticket. 0 or any other number
                        // marks the plate as restricted.
                        boolean isViolationAllowed = firstObj.getInt("allow_violation") == 1;

                        // Phantom ticket mode, read when the response arrives and defaulting to 0.
                        final int enableWhitelistPhantomTicket = OperatorSetting.getIntOperatorSetting(
                                getApplicationContext(),
                                "enable_whitelist_phantom_tickets",
                                0);

                        // With phantom ticket mode 1, restricted whitelisted plates get no dialog
                        if (enableWhitelistPhantomTicket != 1 || isViolationAllowed) {
                            // Reached for allowed plates in every mode, and for restricted plates
                            // in every mode except 1.
                            String alertMessage;
                            // A null, empty or whitespace-only note uses the message without the
                            // note.
                            if (note != null && !note.trim().isEmpty()) {
                                alertMessage = String.format(getString(R.string.whitelist_dialog_message_with_note), lpn, note);
                            } else {
                                alertMessage = String.format(getString(R.string.whitelist_dialog_message), lpn);
                            }

                            if (!isViolationAllowed) {
                                alertMessage += "\n\n" + getString(R.string.whitelist_dialog_restricted_violation_message);
                            }

                            final AlertDialog alertDialog = new AlertDialog.Builder(TicketingActivity.this, ViewUtils.resolveAlertDialogTheme(TicketingActivity.this)).create();
                            // Not cancelable, so only the OK button closes the dialog and runs the
                            // check below.
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(getString(R.string.whitelist_dialog_title));
                            alertDialog.setMessage(alertMessage);

                            final boolean allowViolation = isViolationAllowed;
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // For a restricted plate, OK closes the whole screen only in
                                    // mode 0. For example, mode 2 with allow_violation 0 shows the
                                    // dialog, and OK just dismisses it.
                                    if (!allowViolation) {
                                        if (enableWhitelistPhantomTicket == 0) {
                                            TicketingActivity.this.finish();
                                        }
                                    }
                                }
                            });

                            // If the screen is finishing or not resumed, the dialog is stored for
                            // onResume instead. A later deferred dialog replaces an earlier one
                            // that was never shown.
                            if (!isFinishing() && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                                alertDialog.show();
                            } else {
                                alertToPresentOnResume = alertDialog;
                            }
                        }
                    }
                } else {
                    PLog.i("TicketingActivity", "LPN is not whitelisted");
                }
            } catch (Exception e) {
                PLog.logException("TicketingActivity", e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Hides the progress bar, then hands the body to the activity method of the same name.
     */
    private PJsonHttpResponseHandler parkingFrequencyResponse = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            checkToHideProgressbar();

            TicketingActivity.this.parkingFrequencyResponse(response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Success does not hide the progress bar here. Failure and timeout both end the location
     * search, each with its own message.
     */
    private PJsonHttpResponseHandler linkSpaceAddressResponse = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            TicketingActivity.this.linkSpaceAddressResponse(response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
            hideLocationSearching(true, getString(R.string.toast_space_address_not_found));
        }

        @Override
        public void onTimeout() {
            PLog.e("TicketingActivity", "Timeout called | getlastsavedspaceaddress api");
            hideLocationSearching(true, getString(R.string.timeout_error));
        }
    };

    /**
     * Same routing as externalInformationResponse: the body and call type go to handleResponse,
     * and errors go to handleError.
     */
    public PJsonHttpResponseHandler scofflawDuelHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Same routing as externalInformationResponse, as a separate handler instance.
     */
    public PJsonHttpResponseHandler nonScofflawHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Same routing as externalInformationResponse, as a separate handler instance.
     */
    public PJsonHttpResponseHandler scofflawHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            handleError(error, throwable);
        }
    };

    /**
     * Success goes to a dedicated last-second-check method rather than handleResponse.
     */
    public PJsonHttpResponseHandler lastSecondCheckHandler = new PJsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ServerCalls.CallType call = getCall();
            handleLastSecondCheckResponse(response, call);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String throwable, Throwable error) {
            // The status code and error details are not passed to handleLastSecondCheckError.
            handleLastSecondCheckError();
        }
    };

    /**
     * When the field loses focus, non-empty text that getColorId cannot match (it returns -1) is
     * replaced with "Other". Empty text is left as is.
     */
    private View.OnFocusChangeListener colorOnFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                final String colorString = color.getText().toString();
                if (colorString.length() > 0) {
                    int colorId = getColorId(colorString);
                    if (colorId == -1) {
                        color.setText("Other");
                    }
                }
            }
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
     * Same rule as the color field, using getModelId. Gaining focus also opens the soft keyboard.
     */
    private View.OnFocusChangeListener modelOnFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String modelString = model.getText().toString();
                if (modelString.length() > 0) {
                    int modelId = getModelId(modelString);
                    if (modelId == -1) {
                        model.setText("Other");
                    }
                }
            } else {
                ViewUtils.showSoftKeyboard(TicketingActivity.this, v);
            }
        }
    };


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
                && printer.getState() == CommonPrinter.STATE_CONNECTED;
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

            ArrayList<UserDef> zoneList = new ArrayList<UserDef>();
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
            for (int i = 0; i < userdefLayouts.size(); i++) {
                if (userdefLayouts.get(i) != null) {
                    if (userdefLayouts.get(i).getUserDef().callForAutopopulate()){
                        if (!userdefLayouts.get(i).getUserDef().isDropDown()) {
                            addOnFocusChangeListener(userDefLayoutMap, (PPAutoCompleteTextView) userdefLayouts.get(i).getView(), userdefLayouts.get(i).getUserDef());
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
                udCount++;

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
                if (vehicleTypeIndex < 0 || vehicleTypeIndex >= vehicleTypeList.size()) {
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

        makeAdapter = new AutocompleteAdapter<>(this, R.layout.spinner_row, new ArrayList<>(makeList));
        colorAdapter = new AutocompleteAdapter<>(this, R.layout.spinner_row, new ArrayList<>(colorList));
        modelAdapter = new VehicleModelAdapter(this, R.layout.spinner_row, new ArrayList<>(modelList));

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
                    if(!pageFound){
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
            makeAdapter = new AutocompleteAdapter<>(this, R.layout.spinner_row, new ArrayList<>(makeList));
            make.setAdapter(makeAdapter);
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }
    }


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
        if (forceNoteForIssuance && notesTextView.getText().toString().replace(notesDefaultText, "").isEmpty()) {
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


    /**
     * Builds the confirmation dialog from the current form values; all ticket creation runs inside
     * its OK listener, which captures the values read here as finals.
     */
    private void showConfirmationDialog() {
        // Builds nothing when the activity is already finishing, since the dialog would have no
        // live window to attach to.
        if (isFinishing()) {
            return;
        }

        // Cancelable, so Back dismisses it without saving, like the Cancel button.
        final Dialog d = new Dialog(this, android.R.style.Theme_Dialog);
        d.setCancelable(true);
        // call this before setting any layout params to the dialog or it will throw an exception
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the width is set explicitly after the dialog is shown.
        final View v = inflater.inflate(R.layout.dialog_confirm_ticket, null);

        // Check the whitelabel changes for ticketing state label so that UI can change name appropriately
        String ticketingStateLabel = whiteLabelStringUtils.getWhiteLabelOrDefaultString("ticketing_state_label",
                getString(R.string.fragment_issue_ticket_form_state));

        // Set the header for License State dynamically
        TextView plateState = (TextView) v.findViewById(R.id.plate_state_label);
        // Uses the operator's override for "ticketing_state_label" when there is one, otherwise
        // the default state label string.
        plateState.setText(ticketingStateLabel);

        TextView confirmTitle = (TextView) v.findViewById(R.id.confirmation_dialog_title);
        TextView confirmLPN = (TextView) v.findViewById(R.id.confirmation_dialog_lpn);
        TextView confirmVIN = (TextView) v.findViewById(R.id.confirmation_dialog_vin);
        TextView confirmState = (TextView) v.findViewById(R.id.confirmation_dialog_state);
        TextView confirmSpace = (TextView) v.findViewById(R.id.confirmation_dialog_space);
        TextView confirmZone = (TextView) v.findViewById(R.id.confirmation_dialog_zone);
        TextView confirmColor = (TextView) v.findViewById(R.id.confirmation_dialog_color);
        TextView confirmMake = (TextView) v.findViewById(R.id.confirmation_dialog_make);
        TextView confirmModel = (TextView) v.findViewById(R.id.confirmation_dialog_model);
        TextView confirmPlateType = (TextView) v.findViewById(R.id.confirmation_dialog_plate_type);
        TextView confirmViolation = (TextView) v.findViewById(R.id.confirmation_dialog_violation);
        TextView confirmNotes = (TextView) v.findViewById(R.id.confirmation_dialog_notes);

        Button confirmCancel = (Button) v.findViewById(R.id.confirm_cancel_button);
        Button confirmOk = (Button) v.findViewById(R.id.confirm_ok_button);

        LinearLayout spaceLayout = (LinearLayout) v.findViewById(R.id.confirmation_dialog_space_layout);
        LinearLayout plateTypeTitleLayout = (LinearLayout) v.findViewById(R.id.confirmation_dialog_plate_type_layout);
        LinearLayout confirmVINholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_vin_holder);
        LinearLayout confirmModelholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_model_holder);
        LinearLayout confirmColorholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_color_holder);
        LinearLayout confirmNotesholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_notes_holder);
        LinearLayout confirmMakeholder = (LinearLayout) v.findViewById(R.id.confirmation_dialog_make_holder);

        LinearLayout plateStateLayout = (LinearLayout) v.findViewById(R.id.plate_state_container);
        LinearLayout lprLayout = (LinearLayout) v.findViewById(R.id.lpn_container);

        LinearLayout zoneSpinnerLayout = (LinearLayout) v.findViewById(R.id.zone_container);

        // When neither radio button is checked, the title keeps the layout's default text.
        if (violationRadio.isChecked()) {
            confirmTitle.setText(getString(R.string.activity_ticketing_confirm_title_violation));
        } else if (warningRadio.isChecked()) {
            confirmTitle.setText(getString(R.string.activity_ticketing_confirm_title_warning));
        }

        // Upper-cases with a fixed non-Turkish locale so plate and VIN letters convert the same
        // way on every device.
        final String vinText = vin.getText().toString().toUpperCase(new java.util.Locale("en_US"));

        final String lpnText = lpn.getText().toString().toUpperCase(new java.util.Locale("en_US"));

        final String spaceToSave = space.getText().toString();

        final State currentState = selectedState.getValue();
        // The zone is read from the spinner even when hideZoneSpinner is set; the flag only hides
        // the zone row in this dialog.
        final Zone currentZone = (Zone) zoneSpinner.getSelectedItem();

        if (hideZoneSpinner) zoneSpinnerLayout.setVisibility(View.GONE);

        final PlateType plateType = selectedPlateType.getValue();

        ViolationType violationType = getCurrentViolationType();
        // The dynamic adjustment is attached before the violation text and fees are read, both
        // here and in the OK handler.
        violationType.setDynamicAdjustment(dynamicAdjustment);

        final LinearLayout userDefLL = (LinearLayout) v.findViewById(R.id.confirmation_dialog_userdef_holder);
        for (UserDefLayout udl : udLLList) {
            UserDef userDef = udl.getUserDef();
            int key = userDef.getKey();
            String value = udl.getValue();

            // Remember this for the next ticket
            ApplicationSettings.setLastUserDefValue(this, key + "", value);

            // Every user-defined value was stored as the last value before this check, even when
            // empty and even if the ticket is later cancelled; only non-empty values get a row,
            // labelled e.g. "Permit:" for a label "Permit".
            if (!value.equals("") && inflater != null) {
                View userDefLayout = inflater.inflate(R.layout.userdef_confirm_layout, null);

                TextView userDefLabel = (TextView) userDefLayout.findViewById(R.id.confirmation_dialog_userdef_label);
                TextView userDefValue = (TextView) userDefLayout.findViewById(R.id.confirmation_dialog_userdef);

                userDefLabel.setText(userDef.getLabel() + ":");
                userDefValue.setText(value);

                userDefLL.addView(userDefLayout);
            }
        }

        confirmLPN.setText(lpnText);
        confirmVIN.setText(vinText);
        // Plate and state rows are made visible first and hidden again below when no plate was
        // entered, so a reused layout never keeps a stale hidden state.
        plateStateLayout.setVisibility(View.VISIBLE);
        lprLayout.setVisibility(View.VISIBLE);

        confirmState.setText(currentState.getName());
        confirmZone.setText(currentZone.getPrintName());
        confirmViolation.setText(violationType.toString());

        if (lpnText.length() == 0) {
            lprLayout.setVisibility(View.GONE);
            plateStateLayout.setVisibility(View.GONE);
        }

        // Sets the zone and violation text again through the multiline helper so long values wrap
        // in the dialog.
        ViewUtils.setAndAdjustTextViewForMultiline(confirmZone, currentZone.getPrintName());
        ViewUtils.setAndAdjustTextViewForMultiline(confirmViolation, violationType.toString());

        final String color = this.color.getText().toString();
        final String make = this.make.getText().toString();
        final String model = this.model.getText().toString();

        final String notesToPrint;

        // Notes still equal to the placeholder text count as empty; entered notes are trimmed,
        // while internal notes below keep their whitespace.
        if (notesTextView.getText().toString().equals(notesDefaultText))
            notesToPrint = "";
        else
            notesToPrint = notesTextView.getText().toString().trim();

        final String internalNotes;
        if (internalNotesTextView.getText().toString().equals(internalNotesDefaultText))
            internalNotes = "";
        else
            internalNotes = internalNotesTextView.getText().toString();

        confirmColor.setText(color);
        confirmMake.setText(make);
        confirmModel.setText(model);
        confirmNotes.setText(notesToPrint);
        ViewUtils.setAndAdjustTextViewForMultiline(confirmNotes, notesToPrint);

        boolean hideVIN = vinText == null || vinText.isEmpty();

        confirmVINholder.setVisibility(hideVIN ? View.GONE : View.VISIBLE);

        boolean hideNotes = notesToPrint.isEmpty();
        confirmNotesholder.setVisibility(hideNotes ? View.GONE : View.VISIBLE);

        // Model and colour rows are hidden when their operator setting is off (unset counts as on)
        // or the field is empty; make is hidden only when empty.
        boolean hideModel = !OperatorSetting.getBooleanOperatorSetting(this, "show_model_opsmanmobile", true) || model.isEmpty();
        confirmModelholder.setVisibility(hideModel ? View.GONE : View.VISIBLE);
        boolean hideColor = !OperatorSetting.getBooleanOperatorSetting(this, "show_color_opsmanmobile", true) || color.isEmpty();
        confirmColorholder.setVisibility(hideColor ? View.GONE : View.VISIBLE);
        confirmMakeholder.setVisibility(make.isEmpty() ? View.GONE : View.VISIBLE);

        // If the license plate type is not null and a plate number was entered
        // we show the plate type on confirmation screen
        if (plateType != null && lpnText.length() != 0) {
            // Plate type is shown only when both a plate type and a plate number exist.
            ViewUtils.setAndAdjustTextViewForMultiline(confirmPlateType, plateType.getName());
            // Display Plate type Layout
            plateTypeTitleLayout.setVisibility(View.VISIBLE);
        } else {
            // Hide Plate Type Layout
            plateTypeTitleLayout.setVisibility(View.GONE);
        }

        // The space number is shown only for space-based zones with a non-empty entry.
        if(currentZone.type == Zone.zoneType.SPACE_BASED && !spaceToSave.isEmpty()) {
            confirmSpace.setText(spaceToSave);
            spaceLayout.setVisibility(View.VISIBLE);
        } else {
            spaceLayout.setVisibility(View.GONE);
        }

        // Cancel also dismisses any loading dialog; dismissal errors are logged so the tap cannot
        // crash the activity.
        confirmCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (d != null && d.isShowing()) {
                        dismissLoadingDialog();
                        d.dismiss();
                    }
                } catch (Exception e) {
                    PLog.e("TicketingActivity", e);
                }
            }
        });
        confirmOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PrintableTicket pt = PrintableTicket.makeInitialized(TicketingActivity.this);
                // 1 marks a violation; a warning or no checked radio saves 0, which also selects
                // the "0.00" fee strings below.
                int violationToSave = 0;

                if (violationRadio.isChecked()) {
                    violationToSave = 1;
                } else if (warningRadio.isChecked()) {
                    violationToSave = 0;
                }

                //let's make sure that the user actually entered the make that we know about
                int makeID = 0;
                String makeToSave = "";
                String makeToPrint = "";
                // Empty make saves id 0 and blank text; unknown text such as "Toyta" gets -1 from
                // getMakeId and falls back to otherMakeId with "Other" both saved and printed; a
                // known make keeps its id and typed text. Model and colour follow the same rule.
                if (make.length() > 0) {
                    makeToSave = make;
                    //now lets match the name back up with the ID
                    makeID = getMakeId(make);
                    if (makeID == -1) {
                        makeID = otherMakeId;
                        makeToSave = "Other";
                        makeToPrint = "Other";
                    } else {
                        makeToPrint = makeToSave;
                    }
                }
                //let's make sure that the user actually entered the model that we know about
                int modelID = 0;
                String modelToSave = "";
                String modelToPrint = "";
                if (model.length() > 0) {
                    modelToSave = model;
                    //now lets match the name back up with the ID
                    modelID = getModelId(model);
                    if (modelID == -1) {
                        modelID = otherModelId;
                        modelToSave = "Other";
                        modelToPrint = "Other";
                    } else {
                        modelToPrint = modelToSave;
                    }
                }

                //let's make sure that the user actually entered a color that we know about
                int colorID = 0;
                String colorToSave = "";
                String colorToPrint = "";
                if (color.length() > 0) {
                    colorToSave = color;
                    //now lets match the color back up with it's ID
                    colorID = getColorId(color);
                    if (colorID == -1) {
                        colorID = otherColorId;
                        colorToSave = "Other";
                        colorToPrint = "Other";
                    } else {
                        colorToPrint = colorToSave;
                    }
                }

                int plateTypeID = 0;
                String plateTypeName = "";

                if (plateType != null) {
                    plateTypeID = plateType.getId();
                    plateTypeName = plateType.getName();
                }

                String notes = notesToPrint;
                String internalNotes1 = internalNotes;

                pt.license = lpnText;
                pt.vin = vinText;
                pt.state = currentState.getName();
                pt.stateAbbr = currentState.getAbbr();
                pt.spaceNumber = spaceToSave;
                pt.make = makeToPrint;
                pt.model = modelToPrint;
                // Only the printed colour is translated; the saved colour text stays as entered or
                // "Other".
                pt.color = getColorTranslation(colorToPrint);
                pt.imageCount = list.size();
                pt.violation = violationType.toString();
                pt.violationCaleDiscountEligible = violationType.getCaleDiscountEligible() == 1;
                pt.statutecode = violationType.getStatuteCode();
                pt.dueInDays = violationType.getDue();
                pt.zone = currentZone.getPrintName();
                pt.location = location.getText().toString();
                pt.notes = notes;
                pt.internal_notes = internalNotes1;
                pt.officer = ApplicationSettings.getOfficerName(TicketingActivity.this);
                pt.officer_id = ApplicationSettings.getOperatorUserId(TicketingActivity.this);
                // Ticket date as epoch milliseconds in string form.
                pt.date = new Date().getTime() + "";
                pt.feescheduletext = ViolationType.getFeeScheduleStringForViolation(TicketingActivity.this, violationType);
                pt.image = imageToPrint;
                pt.feeSchedueleItems = violationType.getFeeSchedueleItems();

                pt.isViolation = violationToSave == 1;

                // Scale the first captured image, write it back and attach it to the ticket
                if (imagePaths != null) {
                    // Decodes the first captured image, scales it, overwrites the file on disk as
                    // PNG and uses the same bitmap's PNG bytes as the ticket image; PNG is
                    // lossless, so the quality value 100 has no effect. On any failure the error
                    // is logged, imageToPrint stays as the image and imageFilePath is not set.
                    try {
                        Uri uri = Uri.parse(imagePaths.get(0));
                        File myFile = new File(uri.getPath());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(myFile.getAbsolutePath(), options);
                        bitmap = ImageUtils.scaleBitmap(bitmap);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] myDataBytes = stream.toByteArray();
                        try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
                            out.write(myDataBytes);
                        }
                        pt.imageFilePath = uri.getPath();
                        pt.image = myDataBytes;
                    } catch (Exception e) {
                        PLog.e("TicketingActivity", "Problem creating scaled bitmap: " + e.getMessage(), e);
                    }
                }

                pt.isZoneSpaceBased = (currentZone.type == Zone.zoneType.SPACE_BASED);

                // Collect the userdef values by key
                String userDef1 = "";
                String userDef2 = "";
                String userDef3 = "";
                String userDef4 = "";
                String userDef5 = "";
                String userDef6 = "";
                String userDef7 = "";
                String userDef8 = "";
                String userDef9 = "";
                String userDef10 = "";
                // Keys outside 1 to 10 are ignored; if two layouts share a key, the later one in
                // udLLList wins.
                for (UserDefLayout udl : udLLList) {
                    UserDef userDef = udl.getUserDef();
                    String value = udl.getValue();
                    switch (userDef.getKey()) {
                        case 1:
                            userDef1 = value;
                            break;
                        case 2:
                            userDef2 = value;
                            break;
                        case 3:
                            userDef3 = value;
                            break;
                        case 4:
                            userDef4 = value;
                            break;
                        case 5:
                            userDef5 = value;
                            break;
                        case 6:
                            userDef6 = value;
                            break;
                        case 7:
                            userDef7 = value;
                            break;
                        case 8:
                            userDef8 = value;
                            break;
                        case 9:
                            userDef9 = value;
                            break;
                        case 10:
                            userDef10 = value;
                            break;
                    }
                }

                pt.userDef1 = userDef1;
                pt.userDef2 = userDef2;
                pt.userDef3 = userDef3;
                pt.userDef4 = userDef4;
                pt.userDef5 = userDef5;
                pt.userDef6 = userDef6;
                pt.userDef7 = userDef7;
                pt.userDef8 = userDef8;
                pt.userDef9 = userDef9;
                pt.userDef10 = userDef10;
                pt.plateTypeName = plateTypeName;

                pt.officerCode = ApplicationSettings.getOfficerCode(getApplicationContext());

                //set up chalking information for printing
                pt.chalkingMatchDate = "";
                pt.chalkingMatchTimeLimit = "";
                pt.chalkingMatchDifference = 0;

                // The chalking fields were first reset to blank and 0, so the ticket carries no
                // chalking data unless both the operator flag and the checkbox allow it.
                if (printChalkingInfo && printChalking.isChecked()) {
                    pt.chalkingMatchDate = chalkingMatchDate;
                    // print Chalking First Mark is not empty | null
                    if (PPStringUtils.isNotEmpty(chalkingFirstMarked)) {
                        // Without a first-marked value, the ticket keeps whatever makeInitialized
                        // set for this field.
                        pt.chalkingFirstMarked = chalkingFirstMarked;
                    }
                    pt.chalkingMatchTimeLimit = chalkingMatchTimeLimit;
                    pt.chalkingMatchDifference = chalkingMatchDifference;
                }

                // Load signature if it has not been set
                if (requireOfficerSignature && PrintableTicket.signatureFilePath == null) {
                    // Loads the officer signature only when one is required and the shared
                    // signature path is still unset.
                    OfficerSignatureActivity.loadValidSignature(getApplicationContext());
                }

                // Admin fee stuff
                Context context = TicketingActivity.this;
                // Admin fee printing defaults to on when the operator setting is absent.
                boolean printAdminFee = OperatorSetting.getBooleanOperatorSetting(context, "print_admin_fee_on_violation", true);
                // Warnings always show zero; for a violation an identifier of "$" and a total of
                // 25.00 give "$25.00".
                pt.fee = currencyIdentifier + (pt.isViolation ? violationType.getTotalFineAmount() : "0.00");
                try {
                    // If getFeeInCents throws, the error is logged and the total fine amount in
                    // cents is used instead; warnings store "0".
                    pt.feeincents = (pt.isViolation) ? violationType.getFeeInCents() + "" : "0";
                } catch (Exception e) {
                    PLog.e("TicketingActivity", e);
                    // Fall back to the violation type's total fine amount in cents
                    pt.feeincents = (pt.isViolation) ? violationType.getTotalFineAmountInCents() : "0";
                }
                // Only ever switches showAdminFee on, so a zero admin fee keeps the value
                // makeInitialized set.
                if (printAdminFee && violationType.getAdminFee() > 0) {
                    pt.showAdminFee = true;
                }
                pt.adminfee = currencyIdentifier + (pt.isViolation ? violationType.getAdminFeeAmount() : "0.00");

                try {
                    // The dialog closes before any database work, so it is already gone on both
                    // the success and failure paths below.
                    if (d != null && d.isShowing()) {
                        d.dismiss();
                    }
                } catch (Exception e) {
                    PLog.e("TicketingActivity", e);
                }

                PPDatabaseManager dbManager = new PPDatabaseManager(TicketingActivity.this);
                String officerID = ApplicationSettings.getOperatorId(TicketingActivity.this);
                // Counts the officer's unused ticket numbers and subtracts the one about to be
                // used: 3 open becomes 2 and shows a low-ticket toast; 0 open becomes -1 and is
                // clamped so the toast reads 0.
                int openTickets = dbManager.countOpenTickets(officerID);

                --openTickets;
                if (openTickets < 5) {
                    //you are about to run out!
                    if (openTickets < 0)
                        openTickets = 0;
                    String strMessage = openTickets + " " + getString(R.string.warning_tickets_low);
                    Toast.makeText(context.getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
                }

                // getOpenTicket returns a String formatted as
                // ticketID:customTicketNumber which needs to be parsed
                String open_ticket_string = dbManager.getOpenTicket(officerID);
                // The open ticket string must contain a colon and a numeric part before it, e.g.
                // "42:A100" gives id 42 and custom number "A100"; otherwise parsing throws.
                String[] split_open_ticket_string = open_ticket_string.split(":");
                int ticketID = Integer.parseInt(split_open_ticket_string[0]);
                String customTicketNumber = split_open_ticket_string[1];

                pt.ticketNumber = customTicketNumber;

                PLog.i("TicketingActivity", "The open ticket that we will use is " + ticketID);

                // A non-positive id means no open ticket is available; this is only logged, and
                // the dialog is already dismissed.
                if (ticketID > 0) {

                    // Writes the ticket's printable file first, because its path is stored with
                    // the ticket row.
                    String filePath = savePrintableFile(pt);
                    resetDataMaxFileName(customTicketNumber, pt);

                    // Log the Ticket ID and Ticket Number out to Crashlytics
                    crashlytics.log("Ticket ID: " + ticketID);
                    crashlytics.log("Ticket Number: " + customTicketNumber );

                    PLog.i("TicketingActivity", "The ticket image's printable image is located at " + filePath);

                    String spaceNumberToSave = spaceToSave;
                    // An empty space entry is stored as "0" both locally and in the uploaded
                    // Violation.
                    if (spaceToSave.length() == 0)
                        spaceNumberToSave = "0";

                    java.util.Date currentDate = new Date();
                    long currentTime = currentDate.getTime();

                    String savedAdjustmentNote = "";
                    int savedAdjustmentAmount = 0;
                    // Without a dynamic adjustment the ticket is stored with amount 0 and an empty
                    // note.
                    if (dynamicAdjustment != null) {
                        PLog.i("TicketingActivity", "We have dynamic adjustment for this violation: " + dynamicAdjustment.toString());
                        pt.adjustmentNote = dynamicAdjustment.getNote();
                        savedAdjustmentNote = dynamicAdjustment.getNote();
                        savedAdjustmentAmount = dynamicAdjustment.getAmount();
                    }

                    //update the actual database!!
                    boolean saved = dbManager.saveTicket(ticketID, lpnText, vinText,
                            currentState.getId(), spaceNumberToSave, currentZone.getId(), Integer.parseInt(violationType.getId()),
                            makeID, modelID, colorID, makeToSave, modelToSave, colorToSave,
                            notesToPrint, internalNotes1, filePath, violationToSave, pt.location,
                            officerID, plateTypeID + "", plateTypeName, userDef1, userDef2, userDef3,
                            userDef4, userDef5, userDef6, userDef7, userDef8, userDef9, userDef10,
                            chalkingMarkId, firstChalkingMarkId, lprViolationId, savedAdjustmentAmount, savedAdjustmentNote,currentTime+"",pt.imageCount,customTicketNumber,ApplicationSettings.getOperatorUserId(getApplicationContext()));

                    // saveTicket above writes the row under the claimed id, storing make, model
                    // and colour as their saved text and ids, and returns whether it succeeded.
                    String operatorUserId = ApplicationSettings.getOperatorUserId(getApplicationContext());
                    String sessionKey = ApplicationSettings.getSessionKey(TicketingActivity.this);
                    // The Violation mirrors the stored row and is handed to the repository whether
                    // or not the local save succeeded.
                    Violation violation = new Violation(ticketID, officerID, operatorUserId,
                            Integer.parseInt(violationType.getId()), currentZone.getId(), spaceNumberToSave, lpnText, makeID, modelID,
                                    notesToPrint, internalNotes1, colorID, String.valueOf(violationToSave), currentState.getId(),
                                    String.valueOf(currentTime), "0", "", vinText,
                                    pt.location, plateTypeID, userDef1, userDef2, userDef3, userDef4, userDef5,
                                    userDef6, userDef7, userDef8, userDef9, userDef10, chalkingMarkId, firstChalkingMarkId, lprViolationId,
                                    savedAdjustmentAmount, savedAdjustmentNote, 0, sessionKey);

                    // ViolationRepository and MarkLoggingRepository come from the current
                    // session's scope, so an active session is required here.
                    SessionRepository violationRepository = KoinJavaComponent.get(SessionRepository.class);
                    ((ViolationRepository) violationRepository.getSessionScope().get(ViolationRepository.class)).uploadViolation(violation, list);

                    // Links the last logged mark to this citation only when the launching bundle
                    // asked for it.
                    if (currentBundleValues.containsKey("associateLastLogMarkWithCitation")) {
                        MarkLoggingRepository markLoggingRepository = violationRepository.getSessionScope().get(MarkLoggingRepository.class);
                        markLoggingRepository.associateLogMarkWithCitation(ticketID);
                    }

                    // After a successful save: tag the ticket's location and time, queue its
                    // images for upload, start background services, then print.
                    if (saved) {
                        PLog.i("TicketingActivity", "The ticket have been saved to the local DB successfully");
                        tagTicketLocation(ticketID, currentTime);
                        TicketUtils.saveImagesForUpload(getApplicationContext(), ticketID, list);
                        mHelper.startServices();
                        pt.ticketId = ticketID + "";
                        ViolationType currentViolationType = getCurrentViolationType();

                        //this will print the violation!
                        Printer p = mPrinterController.getPrinterObject();
                        // Only violation types whose print flag is 1 are printed; post actions run
                        // either way.
                        if (currentViolationType.getDoesPrint() == 1) {
                            pt.printTicket(p, TicketingActivity.this);
                        }

                        writeTicketPostActions(ticketID, pt);

                        String strTicket = "Ticket No. ";
                        // A print flag of 0 adds a not-printed notice at the front of the success
                        // message.
                        if (currentViolationType.getDoesPrint() == 0) {
                            strTicket = "THIS VIOLATION DID NOT PRINT DUE TO THE VIOLATION SETTINGS!\n\n" + strTicket;
                        }

                        BigInteger ticketNo = BigInteger.valueOf(ticketID);
                        // With a custom number the message shows it plus the CustomTicketNumber
                        // form of the id, e.g. "Ticket No. A100(ID: ...) was successfully
                        // created."; otherwise it shows only that form.
                        if (doesTicketHaveCustomNumber(pt)) {
                            strTicket = strTicket + pt.ticketNumber + "(ID: " + CustomTicketNumber.get(context, ticketNo) + ") was successfully created.";
                        } else {
                            strTicket = strTicket + CustomTicketNumber.get(context, ticketNo) + " ";
                        }

                        // Parses the id back from the ticket's string form and keeps it in
                        // _ticketId.
                        ticketID = Integer.valueOf(pt.ticketId);
                        _ticketId = ticketID;
                        // Logs an issuance count plus the milliseconds since the activity was
                        // created; only successful saves are measured.
                        long issuanceTime = System.currentTimeMillis() - issuanceStartTime;
                        metricsRepository.logCountMetric("issuance");
                        metricsRepository.logMetric("issuance.time", issuanceTime, null);
                        // The alert's finishActivity callback closes the screen after the success
                        // message.
                        ViewUtils.alert(TicketingActivity.this, "Success", strTicket, android.R.drawable.star_big_on, finishActivity);

                        // Notify local listeners that a ticket was issued
                        Intent broadcastIntent = new Intent("TICKET_STATUS");
                        // Sends a plain "TICKET_STATUS" broadcast with no extras to local
                        // receivers.
                        LocalBroadcastManager.getInstance(TicketingActivity.this).sendBroadcast(broadcastIntent);

                    } else {
                        // A failed local save shows a support alert whose callback is
                        // showSupportAndFinish, and logs the error.
                        ViewUtils.alert(TicketingActivity.this, "Contact Support", "There is an issue with saving the violation. Please submit a bug report and contact support.", android.R.drawable.ic_dialog_alert, showSupportAndFinish);
                        PLog.e("TicketingActivity", "ERROR - The ticket could not be saved to the local DB");
                    }
                } else {
                    PLog.e("TicketingActivity", "ERROR - We aren't able to find any open tickets to use");
                }
                // Closes the database manager on both the saved and no-open-ticket paths.
                dbManager.close();
            }
        });

        v.invalidate();
        // The content is set before show, and the width is adjusted only after show, once the view
        // has layout params.
        d.setContentView(v);
        d.show();
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // The dialog width becomes the screen width in pixels minus 100, e.g. 1080 gives 980.
        layoutParams.width = (Resources.getSystem().getDisplayMetrics().widthPixels) - 100;
    }


    /**
     * Ticket Numbers may be generated by the server or manually generated by the user
     */
    private boolean doesTicketHaveCustomNumber(PrintableTicket ticket){

        // True only for a non-empty number that is not "0" and not "NULL" in any letter case, so
        // "null" and "0" both count as having no custom number.
        return  (!ticket.ticketNumber.isEmpty() && !"0".equals(ticket.ticketNumber)
                        && !"NULL".equals(ticket.ticketNumber.toUpperCase()));
    }

    /**
     * Rename the File created historically from the Temp Stamp to the Ticket Number if necessary
     */
    public void resetDataMaxFileName(String ticketNumber, PrintableTicket printableTicket){

        // Nothing happens when no print PNG was made, or when the path has no separator.
        if (datamaxImagePath != null && !datamaxImagePath.equals("")){
            if (datamaxImagePath.contains(File.separator)) {

                // The last separator-delimited segment is the current file name; removing it from
                // the path leaves the directory with its trailing separator. For example, a file
                // named 170.png with ticket number 42 becomes 42.png in the same directory.
                String[] tmp = datamaxImagePath.split(File.separator);
                String oldFileName = tmp[tmp.length - 1];

                String dmpFilePath = datamaxImagePath.replace( oldFileName, "");


                File imageFile = new File(dmpFilePath, oldFileName);
                String newFileName = ticketNumber + ".png";

                File newImage = new File(dmpFilePath, newFileName);
                imageFile.renameTo(newImage);

                // Both the field and the ticket are pointed at the renamed path, so later printing
                // uses the new name.
                datamaxImagePath = dmpFilePath + File.separator + newFileName;


                printableTicket.imageFilePath = datamaxImagePath;

            }

        }
    }


    /**
     * Looks up the tracking repository in the current session scope through Koin and links the
     * ticket id to the most recent GPS fix held there.
     */
    private void tagTicketLocation(int ticketId, long time){

        ((OfficerTrackingRepository)
                KoinJavaComponent.get(SessionRepository.class).getSessionScope().get(OfficerTrackingRepository.class)).associateTicketWithLatestGpsCoordinate(ticketId);

    }

    private void callbackExternalView(String callback){
        // The stored callback is cleared before it is used, so each callback is followed at most
        // once.
        ApplicationSettings.setExternalCallback(getApplicationContext(), "");

        Intent intent;
        if (!TextUtils.isEmpty(callback)){

            // This one class name, compared ignoring case, is started explicitly by package and
            // class name; any other value is used as an intent action string.
            if (callback.equalsIgnoreCase("com.veldavik.passportlpr.ui.lpr.LprActivity")){
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.veldavik.passportlpr", "com.veldavik.passportlpr.ui.lpr.LprActivity" );
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                getApplicationContext().startActivity(intent);

            }
            else{
                intent = new Intent(callback);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }

            // The activity finishes only after a non-empty callback; with an empty callback the
            // error is logged and the screen stays open.
            finish();

            PLog.i("TicketingActivity", "Finishing TicketingActivity");

        }
        else{
            Exception e = new IllegalArgumentException("callback param is empty for callbackExternalView()");
            PLog.e(LOG_TAG, e);

        }

    }



    private String savePrintableFile(PrintableTicket printableTicket){


        String imageFilePath;
        if (printableTicket.image != null){
            // Print images go under a folder named after the app label plus "/print".
            String file30 = "/" + getString(getApplicationInfo().labelRes) + "/print";
            imageFilePath = ImageUtils.savePrintableImage(file30, printableTicket.image);

        }
        else {
            // With no image on the ticket the result is an empty string, not null.
            imageFilePath = "";
        }

        return imageFilePath;

    }







    //<editor-fold desc="User-defined Fields">
    // -----------------------------------------------------------------------------------------------------------
    // ------------------ User-defined Fields
    // -----------------------------------------------------------------------------------------------------------
    private void populateUserdefFromResponse(int id, String value){
        // The loop has no break, so every layout that shares the key gets the value.
        for (int i = 0; i < userdefLayouts.size(); i++){
            if (userdefLayouts.get(i).getUserDef().getKey() == id){

                // For a date field labelled "Pay or Appear By", the value is a day count, not a
                // date. For example "14" sets today plus 14 days in the layout calendar's time
                // zone, shown as MM/dd/yyyy. An empty value clears the field.
                if ("Pay or Appear By".equals(userdefLayouts.get(i).getUserDef().getLabel()) &&
                        userdefLayouts.get(i).getUserDef().isDate()){


                        if ( !value.isEmpty()){
                            Calendar calendar = new GregorianCalendar(userdefLayouts.get(i).getCalendar().getTimeZone());
                            // Integer.parseInt accepts only a whole number, negatives included, so
                            // "-3" gives a date three days back.
                            calendar.add(Calendar.DATE, Integer.parseInt(value));

                            SimpleDateFormat dtf = new SimpleDateFormat("MM/dd/yyyy");

                            Date paybefore = calendar.getTime();
                            userdefLayouts.get(i).setValue(dtf.format( paybefore ));
                        }
                        else{
                            userdefLayouts.get(i).setValue("");
                        }





                }else{
                    userdefLayouts.get(i).setValue(value);
                }
            }
        }
    }


    private void checkUserDefAutopopulate(int key, String lpn, String state_abbr){

        PJsonHttpResponseHandler handler = new PJsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    // A reply without "data" leaves every field as it was.
                    if (!response.has("data"))
                        return;

                    JSONObject data = response.getJSONObject("data");

                    JSONArray acv = data.getJSONArray("apv");

                    // The reply has the keys getUserDefAutopopulate reads (k, v, d). Entries are
                    // applied in array order until the first one whose d is 1 (a violation type);
                    // that entry and everything after it are skipped.
                    for (int i=0; i<acv.length(); i++){
                        if (acv.getJSONObject(i).has("d") && acv.getJSONObject(i).getInt("d") == 1)
                            break;
                        else{
                            populateUserdefFromResponse(acv.getJSONObject(i).getInt("k"), acv.getJSONObject(i).getString("v"));
                        }

                    }

                } catch (JSONException e) {
                    // When a JSON error occurs partway through, entries already applied are kept.
                    PLog.logException("TicketingActivity", e);
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e1) {
                handleError(e1, responseString);
            }
        };

        // Sends session key, operator id, 0 and an empty string, then the user-def key, plate and
        // state abbreviation; the handler above processes the reply asynchronously.
        new ServerCalls(handler).getUserDefAutopopulate(ApplicationSettings.getSessionKey(TicketingActivity.this), ApplicationSettings.getOperatorId(TicketingActivity.this),  0, "", Integer.toString(key), lpn, state_abbr);
    }


    private ViolationType getCurrentViolationType(){
        if (autoCompleteViolationTypeFl){
            return getViolationTypeByName(this.violationTypeEditText.getText().toString());
        }
        else{
            ViolationType violationType = (ViolationType) this.violationTypeSpinner.getSelectedItem();
            // A spinner item with a blank or whitespace-only name is treated as no selection and
            // returns null.
            if (violationType == null || "".equals(violationType.getName().trim())){
                violationType = null;
            }
            return violationType;
        }
    }

    private void checkDynamicAdjustments(ViolationType violationType){
        if (violationType != null && this.violationTypeAdapterLoaded && this.checkDynamicAdjustment){
            // A missing state or plate type is sent as an empty string, and the zone id comes from
            // the current spinner selection.
            this.checkDynamicAdjustment(
                    lpn.getText().toString(),
                    this.selectedState.getValue() != null ? String.valueOf(this.selectedState.getValue().getId()) : "",
                    this.selectedPlateType.getValue() != null ? String.valueOf(this.selectedPlateType.getValue().getId()) : "",
                    String.valueOf(((Zone)this.zoneSpinner.getSelectedItem()).getId()),
                    violationType.getId()
            );
        }
    }
    //</editor-fold>
    public void launchCamera(int addAnother) {

        PLog.i("TicketingActivity", "Launching CameraActivity");

        Intent intent = new Intent(TicketingActivity.this, CameraActivity.class);
        // The image count and the last thumbnail are passed so the camera screen knows how many
        // images already exist; addAnother becomes the request code returned to onActivityResult.
        intent.putExtra("calling_activity", 1);
        intent.putExtra("num_images_taken", list.size());
        if (list.size() > 0) {
            intent.putExtra("thumb_background",list.get(list.size() - 1).getThumbNail());
        }
        startActivityForResult(intent, addAnother);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the printer presenter first, whatever the request code.
        mPrinterPresenter.onActivityResult(requestCode, resultCode, data);

        // A matching code with any result other than RESULT_OK falls through to the final else and
        // goes to the superclass.
        if ((requestCode == 1888) && (resultCode == RESULT_OK)) {
            PLog.i("TicketingActivity", "Camera request save image");
            saveImageInNewThread(data);
        } else if ((requestCode == 1234) && (resultCode == RESULT_OK)) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the best speech match is used. It goes on a new line after existing note text,
            // or becomes the whole note when the note is empty, and a trailing space is always
            // added.
            if (matches.size() > 0) {

                String notesStr = notesDialog.getNote();
                if (notesStr.length() > 0) {
                    notesStr = notesStr + "\n" + matches.get(0) + " ";
                    notesDialog.setNote(notesStr);
                } else {
                    notesDialog.setNote(matches.get(0) + " ");

                }
            }
        } else if ((requestCode == 1235) && (resultCode == RESULT_OK)) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches.size() > 0) {

                String notesStr = internalNotesDialog.getNote();
                if (notesStr.length() > 0) {
                    notesStr = notesStr + "\n" + matches.get(0) + " ";
                    internalNotesDialog.setNote(notesStr);
                } else {
                    internalNotesDialog.setNote(matches.get(0) + " ");

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveImageInNewThread(Intent data) {
        // Both extras are comma-separated lists read in parallel, so the i-th thumbnail belongs to
        // the i-th image path.
        String paths = data.getStringExtra("image_paths");
        String thumbnails = data.getStringExtra("thumbnail_paths");
        List<String> imageList = Arrays.asList(paths.split(","));
        List<String> thumbList = Arrays.asList(thumbnails.split(","));
        for (int i = 0; i < imageList.size(); i++) {
            Uri uri = Uri.fromFile(new File(imageList.get(i).trim()));
            // Only the image added while the list is empty is flagged and prepared for printing,
            // so later images in the same batch are added unflagged. This loop runs on the calling
            // thread; only the print preparation starts a worker.
            if (list.size() == 0) {
                // The loading dialog shown here is dismissed by setSelectedImage or nullPrintImage
                // when the worker finishes.
                showLoadingDialog(getString(R.string.fragment_issue_ticket_processing_images));
                prepareImageForPrinting(uri);
                list.add(new ImageHolder(uri, thumbList.get(i).trim(),true));
            } else {
                list.add(new ImageHolder(uri, thumbList.get(i).trim(), false));
            }
        }
        imageAdapter.notifyDataSetChanged();
    }

    private void loadImageFromLpr(Uri uri) {
        try {
            Bitmap thumbnail = ImageUtils.getThumbnail(getContentResolver(), uri);
            String filePath = ImageUtils.saveThumbnail("/" + getString(getApplicationInfo().labelRes) + "/thumbnails/", thumbnail);

            list.add(new ImageHolder(uri, filePath, false));
            imageAdapter.notifyDataSetChanged();

            int displayWidth = ViewUtils.getDisplayWidth(this);
            // The image size is set to the display width minus 90, which runs after each LPR image
            // is added.
            imageAdapter.setSize(displayWidth - 90);
        }
        catch (Exception ex){
            // Any failure while reading or saving the thumbnail is logged, and the image is not
            // added.
            PLog.logException("TicketingActivity", ex);
        }
    }

    private void prepareImageForPrinting(final Uri uri){
        new Thread(new Runnable() {
            public void run() {

                Bitmap bmp = ImageUtils.getThumbnail(getContentResolver(), uri);

                // An unreadable image clears imageToPrint and datamaxImagePath on the UI thread
                // instead of keeping values from an earlier image.
                if (bmp == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PLog.i("TicketingActivity", "runOnUiThread...In Runnable.run of prepareImageForPrinting: null image");
                            nullPrintImage();
                        }
                    });
                    return;
                }

                // Scale, then grayscale, then dither; the resulting bytes are what imageToPrint
                // will hold.
                bmp = ImageUtils.scaleBitmap(bmp);
                bmp = ImageUtils.toGrayscale(bmp);
                bmp = ImageUtils.dither(bmp);
                final byte[]  bt = ImageUtils.getBytesFromBitmap(bmp);

                PLog.i("TicketingActivity", "prepareImageForPrinting - Length of bytes array: " + bt.length);

                Bitmap bmpForScannerPng = ImageUtils.toGrayscale(ImageUtils.lighten(ImageUtils.scaleBitmap( BitmapFactory.decodeFile(uri.getPath()))));

                //Create the .png File equivalent of the jpg Path
                String datamaxImagePath = null;
                // This local datamaxImagePath hides the field; the field is only set later, on the
                // UI thread, in setSelectedImage.
                String uriPath = uri.getPath();

                String fileName = null;
                if (uriPath.length() > 0 && uriPath != null){
                    if (uriPath.contains(File.separator)){
                        String[] tmp = uriPath.split(File.separator);
                        String jpegName = tmp[tmp.length - 1];

                        // The PNG name is the last path segment with ".jpg" removed and ".png"
                        // added, so IMG_1.jpg becomes IMG_1.png.
                        fileName = jpegName.replace(".jpg",  "");
                        fileName += ".png";
                    }
                }

                String currentDirectory =  TicketingActivity.this.getFilesDir() + File.separator + getString(getApplicationInfo().labelRes) + File.separator + "print" + File.separator;
                File dir = new File(currentDirectory);

                if (!dir.exists()){
                    // mkdir creates only the final print folder, so the label folder above it must
                    // already exist.
                    dir.mkdir();
                }

                if (fileName != null){

                    String pngFileName = String.valueOf(TicketingActivity.this.getFilesDir()) + File.separator +  getString(getApplicationInfo().labelRes) + File.separator + "print" + File.separator + fileName;
                    // The path is kept even if the write below fails; the failure is only logged.
                    datamaxImagePath = pngFileName;

                    try {
                        FileOutputStream out = new FileOutputStream(pngFileName);

                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                        out.flush();
                        out.close();

                    } catch (FileNotFoundException e) {
                        PLog.e("TicketingActivity", e);


                    } catch (IOException e) {
                        PLog.e("TicketingActivity", e);
                    }


                }

                // The working bitmap is cleared once the PNG is written, while the bytes and path
                // are handed to the UI thread through final locals.
                bmp = null;
                final String dpath = datamaxImagePath;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PLog.i("TicketingActivity","runOnUiThread...In Runnable.run of prepareImageForPrinting");
                        setSelectedImage(bt, dpath);

                    }
                });
            }
        }, "TicketingActivity->prepareImageForPrinting").start();
    }


    private void nullPrintImage(){


        // Clears both print outputs so nothing stale is printed, then closes the loading dialog
        // opened for image processing.
        imageToPrint = null;
        datamaxImagePath = null;

        dismissLoadingDialog();

    }


    private void setSelectedImage(byte[] darray, String dpath) {
        // Runs on the UI thread through runOnUiThread, so these fields are written there.
        imageToPrint = darray;
        datamaxImagePath = dpath;
        dismissLoadingDialog();
    }


    @Override
    public void handleResponse(JSONObject response, ServerCalls.CallType call){

        checkToHideProgressbar();

        PLog.i("TicketingActivity", "Handling the response for " + call.toString() + " - "+response.toString());

        // Call types not listed here are logged and otherwise ignored.
        switch (call){
            case GET_VEHICLE_INFO:
                vehicleInfoResponse(response);
                break;
            case SCOFFLAW_CHECK:
                scofflawCheckResponse(response);
                break;
            case GET_OUTSTANDING_TICKETS:
                openOSTicketsResponse(response);
                break;
            case GET_EXTERNAL_INFORMATION:
                externalInformationResponse(response);
                break;
        }
    }

    /**
     * Perform a last second check for response info before issuing a ticket
     */
    public void handleLastSecondCheckResponse(JSONObject response, ServerCalls.CallType call){

        PLog.i("TicketingActivity", "Handling the last second check response for " + call.toString() + " - "+response.toString());

        // The loading dialog is closed before either reply is examined, so every path leaves the
        // screen without it.
        dismissLoadingDialog();
        switch (call){
            case GETSPACES:
                spacesResponse(response);
                break;
            case GETVEHICLES:
                vehiclesResponse(response);
                break;
        }
    }

    public void handleLastSecondCheckError() {
        PLog.e("TicketingActivity", "Handling the last second check error" );
        dismissLoadingDialog();
        showAlert(getString(R.string.last_second_check_error), getString(R.string.confirm));
    }

    private void spacesResponse(JSONObject response){
        try {
            int status = response.getInt("status");
            // A 404 means no space record, so the ticket goes straight to confirmation. A status
            // other than 404 or 200 shows nothing.
            if (status == 404){
                showConfirmationDialog();
            }
            else if (status == 200){
                JSONObject data = response.getJSONObject("data");
                JSONArray spaces = data.getJSONArray("spaces");

                boolean activeParker = false;
                for (int i = 0; i < spaces.length(); i++) {
                    JSONObject parkerSpace = spaces.getJSONObject(i);
                    // Any one space with status "active" is enough to raise the warning; later
                    // spaces do not change the result.
                    if(parkerSpace.getString("status").equals("active")){

                        activeParker = true;
                    }
                }

                if (activeParker){
                    showAlert(getString(R.string.active_space_proceed), getString(R.string.confirm));
                }
                else{
                    showConfirmationDialog();
                }
            }
        } catch (JSONException e) {
            // A malformed reply is logged and neither dialog appears.
            PLog.logException("TicketingActivity", e);
        }

    }

    private void vehiclesResponse(JSONObject response){
        try {
            int status = response.getInt("status");
            // A 200 means the plate has an active vehicle record, so the user is warned first. Any
            // other status, or a JSON error, goes straight to confirmation.
            if (status == 200){
                showAlert(getString(R.string.active_lpn_proceed), getString(R.string.confirm));
                return;
            }
        } catch (JSONException e) {
            PLog.logException("TicketingActivity", e);
        }

        showConfirmationDialog();
    }

    private void showAlert(String message, String title) {

        // The alert is shown only while the activity is at least RESUMED; otherwise nothing is
        // shown and confirmation is not reached through this path.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {


            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this,
                    ViewUtils.resolveAlertDialogTheme(this));
            builder.setMessage(message);
            builder.setTitle(title);

            // Yes continues to the ticket confirmation dialog, and No only closes the alert.
            builder.setPositiveButton(R.string.dialog_confirmation_yes, (dialog, which) -> showConfirmationDialog());

            builder.setNegativeButton(R.string.dialog_confirmation_no, (dialog, which) -> {
                dialog.dismiss();
            });

            builder.show();
        }
    }



    //<editor-fold desc="AutoCheckers">
    /**
     * Handle the Scofflaw Check Response
     */
    public void scofflawCheckResponse(JSONObject response) {
        try {
            //If response, see if an infraction is found
            if (response.getInt("status") == 200) {
                JSONObject data = response.getJSONObject("data");
                JSONArray outstandingTickets = data.getJSONArray("tickets");
                String scofflaw_instructions = data.getString("scofflaw_instructions");

                String scofflawMsg = getOutstandingTicketsText(outstandingTickets, scofflaw_instructions);
                // An empty message from getOutstandingTicketsText means no outstanding tickets, so
                // neither the panel nor the dialog changes.
                if (!scofflawMsg.isEmpty()) {

                    displayOutstandingTickets(outstandingTickets, scofflaw_instructions, scofflawMsg);

                    if (!scoffLawHitInChalking) {
                        displayScofflawDialog(scofflawMsg);
                    }
                }
            } else {
                PLog.e("TicketingActivity", "scofflawCheckResponse Error - " + response.toString());
            }
        } catch (Exception ex) {
            PLog.logException("TicketingActivity", ex);
        }
    }

    public void displayOutstandingTickets(JSONArray tickets, String scofflaw_instructions, String scofflawMsg) {
        try {

            //Display the Parker's Outstanding Tickets
            parkerOSTextView.setText(scofflawMsg);
            parkerOSTLayout.setVisibility(View.VISIBLE);
            // The tickets array is also saved as a JSON string in application settings, so it
            // outlives this screen.
            ApplicationSettings.setOutstandingTickets(this, tickets.toString());

        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }

    }
    //</editor-fold>



  /**
   * Shows the summary and stores the info only on status 200 with a non-empty summary; an empty
   * summary leaves the layout as it was. Missing keys throw inside the try and are only logged.
   */
  public void externalInformationResponse(JSONObject response) {
    try {
      if(response.getInt("status") == 200) {
        JSONObject data = response.getJSONObject("data");
        String info = data.getString("info");
        String summary = data.getString("summary");
        if (!summary.isEmpty()) {
          externalInformationMessageTextView.setText(summary);
          externalInformationMessageLayout.setVisibility(View.VISIBLE);
          ApplicationSettings.setExternalInformation(TicketingActivity.this, info.toString());
        }
      } else {
        PLog.e("TicketingActivity", new RuntimeException("externalInformationResponse wasn't successful"));
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
    }
  }

  /**
   * Reads only the first element of the data array; a non-200 status or an empty array changes
   * nothing on screen.
   */
  public void vehicleInfoResponse(final JSONObject response) {
    try {

      if (response.getInt("status") == 200) {

        final JSONArray jsonArray = response.getJSONArray("data");
        if (jsonArray.length() > 0) {

          JSONObject jsonObj = jsonArray.getJSONObject(0);

          if(!doNotOverrideScannedVehicleInfo) {
            int vehicleType = jsonObj.optInt("vehicle_type");
            // Spinner position 0 is treated as car, as the log line says, so disallowed vehicle
            // types fall back to it.
            if (allowVehicleType) {
              PLog.d("TicketingActivity", "We allow the vehicle type set it correctly");
              vehicleTypeReset(vehicleType);
            } else {
              PLog.d("TicketingActivity", "We don't allow the vehicle type so change it to car");
              vehicleTypeSpinner.setSelection(0);
            }
            // Make, model and color are filled when vehicle types are allowed or the returned type
            // is car. Any other type, with types disallowed, clears the vehicle fields so values
            // from an earlier plate do not remain.
            if (allowVehicleType || vehicleType == VehicleType.VEHICLE_TYPE_CAR) {
              String tmpMake = jsonObj.getString("make");
              // The strings "null" and "Other" count as no value, so they never overwrite the
              // field; make also requires vehicleMakeEnabled.
              if (!tmpMake.equals("null") && !tmpMake.equals("Other") && vehicleMakeEnabled) {
                makeReset();
                // setMake becomes true even when useScanMake keeps the make text from being
                // replaced.
                setMake = true;
                if (!useScanMake) {
                  make.setText(tmpMake);
                  makeChanged(false);
                  // Moves the cursor to the end of the filled text, as is also done for model and
                  // color below.
                  make.setSelection(tmpMake.length());
                }
              }
              String tmpModel = jsonObj.getString("model");
              if (!tmpModel.equals("null") && !tmpModel.equals("Other") && allowModel) {
                model.setText(tmpModel);
                model.setSelection(tmpModel.length());
              }
              String tmpColor = jsonObj.getString("color");
              if (!tmpColor.equals("null") && !tmpColor.equals("Other") && allowColor) {
                color.setText(tmpColor);
                color.setSelection(tmpColor.length());
              }
            } else {

              PLog.i("TicketingActivity", "Clearing the fields in case the LPN was changed while in the Activity");
              resetVehicleInfo();
            }
          }

          //Parker Permit data passed along with the vehicle info
          JSONObject permitObj = null;
          // The permit object is optional; without it the permit layout keeps its current state.
          if (jsonObj.has("permit")) {
            permitObj = jsonObj.getJSONObject("permit");
          }
          // Needs both a "valid" key and a true value; a valid permit with an empty or missing
          // message shows nothing.
          if (null != permitObj && permitObj.has("valid") && permitObj.getBoolean("valid")) {
            String sPermitMessage = "";
            if (permitObj.has("message")) {
              sPermitMessage = permitObj.getString("message");
            }
            if (!sPermitMessage.isEmpty()) {
              permitMessage = sPermitMessage;
              permitMessageTextView.setText(sPermitMessage);
              permitMessageLayout.setVisibility(View.VISIBLE);

              //Alert as a AlertDialog.
              if (showPermitDialog) {
                ViewUtils.alert(TicketingActivity.this,
                    getString(R.string.ticketing_parker_has_permit), sPermitMessage);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
    }
  }

  /**
   * Status 200 lists the open tickets. A 404 whose reason is "No open violations" is the normal
   * empty case and is not logged, while every other status is logged as an error.
   */
  public void openOSTicketsResponse(JSONObject response) {
    try {
      if (response.getInt("status") == 200) {
        JSONArray tmpTickets = response.getJSONArray("data");
        displayOutstandingTickets(tmpTickets, "", getOutstandingTicketsText(tmpTickets, ""));
      } else if (response.getInt("status") != 404
          || !response.optString("reason").equals("No open violations")) {
        PLog.e("TicketingActivity", new IOException("openOSTicketsResponse Error - " + response.toString()));
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
    }
  }

  /**
   * A frequency of 1 or more shows the sentence, so a frequency of 3 fills the string resource
   * with "3". Zero, a negative value, an error status or a parse failure all hide the layout.
   */
  public void parkingFrequencyResponse(JSONObject response) {
    PLog.i("TicketingActivity", "ParkingFrequency Response - " + response.toString());
    try {
      if (response.getInt("status") == 200) {
        JSONObject data = response.getJSONObject("data");
        int frequency = data.getInt("frequency");
        if (frequency >= 1) {
          String message = getString(R.string.activity_ticketing_parker_frequency_sentence, "" + frequency);
          parkerFrequencyTextView.setText(message);
          parkerFrequencyLayout.setVisibility(View.VISIBLE);
        } else {
          parkerFrequencyLayout.setVisibility(View.GONE);
        }
      } else {
        PLog.e("TicketingActivity", "parkingFrequencyResponse Error - " + response.toString());
        parkerFrequencyLayout.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
      parkerFrequencyLayout.setVisibility(View.GONE);
    }
  }

  /**
   * The previous adjustment is dropped and the call is marked pending before sending, so a stale
   * adjustment is never read while this request is outstanding. The reply goes to
   * dynamicAdjustmentHandler.
   */
  private void checkDynamicAdjustment(String licensePlateNumber, String stateId, String plateTypeId,
                                      String zoneId, String violationTypeId) {
    PLog.i("TicketingActivity", "Checking dynamic adjustment");
    dynamicAdjustment = null;
    adjustmentCallFinished = false;
    adjustmentCallFailed = false;
    ServerCalls serverCalls = new ServerCalls(dynamicAdjustmentHandler);
    RequestParams params = new RequestParams();
    params.put("operator_id", ParkingApplicationSettings.getOperatorId(this));
    params.put("lpn", licensePlateNumber);
    params.put("state_id", stateId);
    params.put("plate_type_id", plateTypeId);
    params.put("zone_id", zoneId);
    params.put("violation_type_id", violationTypeId);
    serverCalls.getDynamicAdjustment(params, ParkingApplicationSettings.getSessionKey(this));
  }

  private void changeViolationToWarning() {
    violationRadio.setChecked(false);
    warningRadio.setChecked(true);
  }

  private void changeWarningToViolation() {
    violationRadio.setChecked(true);
    warningRadio.setChecked(false);
  }

  private ViolationType getSelectedViolationType() {
    return (ViolationType) violationTypeSpinner.getSelectedItem();
  }

  /**
   * True when the adjusted fee falls below one cent. For example, a 2500-cent fee with an amount
   * of -2500 gives 0, which is a warning, while -2499 gives 1, which is not.
   */
  private boolean dynamicAdjustmantCreatedWarning(ViolationType violationType,
                                                  DynamicAdjustment adjustment) {

    int fee = violationType.getFeeInCents();
    return (fee + adjustment.getAmount()) < 1;
  }


  /**
   * The reply is delivered to whitelistCheckResponseHandler. The session key here comes from
   * ApplicationSettings, while checkDynamicAdjustment reads it from ParkingApplicationSettings.
   */
  private void checkWhitelist(final String licenseNumber, final String stateId, final String zoneId) {
    PLog.i("TicketingActivity", "Checking whitelist for violation");
    ServerCalls serverCalls = new ServerCalls(whitelistCheckResponseHandler);
    RequestParams params = new RequestParams();
    params.put("lpn", licenseNumber);
    params.put("state_id", stateId);
    params.put("zone_id", zoneId);
    serverCalls.getWhitelist(params, ApplicationSettings.getSessionKey(this));
  }

  /**
   * The searching indicator is hidden before the status is checked. On a non-200 status, the
   * server's reason is passed to the two-argument hideLocationSearching instead.
   */
  public void linkSpaceAddressResponse(JSONObject response) {
    hideLocationSearching(false);
    PLog.i("TicketingActivity", "LinkSpaceAddress Response - " + response.toString());
    try {
      if (response.getInt("status") == 200) {
        showLocationString(response.getJSONObject("data").getString("lastsavedspaceaddress"));
      } else {
        PLog.e("TicketingActivity", "linkSpaceAddressResponse Error - " + response.toString());
        hideLocationSearching(true, response.getString("reason"));
      }
    } catch (Exception e) {
      PLog.logException("TicketingActivity", e);
    }
  }

  @Override
  public void handleError(Throwable throwable, String errorMessage) {
    checkToHideProgressbar();
    // The throwable message and errorMessage are joined with no separator between them.
    PLog.e("TicketingActivity", "Ticketing response error - " + throwable.getMessage() + errorMessage, new IOException(throwable));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // After finish is called, the toggle and the super call still run for the home item.
        if (backToLprActivity) {
          finish();
        }

        toggle(256);
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Page 0 has no previous page, so that case falls to default and does nothing; nextButtonClicked
   * does the same on page 2.
   */
  public void prevButtonClicked(View v) {
    switch (this.currentFormPosition) {
      case 1:
        myPager.setCurrentItem(0, true);
        break;
      case 2:
        myPager.setCurrentItem(1, true);
        break;
      default:
        break;
    }
  }

  public void nextButtonClicked(View v) {
    switch (this.currentFormPosition) {
      case 0:
        myPager.setCurrentItem(1, true);
        break;
      case 1:
        myPager.setCurrentItem(2, true);
        break;
      default:
        break;
    }
  }

  /**
   * Records the page for the button handlers. It also gives menu_2 one touch mode on the first
   * page and another on pages 1 and 2.
   */
  private void currentItem(int position) {
    this.currentFormPosition = position;
    switch (position) {
      case 0:
        menu_2.setTouchModeAbove(1);
        break;
      case 1:
        menu_2.setTouchModeAbove(0);
        break;
      case 2:
        menu_2.setTouchModeAbove(0);
        break;
      default:
        break;
    }
  }

  /**
   * Pager index 1 opens the keyboard for user-defined page 2, and index 2 or more opens it for
   * page 3. Index 0 only hides the prev button and leaves the next button as it was.
   */
  private void checkNavigate(int position) {
    switch (position) {
      case 0:
        prevButton.setVisibility(View.GONE);
        break;
      case 1:
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        handleKeyboardPageChange(2);
        break;
      default:
        nextButton.setVisibility(View.GONE);
        handleKeyboardPageChange(3);
        break;
    }
  }

  private void handleKeyboardPageChange(int pageNumber) {
    View view = doesPageHaveTextView(pageNumber);
    if (view != null) {
      ViewUtils.showSoftKeyboard(this, view);
    }
  }

  /**
   * Returns the view of the first field on the given page that is neither a date nor a drop-down,
   * or null when the page has no such field.
   */
  private View doesPageHaveTextView(int pageNumber) {
    for (int i = 0; i < udLLList.size(); i++) {

      if (udLLList.get(i).getUserDef().getPage() == pageNumber) {
        if (!udLLList.get(i).getUserDef().isDate() &&
            !udLLList.get(i).getUserDef().isDropDown()) {
          return udLLList.get(i).getView();
        }
      } else {
        continue;
      }
    }
    return null;
  }

  /**
   * All three buttons are hidden first, so a value of issuanceOrder[2] outside 1 to 3 leaves no
   * issue button visible; a value of 3 shows it only on rightView.
   */
  private void setupIssueTicketButton() {
    leftView.findViewById(R.id.issue_ticket_button).setVisibility(View.GONE);
    rightView.findViewById(R.id.issue_ticket_button).setVisibility(View.GONE);
    middleView.findViewById(R.id.issue_ticket_button).setVisibility(View.GONE);
    switch (this.issuanceOrder[2]) {
      case 1:
        leftView.findViewById(R.id.issue_ticket_button).setVisibility(View.VISIBLE);
        break;
      case 2:
        middleView.findViewById(R.id.issue_ticket_button).setVisibility(View.VISIBLE);
        break;
      case 3:
        rightView.findViewById(R.id.issue_ticket_button).setVisibility(View.VISIBLE);
        break;
      default:
        break;
    }
  }

  private View getViewWithOrder(int order) {
    switch (order) {
      case 1:
        return this.leftView;
      case 2:
        return this.middleView;
      case 3:
        return this.rightView;
      default:
        return null;
    }
  }

  /**
   * Any non-zero persist_violation_types setting turns persistence on. A persisted value wins over
   * the zone default, and with the autocomplete input it is written as text instead of a spinner
   * choice.
   */
  private void setDefaultViolationType(Zone zone) {
    int persistViolations = OperatorSetting.getIntOperatorSetting(this, "persist_violation_types", 0);
    boolean persistViolationTypes = persistViolations != 0;
    int defaultViolationTypeId = zone.getDefaultViolationTypeId();

    // no default if zone has none and persist is disabled
    if (defaultViolationTypeId == 0 && !persistViolationTypes) {
      return;
    }

    // set the text value if persist is enabled and the autocomplete input is used
    if (persistViolationTypes && this.autoCompleteViolationTypeFl) {
      String persistViolation = ParkingApplicationSettings.getPersistViolationType(this);
      this.violationTypeEditText.setText(persistViolation);
      lastCorrectViolationType = persistViolation;
    } else {
      // persist takes precedence to zone's default
      int selection = 0;
      // When no spinner item matches, selection stays 0, so the first item is chosen rather than
      // leaving the earlier choice.
      if (persistViolationTypes) {
        String persistViolation = ParkingApplicationSettings.getPersistViolationType(this);
        for (int i = 0; i < this.violationTypeSpinner.getCount(); i++) {
          // A persisted value is matched against the item's toString text, while the zone default
          // below is matched by the id string.
          if (violationTypeSpinner.getItemAtPosition(i).toString().equals(persistViolation)) {
            selection = i;
            break;
          }
        }

        this.violationTypeSpinner.setSelection(selection);
      } else {
        for (int i = 0; i < this.violationTypeSpinner.getCount(); i++) {
          // For example, a zone default id of 7 selects the first item whose getId equals "7".
          if (((ViolationType) this.violationTypeSpinner.getItemAtPosition(i)).getId().equals(String.valueOf(defaultViolationTypeId))) {
            selection = i;
            break;
          }
        }

        this.violationTypeSpinner.setSelection(selection);
      }
    }
  }

  /**
   * Fills the spinner first when it is empty. If no item has the given id, the current selection
   * is left unchanged.
   */
  private void setViolationTypeById(int id) {

    if (violationTypeSpinner.getCount() == 0) {
      populateViolationTypeSpinner();
    }
    for (int i = 0; i < violationTypeSpinner.getCount(); i++) {
      String value = Integer.toString(id);
      if (((ViolationType) violationTypeSpinner.getItemAtPosition(i)).getId().equals(value)) {
        violationTypeSpinner.setSelection(i);
        return;
      }
    }
  }

  /**
   * id is the stored ticket's id, used both for the chalking record and for the LPR link. The
   * violation and zone are stored first, so the next form's defaults follow this ticket even if a
   * later step fails.
   */
  private void writeTicketPostActions(int id, PrintableTicket printableTicket) {
    try {
      // save violation type and zone for next ticket
      ParkingApplicationSettings.setPersistViolationType(this, printableTicket.violation);
      ParkingApplicationSettings.setPersistZone(this, printableTicket.zone);

      // The chalking record is saved only when the ticket has a match date, but the values come
      // from this activity's chalking fields, not from the ticket.
      if (!printableTicket.chalkingMatchDate.equals("")) {
        TicketUtils.saveChalkingInfo(TicketingActivity.this, id, chalkingMarkId,
            chalkingMatchDate, chalkingMatchTimeLimit, chalkingMatchDifference,
            chalkingFirstMarked);
      }
      if (lprViolationId != 0) {
        // link the issued ticket to the LPR violation it was issued from
        PPDatabaseManager dbManager = null;
        try {
          dbManager = new PPDatabaseManager(TicketingActivity.this);
          // The id is passed as a string, and only the first row returned is updated with the new
          // ticket id.
          ArrayList<LPRViolation> lprViolations = dbManager.getLPRViolation(ApplicationSettings.getOperatorId(TicketingActivity.this), lprViolationId + "");
          if (!lprViolations.isEmpty()) {
            LPRViolation violation = lprViolations.get(0);
            violation.setViolationId(id + "");
            dbManager.updateLPRViolation(violation);
          }
        } catch (Exception e) {
          PLog.logException("TicketingActivity", e);
        } finally {
          // The finally block closes the database, resets lprViolationId and sends the broadcast
          // even when the lookup or update threw.
          if (dbManager != null) {
            dbManager.close();
          }
          lprViolationId = 0;
          // notify receivers that the LPR violation was updated
          sendBroadcast(new Intent("UPDATE_LPR_VIOLATION_ACTION"));
        }
      }

      // clear this data or it might be reused for the next ticket
      dynamicAdjustment = null;
    } catch (Throwable thrown) {
      throw thrown;
    }
  }

    /**
     * Entries whose isviolation is not 1 count as warnings; a missing isviolation defaults to 1,
     * so such an entry counts as a ticket. Each ticket adds amountincents minus amountpaid, with
     * either value taken as 0 when absent. The result is the warnings sentence, the ticket
     * sentence, or both joined by a space, with the second using its with-and wording. Any
     * exception is logged, and the text built so far is returned, which is empty if the failure
     * happened inside the loop.
     */
    private String getOutstandingTicketsText(JSONArray jsonArray, String scofflaw)
    {
        String text = "";
        try
        {
            int ticketCount = 0;
            int totalOutstandingAmountInCents = 0;
            int warningCount = 0;
            JSONObject obj;
            int arrayLength = jsonArray.length();
            for (int i = 0; i < arrayLength; i++)
            {
                obj = jsonArray.getJSONObject(i);
                if (obj.optInt("isviolation", 1) != 1)
                {
                    warningCount++;
                    continue;
                }

                int amountPaid = 0;
                try
                {
                    amountPaid = obj.optInt("amountpaid", 0);
                }
                catch (Exception e)
                {
                    //do nothing
                }
                int amountInCents = obj.optInt("amountincents", 0);
                // Example: tickets {amountincents 5000, amountpaid 2000} and {3000, no amountpaid}
                // give 3000 + 3000 = 6000 cents across 2 tickets, so plural is "s".
                int outstandingAmount = amountInCents - amountPaid;
                totalOutstandingAmountInCents += outstandingAmount;
                ticketCount++;
            }

            // An empty array skips every sentence and returns "".
            if (arrayLength >= 1)
            {
                if (warningCount > 0)
                {
                    String warningPlural = "";
                    if (warningCount > 1)
                    {
                        warningPlural = "s";
                    }
                    text = getString(R.string.activity_ticketing_warnings_sentence, "" + warningCount, warningPlural);
                }

                // An empty scofflaw string selects the plain wording. Any other value selects the
                // scofflaw wording, which takes scofflaw as its first format argument.
                if (ticketCount > 0 && "".equals(scofflaw) == true)
                {
                    String plural = "";
                    if (ticketCount > 1)
                    {
                        plural = "s";
                    }
                    text = text.length() == 0 ? getString(R.string.activity_ticketing_outstanding_tickets_sentence,
                                                  "" + ticketCount, plural, ViewUtils.getDollarsFromCents(totalOutstandingAmountInCents))
                            : text + " " + getString(R.string.activity_ticketing_outstanding_tickets_with_and_sentence,
                                    "" + ticketCount, plural, ViewUtils.getDollarsFromCents(totalOutstandingAmountInCents));
                }
                else if (ticketCount > 0 && "".equals(scofflaw) == false)
                {
                    String plural = "";
                    if (ticketCount > 1)
                    {
                        plural = "s";
                    }
                    text = text.length() == 0 ? getString(R.string.activity_ticketing_scofflaw_outstanding_tickets_sentence, scofflaw,
                                                  "" + ticketCount, plural, ViewUtils.getDollarsFromCents(totalOutstandingAmountInCents))
                            : text + " " + getString(R.string.activity_ticketing_scofflaw_outstanding_tickets_with_and_sentence, scofflaw,
                                    "" + ticketCount, plural, ViewUtils.getDollarsFromCents(totalOutstandingAmountInCents));
                }
            }
        }
        catch (Exception e)
        {
            PLog.logException("TicketingActivity", e);
        }
        return text;
    }
    /**
     * Dismisses only a dialog that exists and is showing, so it can be called when no dialog was
     * ever built. A failure is logged, not thrown.
     */
    private void dismissScofflawDialog() {
        try {
            if (this.scofflawDialog != null && this.scofflawDialog.isShowing()) {
                this.scofflawDialog.dismiss();
            }
        } catch (Exception e) {
            PLog.e("TicketingActivity", e);
        }

    }
    /**
     * The message shown is the take-action string, a blank line, and then msg. Both the OK button
     * and cancelling close the dialog.
     */
    private void displayScofflawDialog(String msg) {
        try {
            DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissScofflawDialog();
                }

            };
            scofflawDialog = new AlertDialog.Builder(TicketingActivity.this, ViewUtils.resolveAlertDialogTheme(TicketingActivity.this)).create();
            scofflawDialog.setCancelable(true);
            scofflawDialog.setTitle(getString(R.string.scofflaw_alert_dialog_title));
            scofflawDialog.setMessage(getString(R.string.scofflaw_alert_dialog_take_action) + "\n\n" + msg);
            scofflawDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", positiveButtonListener);
            scofflawDialog.show();
        } catch (Exception e) {
            PLog.logException("TicketingActivity", e);
        }

    }
    /**
     * Each finished lookup calls this once. For example, with a total of 2, the second call makes
     * the count equal the total and both are reset to 0. The total must be set before the first
     * call.
     */
    private void checkToHideProgressbar() {
        apiCallCount++;
        if (apiCallCount == totalTicketLookupAPICalls) {
            apiCallCount = 0;
            totalTicketLookupAPICalls = 0;
        }

    }
    /**
     * position is 0, 1 or 2, selecting leftView, middleView or rightView. Every failure inside is
     * logged, not thrown.
     */
    private void setupNavigations(final int position)
    {
        try
        {
            View[] vg = new View[3];
            vg[0] = leftView;
            vg[1] = middleView;
            vg[2] = rightView;

            // Collects only visible EditTexts, depth-first in child order, so a hidden field never
            // takes part in the Next chain.
            final ArrayList<EditText> editTextList = getEditTexts(vg[position], new ArrayList<EditText>());
            if (!editTextList.isEmpty())
            {
                // Skip over non-focusable fields; if none follow, move on to the next page
                for (int x = 0; x < editTextList.size() && x != editTextList.size() - 1; x++)
                {
                    final EditText editText = editTextList.get(x);
                    final EditText nextText = editTextList.get(x + 1);
                    if (!nextText.isFocusable())
                    {
                        EditText checking = null;
                        // Example: for fields A, B (not focusable) and C, this scan from B finds
                        // C, so Next on A jumps straight to C.
                        for (int k = x + 1; k < editTextList.size(); k++)
                        {
                            checking = editTextList.get(k);
                            if (checking.isFocusable())
                            {
                                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                                final EditText ckeckingDf = checking;
                                editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                {
                                    @Override
                                    public boolean onEditorAction(TextView textview, int actionId, KeyEvent event)
                                    {
                                        ckeckingDf.requestFocus();
                                        ViewUtils.showSoftKeyboard(TicketingActivity.this, editTextList.get(editTextList.size() - 1));
                                        return true;
                                    }
                                });
                                break;
                            }
                        }

                        // No focusable field follows, so Next on this field leaves the page the
                        // same way the last field does.
                        if (checking == null || !checking.isFocusable())
                        {
                            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                            {
                                @Override
                                public boolean onEditorAction(TextView textview, int actionId, KeyEvent event)
                                {
                                    int x = position;
                                    ViewUtils.hideSoftKeyboard((Activity) editText.getContext(), editText);
                                    nextButtonClicked(null);
                                    // Pages past index 2 do not exist, so the chain is re-wired
                                    // only when a following page is present.
                                    if (x < 2)
                                    {
                                        setupNavigations(position + 1);
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                }

                // The last visible field always advances the pager and re-wires navigation for the
                // next page.
                final EditText lastEditText = editTextList.get(editTextList.size() - 1);
                lastEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                lastEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textview, int actionId, KeyEvent event)
                    {
                        int x = position;
                        ViewUtils.hideSoftKeyboard((Activity) lastEditText.getContext(), lastEditText);
                        nextButtonClicked(null);
                        if (x < 2)
                        {
                            setupNavigations(position + 1);
                        }
                        // Returning false lets the editor's default handling run as well, unlike
                        // the other listeners, which return true.
                        return false;
                    }
                });

                // When issuanceOrder[2] is 1, the page is wired but no field is focused
                // automatically.
                if (issuanceOrder[2] == 1)
                {
                    return;
                }
                final EditText firstEditText = editTextList.get(0);
                // Posting delays the focus request and keyboard until the field's pending layout
                // work has run.
                firstEditText.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        firstEditText.requestFocus();
                        ViewUtils.showSoftKeyboard(TicketingActivity.this, firstEditText);
                    }
                });
            }

        }
        catch (Exception e)
        {
            PLog.logException("TicketingActivity", e);
        }
    }
    /**
     * Recurses through view groups and fills and returns the same list it was given. A view that
     * is not VISIBLE is skipped together with all of its children.
     */
    private ArrayList<EditText> getEditTexts(View v, ArrayList<EditText> list)
    {
        if (v.getVisibility() == View.VISIBLE)
        {
            if (v instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    getEditTexts(child, list);
                }
            }
            else if (v instanceof EditText)
            {
                list.add((EditText) v);
            }
        }
        return list;
    }

    /**
     * Hides the reissue overlay and saves the choice, so ApplicationSettings reports it should no
     * longer be shown.
     */
    public void onReissueOverlayClicked(View overlayView)
    {
        overlayView.setVisibility(View.GONE);
        ApplicationSettings.setShowReissueOverlay(this, false);
    }
    /**
     * The adapters are destroyed before their references are cleared, because destroy cannot be
     * reached afterwards. Since colorAdapter is null after one run, this must run only once.
     */
    private void nullOutObjects()
    {
        colorAdapter.destroy();
        makeAdapter.destroy();
        modelAdapter.destroy();
        violationTypeSpinner = null;
        zoneSpinner = null;
        vehicleTypeSpinner = null;
        make = null;
        model = null;
        color = null;
        lpn = null;
        vin = null;
        space = null;
        location = null;
        makeAdapter = null;
        modelAdapter = null;
        colorAdapter = null;
        zoneAdapter = null;
        gridview = null;

        pagerChangeListener = null;
        onOutstandingTicketLayoutClickListener = null;
        onExternalInformationMessageLayoutClickListener = null;
        spaceTextWatcher = null;
        editTextFocusChangeListener = null;
        zoneListener = null;
        vehicleTypeListener = null;
        notesDialog = null;
        internalNotesDialog = null;
        userDefOnFocusListeners = null;
        colorOnFocusChangeListener = null;
        makeOnFocusChangeListener = null;
        modelOnFocusChangeListener = null;
    }
    /**
     * Matches englishColor case-insensitively against a fixed set of names and returns the
     * localized string. Any other name comes back unchanged, for example "Teal" returns "Teal".
     * englishColor must not be null, since toLowerCase is called on it.
     */
    private String getColorTranslation(String englishColor)
    {
        switch (englishColor.toLowerCase())
        {
            case "white":
                return getString(R.string.color_white);
            case "black":
                return getString(R.string.color_black);
            case "silver":
                return getString(R.string.color_silver);
            case "grey":
                return getString(R.string.color_grey);
            case "gold":
                return getString(R.string.color_gold);
            case "red":
                return getString(R.string.color_red);
            case "brown":
                return getString(R.string.color_brown);
            case "maroon":
                return getString(R.string.color_maroon);
            case "tan":
                return getString(R.string.color_tan);
            case "beige":
                return getString(R.string.color_beige);
            case "orange":
                return getString(R.string.color_orange);
            case "bronze":
                return getString(R.string.color_bronze);
            case "yellow":
                return getString(R.string.color_yellow);
            case "green":
                return getString(R.string.color_green);
            case "blue":
                return getString(R.string.color_blue);
            case "purple":
                return getString(R.string.color_purple);
            case "other":
                return getString(R.string.color_other);
        }
        return englishColor;
    }
}
