/*
 * Runs the parking monitor screen: for the selected zone it shows either a list of spaces
 * (space-based zones, through SpaceListAdapter over `list`) or a list of vehicles and permits
 * (LPN-based zones, through VehicleListAdapter over `vehiclelist`). Data reaches these lists in
 * three ways: ServerCalls responses routed through handleResponse, Runnables that repost
 * themselves on the shared `handler` (a refresh every five minutes and an expiry countdown every
 * minute), and PubNub messages that are applied on the UI thread. Choosing a zone in
 * handleZoneMenuClick stops the timers and fetches the zone; the matching display method then
 * restarts the timers. When fuzzy matching is on, a trie of plates is built in bulk after each
 * full vehicle load and then kept current by sending insert and remove tasks to a background
 * thread. Filtering, scanning, ticketing and check-in actions all read the same shared fields:
 * currentZone, expandedSpace, expandedVehicle and the search query.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.veldavik.opsmobile.core.base.SlidingMenuWrapper;
import com.veldavik.opsmobile.core.common.InactivePermit;
import com.veldavik.opsmobile.core.common.LPRViolation;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.Permit;
import com.veldavik.opsmobile.core.common.Space;
import com.veldavik.opsmobile.core.common.Vehicle;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.http.handler.PreIssuanceCheckHandler;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository;
import com.veldavik.opsmobile.core.repositories.OfficerTrackingRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.PermitsTask;
import com.veldavik.opsmobile.core.utils.PlayStoreUtils;
import com.veldavik.opsmobile.core.utils.PreIssuanceUtils;
import com.veldavik.opsmobile.core.utils.StateUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.tasks.TrieBulkInsertTask;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.tasks.TrieInsertTaskThread;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.tasks.TrieTask;
import com.veldavik.opsmobile.parking.adapters.SpaceListAdapter;
import com.veldavik.opsmobile.parking.adapters.VehicleListAdapter;
import com.veldavik.opsmobile.parking.repositories.CapturesRepository;
import com.veldavik.opsmobile.parking.ui.parkingrightmenu.IParkingRightMenuListener;
import com.veldavik.opsmobile.parking.ui.parkingrightmenu.ParkingRightMenuController;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.veldavik.opsmobile.scan.BarcodeScan;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.rensalix.n5library.N5Information;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * The screen has two modes chosen by currentZone.type, and most handlers branch on it. Both `list`
 * and `vehiclelist` are owned here and mutated in place; after every change the matching adapter
 * is told through updateList, notifyDataSetChanged or reFilter.
 */
@SuppressWarnings("deprecation")
public class ParkingMonitorActivity extends BaseParkingActivity implements IParkingRightMenuListener {

    /**
     * refreshInterval is 300000 ms (five minutes); the other three are 60000 ms (one minute).
     * removeExpiredIntervalMiliseconds is both the repost delay of timeUpdater and the amount each
     * countdown is reduced by, so the two must stay equal or remaining times drift.
     */
    private static final int refreshInterval = 1000 * 60 * 5, serviceIntervalMiliseconds = 1000 * 60, lastUpdatedInterval = 1000 * 60, removeExpiredIntervalMiliseconds = 60 * 1000;
    /**
     * These two values only change the log text in handleZoneMenuClick and whether a swap back to
     * the last zone is offered.
     */
    private static final int ZONE_CHANGE_TYPE_MENU_CLICK = 0;
    private static final int ZONE_CHANGE_TYPE_SWAP_ZONE = 1;
    /**
     * Counts reloads that filterLPN started because a search found nothing. displayVehicleList
     * decrements it once per load and re-runs the filter as a last-resort lookup.
     */
    private int redoFilter = 0;
    /**
     * Set true by refresh() before a vehicle reload so displayVehicleList does not start a second
     * pair of timers. A zone change sets it back to false so the first load does start them.
     */
    private boolean fromRefresh = false;
    /**
     * Only read in onDestroy, where the alarm is cancelled if the field is non-null.
     */
    private PendingIntent mAlarmPendingIntent;
    /**
     * Set when a reload started by an empty search comes back. The next empty filter result then
     * shows the no-results state instead of reloading again, which stops the cycle.
     */
    private boolean fromLastResortLookup = false;
    /**
     * True after a zone change, so the next vehicle load rebuilds the fuzzy trie from scratch.
     */
    private boolean mBuildTrie = true;
    /**
     * Set by a swipe refresh or the refresh-lookup button, and also forces a trie rebuild on the
     * next vehicle load.
     */
    private boolean mIsManualRefresh = false;
    /**
     * Bundle compared with the search text in issueTicketButtonClicked. onQueryTextChange drops it
     * as soon as the query no longer equals its "lpn".
     */
    private Bundle lastScannedBundle = null;
    /**
     * Zone id passed in the intent extra "click_zone_id"; -1 means none. onResume opens this zone
     * once and then resets the field to -1.
     */
    private int mPendingZoneId = -1;
    private static final String TAG = "ParkingMonitorActivity";
    private ProgressBar manualRefreshLoader;
    /**
     * Distinct zone ids from the last spaces response, in order of first appearance. Its indexes
     * line up with the right-menu filter entries, which setZoneFilterByPosition relies on.
     */
    private ArrayList<Integer> filterZoneIdsList = new ArrayList<>();
    private MenuItem settingsHamburger;
    /**
     * Kept current by the connectivity receiver and shown in the last-refresh text.
     */
    private boolean isOnline = true;
    /**
     * Stays false until a zone has been opened; until then a back press finishes the activity.
     */
    private boolean mHasZones = false;

    private ImageButton swapViewsButton;
    /**
     * Set just before logout leaves the screen so onDestroy also dismisses the loading dialog.
     */
    private boolean loading = false;

    /**
     * Created only when fuzzy matching is enabled. Tasks are queued only while the thread is
     * alive, and restartTrieTaskThread is what starts it.
     */
    private TrieInsertTaskThread<Vehicle> mTrieInsertTaskThread;
    private boolean isFuzzyMatchingEnabled = false;
    private String fuzzyCharacterMappings = null;
    private boolean rememberScrollPosition = false;
    private boolean isVehicleSightingsEnabled = false;

    private OfficerTrackingRepository officerTrackingRepository;
    private BarcodeScanningRepository barcodeScanningRepository;

    private static final int OFFICER_REPORT_INTERVAL = 1000 * 60;

    private Zone currentZone;
    private Zone lastZone;
    /**
     * Records which adapter is shown. getMappedToZone uses it to flip a zone that maps to itself.
     */
    private CurrentZoneType currentZoneType;
    private Context mContext;
    private ParkingRightMenuController mRightMenuController;

    /**
     * Both repositories are fetched from Koin when the activity object is constructed, before
     * onCreate runs.
     */
    private SessionRepository sessionRepository = KoinJavaComponent.get(SessionRepository.class);
    private MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);

    /**
     * Handles the pre-issuance meter check started by lpnDialogokClickListener. On success it
     * shows the server "message" in a dialog that has no continue option; if reading that field
     * throws, a fixed retry message is shown instead.
     */
    public PJsonHttpResponseHandler preIssuanceCheckHandler = new PreIssuanceCheckHandler(this, loadingDialog) {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            ParkingMonitorActivity.this.dismissLoadingDialog();
            try {
                PreIssuanceUtils.showPreIssuanceMeterCheckDialogNoContinue(ParkingMonitorActivity.this, response.getString("message"));
            } catch (Exception e) {
                PLog.e(TAG, e);
                PreIssuanceUtils.showPreIssuanceMeterCheckDialogNoContinue(ParkingMonitorActivity.this, "Error reaching partner. Please try again");
            }
        }
    };

    /**
     * Registered with mParkingHelper in onCreate and removed in onDestroy. It receives the plate
     * dialog result for ticket issuance.
     */
    ParkingActivityHelper.LPNDialogOKClickListener lpnDialogokClickListener = new ParkingActivityHelper.LPNDialogOKClickListener() {
        @Override
        public void onLPNDialogOkClick(String lpn, String number, String state, int stateId, int plateTypeId, int zoneId, String meterNumber) {
            // With ticketing off and meter check on, the plate is only checked with the server
            // (type "1"). The method returns early, so no ticketing screen is opened on this path.
            if (!ApplicationSettings.getTicketingEnabled(getApplicationContext()) && OperatorSetting.isMeterCheckEnabled(getApplicationContext())) {
                showLoadingDialog(getString(R.string.loading));
                ServerCalls calls = new ServerCalls(preIssuanceCheckHandler);
                RequestParams params = new RequestParams();
                params.put("lpn", lpn);
                params.put("stateId", stateId);
                params.put("type", "1");
                params.put("meterNumber", meterNumber);
                calls.preissuancecheck(params, ApplicationSettings.getSessionKey(getApplicationContext()));
                return;
            }
            // Only plate type 0 opens ticketing; any other plate type does nothing here.
            if (plateTypeId == 0) {
                mParkingHelper.openTicketingActivity(stateId, zoneId, state, lpn.toUpperCase(new Locale("en_US")), number.toUpperCase(new Locale("en_US")), currentZone, expandedSpace);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any read of it during the superclass's onCreate
        // already sees false.
        disableRightSlide = false;
        super.onCreate(savedInstanceState);
        PLog.i(TAG, "Creating parkingmonitor activity");
        setContentView(R.layout.activity_parking_monitor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.title_activity_parking_monitor));
        // Each of these three registrations is matched by a removal in onDestroy; without the
        // removals the helper would keep references to this activity.
        mParkingHelper.addLPNDialogOKClickListener(lpnDialogokClickListener);
        mParkingHelper.addMonitorAddInfoLPNDialogOKClickListener(monitorAdditionalInfolpnDialogokClickListener);
        mParkingHelper.addCheckInPNDialogOKClickListener(checkInDialogOkClickListener);
        isFuzzyMatchingEnabled = ParkingApplicationSettings.isFuzzyMatchingEnabled(this);
        fuzzyCharacterMappings = ParkingApplicationSettings.getFuzzyCharacterMappings(this);
        isVehicleSightingsEnabled = OperatorSetting.isVehicleSightingsEnabled(this);
        // The thread is only constructed here. It does not run until restartTrieTaskThread
        // replaces it after the first vehicle load.
        if (isFuzzyMatchingEnabled) {
            mTrieInsertTaskThread = new TrieInsertTaskThread<>(fuzzyCharacterMappings);
        }
        mContext = this;

        // Read before init() because init only toggles the menu open when no zone was passed in.
        mPendingZoneId = getIntent().getIntExtra("click_zone_id", -1);
        // Must be set before any zone is opened, because handleZoneMenuClick and updateVehicles
        // write to it.
        capturesRepository = sessionRepository.getSessionScope().get(CapturesRepository.class);
        init();

        // Each connectivity broadcast re-reads the network state and redraws the last-refresh line
        // without moving the refresh baseline.
        recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(isOnline()){
                    PLog.i(TAG, "Connectivity event in ParkingMonitorActivity. Connected");
                    isOnline = true;
                    updateLastUpdatedTime(false);
                } else{
                    PLog.i(TAG, "Connectivity event in ParkingMonitorActivity. Disonnected");
                    isOnline = false;
                    updateLastUpdatedTime(false);
                }
            }
        };
        // Unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(recv, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        operatorId = ApplicationSettings.getOperatorId(getApplicationContext());
        operatorUserId = ApplicationSettings.getOperatorUserId(getApplicationContext());
        // Searches are logged only when this operator setting equals 1.
        logOpsManMobileSearches = OperatorSetting.getIntOperatorSetting(getApplicationContext(), "log_opsman_mobile_searches", 0) == 1;
        // Starts an LPR violation download whose handler rebuilds the local violations table.
        checkForLPRViolations(getApplicationContext());
        rememberScrollPosition = OperatorSetting.shouldMonitoringRememberScrollPosition(getApplicationContext());
        // If resolving the repository throws, the field stays null and the error is only logged.
        try {
            officerTrackingRepository = sessionRepository.getSessionScope().get(OfficerTrackingRepository.class);
        } catch (Exception e) {
            PLog.e(TAG, e);
        }

        barcodeScanningRepository = sessionRepository.getSessionScope().get(BarcodeScanningRepository.class);

        // Called last so that barcodeScanningRepository is already set when the observer is
        // attached.
        observeScannedBarcode();
    }

    /**
     * Any existing observers are removed first, so repeated calls never stack duplicate handlers.
     * getContentIfNotHandled gives each scan event to only one consumer.
     */
    public void observeScannedBarcode() {
        barcodeScanningRepository.getScannedBarcode().removeObservers(this);
        barcodeScanningRepository.getScannedBarcode().observe(this, event -> {
            if (event != null && !event.getHasBeenHandled()) {
                BarcodeScan barcodeScan = event.getContentIfNotHandled();
                if (barcodeScan != null) {
                    metricsRepository.logBarcodeScanMetric(barcodeScan, "monitor");
                    handleScan(barcodeScan);
                }
            }
        });
    }

    /**
     * The PubNub subscription lasts from onStart to onStop. Messages that arrive while stopped are
     * not applied to the lists.
     */
    @Override
    public void onStart() {
        super.onStart();
        subscribeToPubnub(pubnubCallback);
        PLog.i(TAG, "Starting parkingmonitor activity");

        dismissLoadingDialog();
    }

    @Override
    public void onStop() {
        PLog.i(TAG, "Stopping parkingmonitor activity");
        super.onStop();
        removePubnubListener(pubnubCallback);
    }

    /**
     * Search messages are hidden on every return to the screen so a stale "loading" or "no
     * results" line does not stay visible.
     */
    @Override
    protected void onResume() {
        PLog.i(TAG, "Resuming parkingmonitor activity");
        hideSearchMessages();
        super.onResume();

        if (rememberScrollPosition) {
            // With scroll memory on and no pending zone there is nothing to restore. This return
            // also skips the pending-zone step below, which would do nothing anyway when the id is
            // -1.
            if (mPendingZoneId == -1) {
                return;
            }

            try {
                // onPause stores the position as a string keyed by zone id; JSONObject.getInt
                // turns that numeric string back into an int. A missing key throws, and the
                // exception is logged.
                final int scroll = ApplicationSettings.getMonitoringScrollPositions(getApplicationContext()).getInt("" + mPendingZoneId);
                // Posted so the selection is applied after the list has been laid out.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(scroll);
                    }
                });
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }

        // The pending zone is opened once, and the id is cleared so later resumes do not reopen
        // it.
        if (mPendingZoneId != -1) {
            handleZoneIdMenuClick(mPendingZoneId);
            mPendingZoneId = -1;
        }
    }

    @Override
    protected void onDestroy() {
        // All four self-reposting Runnables are removed before `handler` is nulled; otherwise a
        // pending one would run and call postDelayed on null.
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(timeUpdater);
        handler.removeCallbacks(serviceStarter);
        handler.removeCallbacks(updateLastUpdatedText);
        handler = null;
        mParkingHelper.removeCheckInLPNDialogOKClickListener(checkInDialogOkClickListener);
        mParkingHelper.removeMonitorAddInfoLPNDialogOKClickListener(monitorAdditionalInfolpnDialogokClickListener);
        mParkingHelper.removeLPNDialogOKClickListener(lpnDialogokClickListener);
        // Adapter listeners are cleared because the LPN listener posts work back to this activity.
        if (vehicleDataAdapter != null) {
            vehicleDataAdapter.clearListeners();
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (mAlarmPendingIntent != null) {
            alarmManager.cancel(mAlarmPendingIntent);
        }
        unregisterReceiver(recv);
        // Only the logout path sets `loading`, so only then is the dialog dismissed here.
        if (loading) {
            dismissLoadingDialog();
        }
        // Kills the trie thread (only when fuzzy matching is on) so it does not outlive the
        // screen.
        destroyTrieTaskThread();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the first visible row under the current zone id. With no zone selected,
        // currentZone.getId() throws and the exception is only logged.
        if (rememberScrollPosition) {
            try {
                JSONObject scroll = ApplicationSettings.getMonitoringScrollPositions(getApplicationContext());
                scroll.put(currentZone.getId()+"", listView.getFirstVisiblePosition()+"");
                ApplicationSettings.setMonitoringScrollPositions(getApplicationContext(), scroll.toString());
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Before any zone has been opened the screen has nothing to go back to, so it closes
        // itself.
        if (!mHasZones) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private boolean shouldStartServices() {
        // Background services and Bluetooth are needed only when ticketing, events or vehicle
        // sightings are on.
        return ApplicationSettings.getTicketingEnabled(getApplicationContext())
                || ApplicationSettings.getEventsEnabled(getApplicationContext()) || isVehicleSightingsEnabled;
    }

    private void init() {
        // Order matters: services and Bluetooth start before the views are bound, and
        // initComponents must run before anything touches the list views.
        PlayStoreUtils.checkAppRelease(getApplicationContext());
        if (shouldStartServices()) {
            turnOnBluetooth();
            startService();
        }
        initComponents();
        ViewUtils.setupUI(findViewById(R.id.parent), this);
        // Without a zone from the intent, toggleDelay(256) is called, the same call
        // handleZoneMenuClick makes when menu_2 is showing behind the content.
        if (mPendingZoneId == -1) {
            toggleDelay(256);
        }
    }

    private void turnOnBluetooth() {
        // A null adapter means the device has no Bluetooth, so only a toast is shown.
        final BluetoothAdapter localAdapter = BluetoothAdapter.getDefaultAdapter();
        if (localAdapter != null) {
            if (!localAdapter.isEnabled()) {
                showLoadingDialog("Turning on Bluetooth...");
                // Enabling runs off the UI thread. The loop keeps this thread until the adapter
                // reports enabled, and then hideLoadingDialog runs on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        localAdapter.enable();
                        while (!localAdapter.isEnabled()) {
                            // Wait until the bluetooth has been turned on to continue
                        }
                        runOnUiThread(hideLoadingDialog);
                    }
                }, "ParkingMonitor->turnOnBluetooth").start();
            } else {
                // When Bluetooth is already on, the printer check runs at once instead of after
                // the enable thread.
                checkPrinters();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.bluetooth_device_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dismisses the Bluetooth dialog and then checks for a default printer, so the printer prompt
     * appears only after Bluetooth is up.
     */
    Runnable hideLoadingDialog = new Runnable() {
        @Override
        public void run() {
            dismissLoadingDialog();
            checkPrinters();
        }

    };

    private void checkPrinters() {
        // A missing default printer leads to the printer dialog, subject to the checks in
        // showAutoNewPrinterDialog.
        if (ApplicationSettings.getDefaultPrinter(this) == null) {
            showAutoNewPrinterDialog();
        }
    }

    private void hideSearchMessages() {
        // Hides all three search-state views together; they are assumed to be bound, which
        // initComponents does.
        searchLoadingMessage.setVisibility(View.GONE);
        searchNoResultsMessage.setVisibility(View.GONE);
        issueTicketTopButton.setVisibility(View.GONE);
    }

    private void showHideActionBarItems(boolean show) {
        // Search and settings items are shown or hidden together. The LPN adapter listener calls
        // this with whether the list is non-empty.
        showSearchItems(show);
        showSettingsHamburger(show);
    }

    private void showSearchItems(boolean show) {
        if (searchItem == null) return;
        searchItem.setVisible(show);
    }

    private void showSettingsHamburger(boolean show) {
        // The item is hidden first and shown again only if shouldToggleSettingsHamburger allows
        // it. For LPN-based zones or when no zone is set, it stays hidden whatever `show` is.
        if (settingsHamburger == null) return;
        toggleSettingHamburger(false);
        if (shouldToggleSettingsHamburger()) {
            toggleSettingHamburger(show);
        }
    }

    private boolean shouldToggleSettingsHamburger() {
        // A null zone is logged as an error and the method still returns false.
        if (currentZone == null) {
            PLog.e(TAG, new IllegalStateException("zone is null"));
        }
        return (settingsHamburger != null && currentZone != null
                && currentZone.type != Zone.zoneType.LPN_BASED);
    }

    private void toggleSettingHamburger(boolean show) {
        settingsHamburger.setVisible(show);
    }

    private void showAutoNewPrinterDialog() {

        // The printer prompt matters only when tickets are printed.
        if (!ApplicationSettings.getTicketingEnabled(getApplicationContext())) return;

        // On KitKat or later, when both N5Information checks pass, no printer prompt is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && N5Information.isServiceAvailable() && N5Information.isPlatformAvailable()) {
            return;
        }

        // The user can skip printer setup once, and that choice is remembered.
        if (!ApplicationSettings.getPrinterSetupSkipped(this)) {
            showNewPrinterDialog();
        }
    }

    private SearchView searchView;
    private ListView listView;
    public TextView zoneTextView, searchLoadingMessage, searchNoResultsMessage;
    private SpaceListAdapter dataAdapter;
    public TextView lastRefreshTextView;
    /**
     * Backing list for dataAdapter (passed to its constructor). Responses, PubNub messages and
     * removeExpired edit it in place and then push it back with updateList or
     * notifyDataSetChanged.
     */
    private java.util.ArrayList<Space> list;
    private TextView noSessionsView;
    /**
     * The one expanded space row, or null. The check-in, check-out, add-info and issue-ticket
     * buttons act on it.
     */
    private Space expandedSpace;
    private Vehicle expandedVehicle;
    private VehicleListAdapter vehicleDataAdapter;
    private String zoneName;
    /**
     * Holds both live vehicles and Permit entries; lookups use isPermit() to tell them apart.
     */
    private List<Vehicle> vehiclelist;
    private MenuItem searchItem;
    /**
     * True until enableMenu runs when a zone is opened; while true the monitor-actions menu does
     * nothing.
     */
    private boolean disableMenu = true;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout selectZoneView;
    private String operatorId;
    private String operatorUserId;
    /**
     * `first` makes the first timeUpdater pass after a zone change skip expiry; `refreshFirst`
     * makes the first refreshList call after startRefreshTimer skip the network.
     */
    private boolean first = true, refreshFirst = true;
    /**
     * A System.nanoTime value, compared only with later nanoTime readings in
     * updateLastUpdatedTime.
     */
    private long lastUpdatedtime;
    private CapturesRepository capturesRepository;
    private Button issueTicketTopButton;

    private boolean logOpsManMobileSearches;

    @Override
    protected void setupSlidingMenu(boolean hideSliderMenu) {
        // Always passes false to the superclass, whatever the argument is.
        super.setupSlidingMenu(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels * 80 / 100;
        // The right-side menu cannot be slid open until enableMenu runs after a zone is chosen.
        menu_2.setSlidingEnabled(false);
        menu_2.setOnClosedListener(menuCloseListener);
        selectZoneView = (FrameLayout) findViewById(R.id.select_zone_view);
        TextView title = (TextView) findViewById(R.id.select_zone_text);
        title.setText(getString(R.string.title_activity_select_task));

        // The controller gets this activity both as Context and as IParkingRightMenuListener, so
        // its filter callbacks come back to setFilter and setZoneFilterByPosition.
        mRightMenuController = new ParkingRightMenuController(this, this, getSlidingMenu());
        mRightMenuController.setupMenu();
    }

    /**
     * Closing the sliding menu also hides the "select zone" prompt.
     */
    SlidingMenuWrapper.OnClosedListener menuCloseListener = new SlidingMenuWrapper.OnClosedListener() {

        @Override
        public void onClosed() {
            hideSelectZoneView();
        }
    };

    public void hideSelectZoneView() {
        selectZoneView.setVisibility(View.GONE);
    }

    private void initComponents() {

        noSessionsView = (TextView) findViewById(R.id.no_sessions_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        listView = (ListView) findViewById(R.id.list_view);
        // A new list is created here and shared with dataAdapter just below; later code mutates it
        // rather than replacing it, so the adapter keeps the same instance.
        list = new java.util.ArrayList<Space>();
        vehiclelist = new ArrayList<Vehicle>();
        listView.setClickable(true);
        listView.setOnItemClickListener(listClickListener);
        // A pull-down counts as a manual refresh, which forces a trie rebuild on the next vehicle
        // load.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                mIsManualRefresh = true;
                refresh();

            }
        });
        dataAdapter = new SpaceListAdapter(ParkingMonitorActivity.this, R.layout.list_space_row, list);

        ServerCalls calls = ServerCalls.makeCommonInstance(this);
        // Placeholder adapter with zone id 0. handleZoneMenuClick replaces it for each LPN-based
        // zone.
        vehicleDataAdapter = new VehicleListAdapter(mContext, calls, 0, R.layout.list_vehicle_row, vehiclelist, isVehicleSightingsEnabled);
        zoneTextView = (TextView) findViewById(R.id.zone_name);
        zoneTextView.setText(zoneName);
        swapViewsButton = (ImageButton) findViewById(R.id.swap_view_button);
        swapViewsButton.setVisibility(View.GONE);
        lastRefreshTextView = (TextView) findViewById(R.id.last_refresh);
        // Sets the refresh baseline to now, and then starts the once-a-minute text update. Both
        // need lastRefreshTextView to be bound first.
        updateLastUpdatedTime(true);
        updateLastUpdatedText.run();
        manualRefreshLoader = (ProgressBar) findViewById(R.id.manual_refresh_loader);
        manualRefreshLoader.setVisibility(View.GONE);
        searchLoadingMessage = (TextView) findViewById(R.id.searchLoadingMessage);
        searchNoResultsMessage = (TextView) findViewById(R.id.searchNoResultsMessage);
        issueTicketTopButton = (Button) findViewById(R.id.lpn_issue_ticket_top);
        hideSearchMessages();
    }



    public void enableMenu() {
        // Called when a zone is opened; it unlocks the monitor-actions menu, right-menu sliding
        // and the up button.
        disableMenu = false;
        menu_2.setSlidingEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item and its SearchView are taken from the inflated menu. Later code uses
        // searchItem and searchView without null checks.
        getMenuInflater().inflate(R.menu.parking_monitor, menu);
        searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.filter));
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        int iconId = R.drawable.ic_action_search_inverse;
        int settingIconId = R.drawable.settings_inverse;
        // Theme values -1 and -2 choose between inverse and normal icons; any other value keeps
        // the inverse icons set above.
        int theme = ApplicationSettings.getTheme(this);
        switch (theme) {
            case -1:
                iconId = R.drawable.ic_action_search_inverse;
                settingIconId = R.drawable.settings_inverse;
                break;
            case -2:
                iconId = R.drawable.ic_action_search;
                settingIconId = R.drawable.settings;
                break;
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (Build.VERSION.SDK_INT > 12) {
            // When the search view is detached (the action view collapses), the query is cleared
            // and the list is refreshed so a filtered view does not persist.
            View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {

                @Override
                public void onViewDetachedFromWindow(View v) {
                    searchView.setQuery("", false);
                    refreshList();
                }

                @Override
                public void onViewAttachedToWindow(View v) {

                }
            };
            searchView.addOnAttachStateChangeListener(attachListener);
        }

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
            searchView.setOnQueryTextListener(queryTextListener);
        } else {
            PLog.e(TAG, "ERROR: The searchView object is null");
        }

        menu.findItem(R.id.menu_search).setIcon(iconId);

        // With global monitoring the actions item is removed, settingsHamburger stays null, and
        // showSettingsHamburger returns early.
        if (!ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext())) {
            settingsHamburger = menu.findItem(R.id.menu_monitor_actions);
            settingsHamburger.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            settingsHamburger.setIcon(settingIconId);
        } else {
            menu.removeItem(R.id.menu_monitor_actions);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every keystroke re-filters the current list. The return value is always true.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            boolean filtered = true;

            if (s != null) {
                if (lastScannedBundle != null) {
                    // With no "lpn" key, the fixed fallback string is compared instead.
                    String oldLpn = lastScannedBundle.getString("lpn", "_:!!:_");
                    if (!oldLpn.equals(s)) {
                        lastScannedBundle = null;
                    }
                }

                // Non-empty queries are recorded with the current zone id, or -1 when no zone is
                // set.
                if (logOpsManMobileSearches && !s.isEmpty()) {
                    int zoneId = (currentZone != null) ? currentZone.getId() : -1;
                    officerTrackingRepository.saveLpnSearch(s, operatorUserId, zoneId, isFuzzyMatchingEnabled);
                }

                filter(s, false);
            }

            return filtered;
        }


        @Override
        public boolean onQueryTextSubmit(String s) {
            if (s != null) {
                filter(s, false);
            }

            return true;
        }

    };

    /**
     * LPN zones filter the vehicle adapter. Every other case, including a null zone, filters
     * spaces and first deselects the right-menu zone filters so both filters do not apply at once.
     */
    private void filter(String query, boolean pubnub) {
        try {
            if (currentZone != null && currentZone.type == Zone.zoneType.LPN_BASED) {
                filterLPN(query, pubnub);
            } else {
                mRightMenuController.deselectAllRightMenuItems();
                filterSpace(query, pubnub);
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
    }

    /**
     * Filters vehicles and, when a user search finds nothing, reloads and searches once more.
     * Example: typing "ABC123" gives count 0, so redoFilter becomes 1 and refreshList reloads;
     * displayVehicleList then sets fromLastResortLookup and filters again. If the count is still
     * 0, the else branch shows the issue-ticket button or the no-results text.
     */
    private void filterLPN(String query, boolean pubnub) {
        Filter.FilterListener listener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count > 0) {
                    noSessionsView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                // PubNub-driven filters leave the messages alone when nothing matches, so a live
                // update does not clear a result the user is reading.
                if (!pubnub || (pubnub && count != 0)) {
                    hideSearchMessages();
                }
                // An empty query that leaves exactly one row also triggers a reload, but without
                // showing the loading message.
                boolean firstIsEmpty = (count == 1 && !fromLastResortLookup && !pubnub && query.equals(""));
                if (((count == 0) && !fromLastResortLookup && !pubnub) || firstIsEmpty) {
                    if (firstIsEmpty == false) {
                        noSessionsView.setVisibility(View.GONE);
                        searchLoadingMessage.setVisibility(View.VISIBLE);
                    }
                    // refreshList skips the network if refreshFirst is still set, so the reload
                    // happens only after the first refresh tick has cleared that flag.
                    redoFilter++;
                    updateLastUpdatedTime(true);
                    refreshList();
                } else {
                    fromLastResortLookup = false;
                    // Second empty result: with meter check enabled an issue-ticket shortcut
                    // appears; otherwise the no-results text appears.
                    if (count == 0) {
                        noSessionsView.setVisibility(View.GONE);
                        if (OperatorSetting.isMeterCheckEnabled(getApplicationContext())) {
                            issueTicketTopButton.setVisibility(View.VISIBLE);
                        } else {
                            searchNoResultsMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        if (!pubnub) {
            hideSearchMessages();
        }
        // The query is normalized before filtering, so the text typed and the stored plates are
        // compared in the same form.
        vehicleDataAdapter.getFilter().filter(PPStringUtils.normalizeLPN(query.toString()), listener);
    }

    /**
     * Space filtering only shows the list when something matches. It never reloads and never shows
     * the no-results message.
     */
    private void filterSpace(String query, boolean pubnub) {
        PLog.i(TAG, "Filtering space from: " + query);
        Filter.FilterListener listener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count > 0) {
                    listView.setVisibility(View.VISIBLE);
                }
            }
        };

        hideSearchMessages();
        // The "s" prefix marks a space search; setZoneFilterByPosition sends "z" plus a zone id
        // through the same filter, so the two kinds of constraint differ in their first character.
        dataAdapter.getFilter().filter("s" + query, listener);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs whenever the menu is invalidated; for example, handleZoneMenuClick calls
        // invalidateOptionsMenu on each zone change.
        MenuItem item = menu.findItem(R.id.menu_scan);
        MenuItem lprItem = menu.findItem(R.id.menu_hhlpr);

        item.setVisible(barcodeScanningRepository.cameraBarcodeScanningEnabled());
        lprItem.setVisible(OperatorSetting.getBooleanOperatorSetting(this, "omm_enable_hhlpr", false));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            toggle(256);
        } else if (id == R.id.menu_monitor_actions) {
            // Despite its name, this variable holds the global-monitoring flag. The actions menu
            // opens only when global monitoring is off and a zone has enabled the menu.
            boolean disabledMonitoring = ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext());
            if (!disabledMonitoring && !disableMenu) {
                toggle(4096);
            }
        } else if (id == R.id.menu_scan) {
            // The search is cleared before scanning so the scan result is not combined with an old
            // query. The result comes back through observeScannedBarcode.
            clearSearchView();
            barcodeScanningRepository.initiateCameraScan(this);
        } else if (id == R.id.menu_hhlpr) {
            clearSearchView();

            Intent lprIntent = new Intent(this, LprActivity.class);
            // CLEAR_TOP reuses an existing LprActivity in the back stack instead of stacking
            // another.
            lprIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(lprIntent);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks the scanned plate up in vehiclelist, ignoring case and counting permits too. A known
     * plate is typed into the search, which filters to it through onQueryTextChange; an unknown
     * plate opens ticketing pre-filled from the scan.
     */
    private void handleScan(BarcodeScan scan) {
        String lpn = scan.getLpn();
        boolean lpnExistsInList = false;

        for (int i = 0; i < vehiclelist.size(); i++) {
            String vLpn = vehiclelist.get(i).getLPN();
            if (vLpn.equalsIgnoreCase(lpn)) {
                lpnExistsInList = true;
                break;
            }
        }

        if (!lpnExistsInList) {
            Intent ticketingIntent = new Intent(this, TicketingActivity.class);
            ticketingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ticketingIntent.putExtras(barcodeScanningRepository.buildAutoFillBundle(scan));
            startActivity(ticketingIntent);
        } else {
            searchView.setQuery(lpn, false);
        }
    }

    protected void handleZoneIdMenuClick(int zoneId) {
        // Linear search over mZoneList; if no zone has this id, nothing happens.
        for (Zone zone : mZoneList) {
            if (zone.getId() == zoneId) {
                handleZoneMenuClick(zone, ZONE_CHANGE_TYPE_MENU_CLICK);
                return;
            }
        }
    }

    /**
     * Switches the screen to a zone: it updates the toolbar, the buttons and the swap button,
     * stops both timers, and starts a fresh fetch. The display method for that fetch restarts the
     * timers, so stopping them here prevents two sets from running.
     */
    private void handleZoneMenuClick(Zone zone, int zoneChangeType) {
        if (zone == null) {
            PLog.e(TAG, "Zone is null in ParkingMonitorActivity.handleZoneMenuClick()");
            return;
        }
        mHasZones = true;
        // Invalidating the menu re-runs onPrepareOptionsMenu, so the scan and LPR items are
        // re-evaluated for the new zone.
        invalidateOptionsMenu();
        if (menu_2.isBehindShowing()) {
            toggleDelay(256);
        }
        // The captures repository receives the print name before the zone is assigned here.
        capturesRepository.setCurrentZoneName(zone.getPrintName());
        selectZoneView.setVisibility(View.GONE);
        enableMenu();
        currentZone = zone;
        mRightMenuController.setCurrentZone(currentZone);
        PLog.i(TAG, "handleZoneMenuClick - " + (zoneChangeType == ZONE_CHANGE_TYPE_MENU_CLICK ? "From Menu Click" : "From Swap Button Click") + " - current zone = " + currentZone.getPrintName() + " - last zone = " + (lastZone == null ? "null" : lastZone.getPrintName()));

        swapViewsButton.setVisibility(View.GONE);
        // A non-zero mapped zone id offers the swap button. After a swap it is also offered when
        // the last zone can serve as the way back.
        if (currentZone.getMappedToZoneId() != 0) {
            swapViewsButton.setVisibility(View.VISIBLE);
        } else if (zoneChangeType == ZONE_CHANGE_TYPE_SWAP_ZONE && getMappedToZone(getZonesFromApplicationSettings(), true) != null) {
            // show swap button when menu zone click on current zone is mapped back to last zone
            swapViewsButton.setVisibility(View.VISIBLE);
        }
        String zoneNumber = currentZone.getId() + "";
        zoneName = currentZone.toString();
        ActionBar toolbar = getSupportActionBar();
        toolbar.setTitle(zoneName);

        Button multiCheckIn = (Button) findViewById(R.id.multiCheckin);
        Button multiCheckOut = (Button) findViewById(R.id.multiCheckout);
        Button lpnIssueTicket = (Button) findViewById(R.id.lpn_issue_ticket);
        Button lpnCheckIn = (Button) findViewById(R.id.lpn_checkin);
        zoneTextView.setText(zoneName);
        stopRepeatingTask();
        stopRefreshTimer();
        // Resetting these flags makes the first expiry pass and the first refresh tick after the
        // new load do nothing, so the freshly loaded data is not counted down or reloaded at once.
        first = true;
        refreshFirst = true;
        mRightMenuController.resetSelectedFilter();
        // Only SPACE_BASED and LPN_BASED are handled; for any other type the list keeps its
        // previous adapter and nothing is fetched.
        switch (zone.type) {
            case SPACE_BASED:
                currentZoneType = CurrentZoneType.SPACE;
                listView.setAdapter(dataAdapter);
                getSpaces(zoneNumber);
                // The adapter needs to know whether per-space check-in and check-out are allowed
                // in this zone.
                dataAdapter.setZoneCheckinEnabled(this.currentZone.isCheckInEnabled);
                dataAdapter.setZoneCheckoutDisabled(this.currentZone.isMonitorspacebasedactiveonly());
                if (this.currentZone.isMonitorspacebasedactiveonly()) {
                    multiCheckOut.setVisibility(View.GONE);
                } else {
                    multiCheckOut.setVisibility(View.VISIBLE);
                }
                if (this.currentZone.isCheckInEnabled) {
                    multiCheckIn.setVisibility(View.VISIBLE);
                } else {
                    multiCheckIn.setVisibility(View.GONE);
                }


                lpnIssueTicket.setVisibility(View.GONE);
                lpnCheckIn.setVisibility(View.GONE);
                // In active-only zones both multi-select buttons end up hidden, whatever
                // isCheckInEnabled says.
                if (zone.isMonitorspacebasedactiveonly()) {
                    multiCheckIn.setVisibility(View.GONE);
                }
                break;
            case LPN_BASED:
                currentZoneType = CurrentZoneType.LPN;
                ServerCalls calls = ServerCalls.makeCommonInstance(this);
                // The old adapter's listeners are cleared before it is replaced so it stops
                // posting to this activity.
                if (vehicleDataAdapter != null) {
                    vehicleDataAdapter.clearListeners();
                }
                // A new adapter is built for each LPN zone with that zone's id, sharing the same
                // vehiclelist instance.
                vehicleDataAdapter = new VehicleListAdapter(mContext, calls, this.currentZone.getId(), R.layout.list_vehicle_row, vehiclelist, isVehicleSightingsEnabled);
                // Whenever the adapter reports a new list size, the search and settings items are
                // shown only if the list is non-empty. runOnResume is used because the listener
                // can fire while the screen is not resumed.
                vehicleDataAdapter.addListener(listSize -> runOnResume(() -> showHideActionBarItems(listSize > 0)));

                listView.setAdapter(vehicleDataAdapter);

                // fromRefresh=false lets displayVehicleList start the timers; mBuildTrie forces a
                // full trie build for the new zone.
                fromRefresh = false;
                mBuildTrie = true;
                getVehicles(zoneNumber);
                multiCheckIn.setVisibility(View.GONE);
                multiCheckOut.setVisibility(View.GONE);
                mRightMenuController.resetRightMenu();
                // The issue-ticket button appears if either ticketing or meter check is on, since
                // both flows start from it.
                if (ApplicationSettings.getTicketingEnabled(getApplicationContext()) || OperatorSetting.isMeterCheckEnabled(getApplicationContext())) {
                    lpnIssueTicket.setVisibility(View.VISIBLE);
                } else {
                    lpnIssueTicket.setVisibility(View.GONE);
                }
                if (this.currentZone.isCheckInEnabled) {
                    lpnCheckIn.setVisibility(View.VISIBLE);
                } else {
                    lpnCheckIn.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Appends matching local permits to vehiclelist. With global permitting the search uses zone
     * 0; otherwise it uses the current zone id, or -1 when no zone is set. Nothing is added when
     * permitting is off or nothing matches.
     */
    private void showPermits(String filter) {
        if (ApplicationSettings.getPermittingEnabled(getApplicationContext())) {
            PPDatabaseManager ppDatabaseManager = new PPDatabaseManager(this);
            String operatorId = ApplicationSettings.getOperatorId(getApplicationContext());
            List<Permit> permits;
            if (ApplicationSettings.getGlobalPermittingCheck(getApplicationContext())) {
                permits = ppDatabaseManager.searchPermits(filter, 0, operatorId);
            } else {
                int zoneId = (currentZone != null) ? currentZone.getId() : -1;
                permits = ppDatabaseManager.searchPermits(filter, zoneId, operatorId);
            }
            if (permits.size() > 0) {
                vehiclelist.addAll(permits);
                updateVehicles();
            }
            // The database manager is opened and closed within this call.
            ppDatabaseManager.close();
        }
    }

    private void getSpaces(String zoneId) {
        PLog.i(TAG, "Selected zone to fetch spaces - zone id - " + zoneId);
        showLoadingDialog(getString(R.string.loading_spaces) + "...");
        // No request is made without an operator id. The reply comes back through handleResponse
        // as GETSPACES.
        if (operatorId != null) {
            ServerCalls.makeCommonInstance(this).getSpaces(operatorId, operatorUserId, zoneId, ApplicationSettings.getSessionKey(this), null);
        }
    }

    private void getVehicles(String zoneId) {
        PLog.i(TAG, "Selected zone to fetch vehicles - zone id - " + zoneId);
        showLoadingDialog(getString(R.string.loading_vehicles) + "...");
        if (operatorId != null) {
            // The reply arrives in handleResponse as GETVEHICLES and is shown by
            // displayVehicleList.
            ServerCalls.makeCommonInstance(this).getVehicles(operatorId, operatorUserId, zoneId, ApplicationSettings.getSessionKey(this), null);
        }
    }

    @Override
    public void handleResponse(JSONObject response, ServerCalls.CallType type) {
        // The manual-refresh spinner is hidden on every reply, whatever its type.
        manualRefreshLoader.setVisibility(View.GONE);
        switch (type) {
            case GETSPACES:
                displaySpaceList(response);
                break;
            case GETVEHICLES:
                displayVehicleList(response);
                break;
            case CHECK_IN:
                checkInResponse(response);
                break;
            case CHECK_OUT:
                checkOutResponse(response);
                break;
            case ADD_LPN:
                addLPNResponse(response);
                break;
            case REFRESH:
                refreshSpaces(response);
                break;
            case CHECKIN_LPN:
                checkInLPNResponse(response);
                break;
            case LOGOUT:
                logoutResponse(response);
                break;
            case MARK_PERMIT:
                markPermitResponse(response);
                break;
            case UNMARK_PERMIT:
                unmarkPermitResponse(response);
                break;
            case MARK_VEHICLE_SIGHTING:
                markVehicleSightingResponse(response);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleError(Throwable error, String content) {
        PLog.e(TAG, "ParkingMonitorActivity handleError - " + (error != null ? error.getMessage() : "") + " - " + content, new IOException(error));
        noSessionsView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        dismissLoadingDialog();
    }

    @Override
    public void handleTimeout(ServerCalls.CallType callType) {
        super.handleTimeout(callType);
        PLog.e(TAG, "ParkingMonitorActivity handleTimeout" + (callType != null ? " - " + callType.toString() : ""));
        dismissLoadingDialog();

        // Only with this operator setting does a timeout clear the shown data and show a dialog;
        // otherwise the old data stays on screen.
        if (OperatorSetting.getBooleanOperatorSetting(this, "hard_timeout_message_opsmanmobile", false)) {
            manualRefreshLoader.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            switch (callType) {
                case GETSPACES:
                case REFRESH:
                    showTimeoutDialog();
                    if (list != null) {
                        list.clear();
                        dataAdapter.updateList(list);
                    }
                    break;
                case GETVEHICLES:
                    showTimeoutDialog();
                    if (vehiclelist != null) {
                        vehiclelist.clear();
                        updateVehicles();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void logoutResponse(JSONObject response) {
        try {
            // A reply that arrives after the screen started closing is ignored, so no dialog is
            // shown on a finishing activity.
            if (isFinishing()) {
                return;
            }
            if (response.getInt("status") == 200) {
                // Remember-me, password and session key are cleared before going to login, so the
                // user is not logged back in automatically.
                ApplicationSettings.setRememberMe(this, false);
                ApplicationSettings.setPassword(this, null);
                ApplicationSettings.setSessionKey(this, null);
                // Lets onDestroy dismiss the loading dialog, since finish() runs while it is still
                // showing.
                loading = true;
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                ViewUtils.alert(this, "Error", "Logout failed");
                dismissLoadingDialog();
            }
        } catch (Exception e) {
            if (isFinishing()) {
                return;
            }
            dismissLoadingDialog();
            PLog.logException(TAG, e);
            ViewUtils.alert(this, "Error", "Logout failed");
        }
    }

    /**
     * Adds the checked-in vehicle from the first element of "data", unless a non-permit vehicle
     * with the same id is already listed.
     */
    private void checkInLPNResponse(JSONObject response) {
        dismissLoadingDialog();
        try {
            if (response.getInt("status") == 200) {
                PLog.i(TAG, "Check In Response Successful");
                if (response.has("data")) {
                    JSONObject data = response.getJSONArray("data").getJSONObject(0);
                    int vehicleId = data.getInt("vehicleid");
                    String lpn = data.getString("lpn");
                    String state = data.getString("stateabbreviation");
                    // The expiration is stored as a string of the integer seconds value.
                    String expiration = "" + data.getInt("expirationtimeinsecs");
                    String exitTime = data.getString("exittime");
                    String entryTime = data.getString("entrytime");
                    String rateName = "";
                    // The rate name is read only with global monitoring; otherwise it stays empty.
                    if (ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext())) {
                        rateName = data.getString("ratename");
                    }
                    Vehicle vehicle = new Vehicle(vehicleId, lpn, expiration, rateName, state, exitTime, entryTime, false, 0, isVehicleSightingsEnabled, "");
                    String parkerEntryId = "0";
                    if (data.has("parkerentryid")) {
                        vehicle.setParkerEntryId(data.getString("parkerentryid"));
                        parkerEntryId = data.getString("parkerentryid");
                    }
                    // findVehicle matches on vehicle id here (not -1), so a repeated check-in of a
                    // listed vehicle does not add a duplicate row.
                    if (findVehicle(vehicleId, parkerEntryId) == null) {
                        vehiclelist.add(vehicle);
                    }
                    updateVehicles();
                    noSessionsView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            } else {
                ViewUtils.alert(this, "Error", "Checkin Failed");
                PLog.e(TAG, "Check In Response Unsuccessful - " + response.toString());
            }

        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
    }

    /**
     * For each returned space whose expiration is 0, the matching row in `list` is marked inactive
     * and its expiration and plate are cleared. Example: a reply listing space 42 with
     * expirationtimeinsecs 0 clears row 42; space ids not in `list` are skipped.
     */
    private void checkOutResponse(JSONObject response) {
        dismissLoadingDialog();
        try {
            if (response.getInt("status") == 200) {
                PLog.i(TAG, "Check Out Response Successful");
                JSONObject data = response.getJSONArray("data").getJSONObject(0);
                JSONArray locationSpaces = data.getJSONArray("locations_spaces");
                if (locationSpaces.length() > 0) {
                    JSONObject locationSpace = locationSpaces.getJSONObject(0);
                    JSONArray spaces_json = locationSpace.getJSONArray("spaces");

                    for (int i = 0; i < spaces_json.length(); i++) {
                        JSONObject spacejson = spaces_json.getJSONObject(i);
                        int expirationTime = spacejson.getInt("expirationtimeinsecs");
                        if (expirationTime == 0) {
                            int spaceId = spacejson.getInt("id");
                            int curSpace = -1;
                            for (int j = 0; j < list.size(); j++) {
                                if (spaceId == list.get(j).getSpaceId()) {
                                    curSpace = j;
                                    break;
                                }
                            }
                            if (curSpace != -1) {
                                list.get(curSpace).isActive = false;
                                list.get(curSpace).setExpirationTime("");
                                list.get(curSpace).setActivelpn(null);
                            }
                        }
                    }
                    PLog.i(TAG, "SpaceListAdapter - refresh() is about to be called in checkOutResponse");
                    dataAdapter.updateList(list);
                    // reFilter re-applies the current filter so rows that changed state are shown
                    // or hidden correctly.
                    dataAdapter.reFilter();
                }
            } else {
                PLog.e(TAG, "Check Out Response Unsuccessful - " + response.toString());
            }

        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
    }

    /**
     * Marks the space from the reply as active with the added plate; an unknown space id changes
     * nothing, but the adapter is still notified.
     */
    private void addLPNResponse(JSONObject response) {
        dismissLoadingDialog();

        try {

            if (response.getInt("status") == 200) {
                JSONObject addLPNObject = response.getJSONObject("data");
                String lpn = addLPNObject.getString("lpn");
                Space s = this.findSpace(addLPNObject.getInt("spaceid"));
                if (s != null) {
                    s.isActive = true;
                    s.setActivelpn(lpn);
                }
                dataAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
    }

    /**
     * Updates every space in "data". The countdown is taken from parkingdurationinsecs, while
     * expirationtimeinsecs "0" only decides that a space is left unchanged.
     */
    private void checkInResponse(JSONObject response) {
        dismissLoadingDialog();
        try {
            if (response.getInt("status") == 200) {
                int length = response.getJSONArray("data").length();
                for (int i = 0; i < length; i++) {
                    JSONObject checkinObject = response.getJSONArray("data").getJSONObject(i);
                    String expirationTime = checkinObject.getString("parkingdurationinsecs");
                    String entryTime = checkinObject.getString("entrytime");
                    String exitTime = checkinObject.getString("exittime");
                    Space s = this.findSpace(checkinObject.getInt("spaceid"));

                    if (s != null) {
                        if (!checkinObject.getString("expirationtimeinsecs").equals("0")) {
                            s.isActive = true;
                            s.setExpirationTime(expirationTime);
                            s.setExittime(exitTime);
                            s.setEntryTime(entryTime);
                            s.setActivelpn(null);
                        }
                    }
                }
                dataAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }

    /**
     * Timed refresh for space zones; it always resets the refresh baseline and stops the swipe
     * spinner, even on a failed reply.
     */
    private void refreshSpaces(JSONObject response) {
        updateLastUpdatedTime(true);
        swipeRefreshLayout.setRefreshing(false);
        try {
            hideSearchMessages();
            if (response.getInt("status") == 200) {

                // Active-only zones, or a list still empty, are rebuilt from the reply. Otherwise
                // known spaces are updated in place, and spaces in the reply that are not listed
                // are skipped.
                JSONArray spaceList = response.getJSONObject("data").getJSONArray("spaces");
                int length = spaceList.length();

                /* Rebuild the list when only active spaces are monitored or nothing is loaded yet */
                if (currentZone.monitorspacebasedactiveonly || dataAdapter.isEmpty() ) {
                    if (list != null) {
                        list.clear();
                    }

                    for (int i = 0; i < length; i++) {
                        JSONObject spaceObj = spaceList.getJSONObject(i);
                        Space s = new Space(spaceObj);

                        list.add(s);
                    }

                    PLog.i(TAG, "SpaceListAdapter - refresh() is about to be called in refreshSpaces");
                    dataAdapter.updateList(list);
                }
                /* Otherwise update the existing spaces in place */
                else {
                    for (int i = 0; i < length; i++) {
                        JSONObject spaceObj = spaceList.getJSONObject(i);
                        Space s = this.findSpace(spaceObj.getInt("id"));

                        if (s != null) {
                            String expirationTime = spaceObj.getString("expirationtimeinsecs");
                            String lpn = spaceObj.getString("activelpn");
                            // Expiration "0" marks the space free and clears its plate; any other
                            // value marks it active with the new expiration and plate.
                            if (expirationTime.equals("0")) {
                                if (s != null) {
                                    s.isActive = false;
                                    s.setActivelpn(null);
                                }
                            } else {
                                if (s != null) {
                                    s.isActive = true;
                                    s.setExpirationTime(expirationTime);
                                    s.setActivelpn(lpn);
                                }
                            }
                            // "occupied" comes as a string and is parsed; a non-numeric value
                            // throws and ends the update in the catch below.
                            s.setOccupancy(Integer.parseInt(spaceObj.getString("occupied")));
                        }
                    }
                }

                dataAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
    }

    /**
     * Full load for a space zone: the list is cleared, rebuilt from the reply, and the right menu
     * gets one filter per distinct zone name. The timers start only on status 200, and the loading
     * dialog is dismissed in every case.
     */
    private void displaySpaceList(JSONObject response) {
        updateLastUpdatedTime(true);
        if (list != null) {
            list.clear();
            PLog.i(TAG, "SpaceListAdapter - refresh() is about to be called in displaySpaceList 1");
            // The cleared list is pushed to the adapter at once so old rows disappear even if
            // parsing fails below.
            dataAdapter.updateList(list);
        }
        try {
            listView.setVisibility(View.VISIBLE);
            noSessionsView.setVisibility(View.GONE);
            if (response.getInt("status") == 200) {
                JSONArray spaceList = response.getJSONObject("data").getJSONArray("spaces");
                int length = spaceList.length();
                this.filterZoneIdsList.clear();
                ArrayList<String> zonesList = new ArrayList<String>();
                mRightMenuController.resetRightMenu();

                for (int i = 0; i < length; i++) {
                    JSONObject spaceObj = spaceList.getJSONObject(i);
                    int zoneId = spaceObj.getInt("zone_id");
                    String zoneName = spaceObj.getString("zonename");
                    Space s = new Space(spaceObj);

                    // Only the first space seen for each zone adds an entry, so filterZoneIdsList
                    // and the menu names stay aligned by index.
                    if (!doesZoneIdExistsInFilterList(zoneId)) {
                        this.filterZoneIdsList.add(zoneId);
                        zonesList.add(zoneName);
                    }

                    list.add(s);
                }

                PLog.d(TAG, "subzones list: " + zonesList.toString());
                mRightMenuController.updateRightMenuFilters(zonesList);

                PLog.i(TAG, "SpaceListAdapter - refresh() is about to be called in displaySpaceList 2");
                dataAdapter.updateList(list);
                // The numeric keyboard is set first and replaced with capital letters only for
                // zones with alphanumeric space numbers.
                searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (currentZone.areSpacesAlphaNumeric()) {
                    searchView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }
                // Timers start only after a successful load; handleZoneMenuClick stopped them
                // before the fetch.
                startRepeatingTask();
                startRefreshTimer();
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
            PLog.e(TAG, e);
        } finally {
            dismissLoadingDialog();
        }
    }

    /**
     * Linear scan over the distinct ids collected so far; the list holds one entry per zone, so it
     * stays short.
     */
    private boolean doesZoneIdExistsInFilterList(int zoneId) {
        boolean doesExist = false;

        for (int i = 0; i < this.filterZoneIdsList.size(); i++) {
            if (zoneId == this.filterZoneIdsList.get(i)) {
                doesExist = true;
                break;
            }
        }

        return doesExist;
    }

    private void setVehicleDisplay() {
        // An empty adapter shows the no-sessions view and hides the search and settings items.
        if (vehicleDataAdapter.getCount() == 0) {
            noSessionsView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            showHideActionBarItems(vehicleDataAdapter.getCount() > 0);
        } else {
            noSessionsView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Full load for an LPN zone or a global refresh. It rebuilds vehiclelist from the short-keyed
     * reply entries, sorts them by plate, appends local permits, and re-applies the search. On the
     * first load it also starts the timers, and it rebuilds the fuzzy trie when needed.
     */
    private void displayVehicleList(JSONObject response) {
        swipeRefreshLayout.setRefreshing(false);
        updateLastUpdatedTime(true);

        if (vehiclelist != null) {
            vehiclelist.clear();
        }

        try {
            // A collection is requested after the old vehicle list is dropped; a failure is only
            // logged.
            System.gc();
        } catch (Exception e) {
            PLog.e(TAG, "GC Failed");
            PLog.logException(TAG, e);
        }

        try {
            if (response.getInt("status") == 200) {
                noSessionsView.setVisibility(View.GONE);
                hideSearchMessages();
                // A reply without "vehicles" is treated as an empty list rather than an error.
                boolean hasEntries = response.getJSONObject("data").has("vehicles");

                JSONArray vehicleArray = (hasEntries) ? response.getJSONObject("data").getJSONArray("vehicles") : new JSONArray();
                int length = vehicleArray.length();

                List<Vehicle> vehiclesList = new ArrayList<Vehicle>();

                for (int i = 0; i < length; i++) {
                    JSONObject v = vehicleArray.getJSONObject(i);
                    int vehicleId;
                    // An empty "v" gets the fixed id 99999999; a value that is not a number gets
                    // id 0.
                    if (v.getString("v").equals("")) {
                        vehicleId = 99999999;
                    } else {
                        try {
                            vehicleId = Integer.parseInt(v.getString("v"));
                        } catch (Exception e) {
                            PLog.e(TAG, "Error parsing vehicle ID... setting ID to 0.", e);
                            vehicleId = 0;
                        }
                    }
                    // Entries whose plate is blank after trimming are skipped, so every listed
                    // vehicle has a plate to filter on.
                    String lpn = v.getString("n");

                    // skip entry if lpn is empty
                    if (lpn.trim().isEmpty()) {
                        continue;
                    }

                    String expirationTime = v.getString("ex");
                    String rateName = v.getString("r");
                    String state = v.getString("s");
                    String exitTime = v.getString("xt");
                    String entryTime = v.getString("et");
                    Boolean hidden = false;
                    String parkerEntryId = v.getString("pe");
                    // "h" is optional; without it the vehicle is not hidden.
                    if (v.has("h")) {
                        hidden = v.getBoolean("h");
                    }
                    Vehicle vehicle = new Vehicle(vehicleId, lpn, expirationTime, rateName, state, exitTime, entryTime, hidden, 0, isVehicleSightingsEnabled, parkerEntryId);

                    // A missing or non-integer "zi" is logged and the vehicle keeps its default
                    // zone instead of being dropped.
                    try {
                        vehicle.setZoneId(v.getInt("zi"));
                    } catch (Exception e) {
                        PLog.e(TAG, "displayVehicleList - Unable to get zone id from vehicle JSON object!", e);
                    }

                    if (v.has("pe")) {
                        vehicle.setParkerEntryId(v.getString("pe"));
                    }

                    vehiclesList.add(vehicle);
                }

                final Comparator<Vehicle> sortByLpnComparator = new Comparator<Vehicle>() {
                    @Override
                    public int compare(Vehicle vehicle, Vehicle vehicle2) {
                        // Plain String.compareTo, so the order is case-sensitive and by character
                        // code: "AB9" sorts before "ABC", and "Z1" before "a1".
                        return vehicle.getLPN().compareTo(vehicle2.getLPN());
                    }
                };

                Collections.sort(vehiclesList, sortByLpnComparator);
                vehiclelist.addAll(vehiclesList);

                // Permits are added after the sorted vehicles and are not sorted with them.
                showPermits("");

                // The list is hidden before the adapter update; the branches below decide when it
                // is shown again.
                listView.setVisibility(View.GONE);
                updateVehicles();

                // Timers start only for loads not triggered by refresh(), so the periodic refresh
                // does not stack another set of timers.
                if (!fromRefresh) {
                    startRepeatingTask();
                    startRefreshTimer();
                }
                String val = searchView.getQuery().toString();
                // A load triggered by an empty search runs the filter once more as a last-resort
                // lookup instead of showing the whole list.
                if (redoFilter > 0) {
                    redoFilter--;
                    fromLastResortLookup = true;
                    filter(val, false);
                } else {
                    hideSearchMessages();
                    if (!val.isEmpty()) {
                        filter(val, false);
                    } else {
                        noSessionsView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }

                showHideActionBarItems(vehicleDataAdapter.getCount() > 0);

            } else {
                // For a non-200 reply the vehicle list stays empty apart from local permits
                // matching the current query.
                showPermits(searchView.getQuery().toString());
                updateVehicles();
                if (!fromRefresh) {
                    startRepeatingTask();
                    startRefreshTimer();
                }
                hideSearchMessages();
                setVehicleDisplay();
            }
            if(isFuzzyMatchingEnabled) {
                // The trie is rebuilt only after a zone change or a manual refresh; timed
                // refreshes keep the existing trie.
                if (mBuildTrie || mIsManualRefresh) {
                    // The bulk insert task is launched before the insert thread is restarted, so
                    // later single inserts go to a fresh thread.
                    new TrieBulkInsertTask(vehiclelist, fuzzyCharacterMappings).execute();
                    restartTrieTaskThread();
                    mBuildTrie = false;
                    mIsManualRefresh = false;
                }
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        } finally {
            dismissLoadingDialog();
        }
    }

    /**
     * The same vehiclelist instance is handed to the adapter and to capturesRepository after every
     * change.
     */
    private void updateVehicles() {
        vehicleDataAdapter.updateList(vehiclelist);
        vehicleDataAdapter.notifyDataSetChanged();
        capturesRepository.setZoneParkingRights(vehiclelist);
    }

    /**
     * Shows the result of marking a permit. is_violation 0 shows an information dialog; 1 offers
     * to issue a ticket for the vehicle in "vehicle_info"; any other value, or an empty message,
     * shows nothing. Non-200 replies show the message as an error.
     */
    private void markPermitResponse(JSONObject response) {
        try {
            String message = response.getString("message");
            if (response.getInt("status") == 200) {
                int isViolation = response.getInt("is_violation");
                String title = response.getString("title");
                // A missing title would make getString throw; only a blank one is replaced with
                // "Alert".
                if (title == null || title.trim().isEmpty()) {
                    title = "Alert";
                }
                if (!message.isEmpty() && isViolation == 0) {
                    AlertDialog dialog = new AlertDialog.Builder(ParkingMonitorActivity.this)
                            .setMessage(message)
                            .setTitle(title)
                            .setPositiveButton("OK", null)
                            .setCancelable(true)
                            .create();
                    dialog.show();
                } else if (!message.isEmpty() && isViolation == 1) {
                    AlertDialog dialog = new AlertDialog.Builder(ParkingMonitorActivity.this)
                            .setMessage(message)
                            .setTitle(title)
                            .setPositiveButton("Issue Ticket", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Bundle lpnParams = new Bundle();
                                    // If the vehicle fields cannot be read, the click is logged
                                    // and the dialog stays open without opening ticketing.
                                    try {
                                        JSONObject vehicle = response.getJSONObject("vehicle_info");
                                        lpnParams.putInt("stateId", vehicle.getInt("state_id"));
                                        lpnParams.putInt("plateTypeId", vehicle.getInt("plate_type_id"));
                                        lpnParams.putString("stateAbbr", vehicle.getString("stateabbreviation"));
                                        lpnParams.putString("lpn", vehicle.getString("licenseplatenumber").toUpperCase(new Locale("en_US")));
                                    } catch (Exception e) {
                                        PLog.e(TAG, e);
                                        return;
                                    }
                                    mParkingHelper.openTicketingActivity(lpnParams, currentZone, expandedSpace);
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setCancelable(true)
                            .create();
                    dialog.show();
                }
            } else {
                AlertDialog dialog = new AlertDialog.Builder(ParkingMonitorActivity.this)
                        .setMessage(message)
                        .setTitle("Error")
                        .setPositiveButton("OK", null)
                        .setCancelable(true)
                        .create();
                dialog.show();
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
            PLog.e(TAG, e);
        }
    }

    private void unmarkPermitResponse(JSONObject response) {
        try {
            // Only failures are reported; a successful unmark changes nothing on screen.
            if (response.getInt("status") != 200) {
                AlertDialog dialog = new AlertDialog.Builder(ParkingMonitorActivity.this)
                        .setMessage("Failed to clear recent permit marks")
                        .setTitle("Error")
                        .setPositiveButton("OK", null)
                        .setCancelable(true)
                        .create();
                dialog.show();
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
            PLog.e(TAG, e);
        }
    }

    private void markVehicleSightingResponse(JSONObject response) {
        PLog.i("Mark Vehicle Sighting Response: " + response.toString());
    }

    @Override
    public void selectAll() {
        // Every space in `list` is checked, including rows hidden by the current filter.
        ListIterator<Space> iterator = list.listIterator();
        while (iterator.hasNext()) {
            Space space = iterator.next();
            space.isChecked = true;
        }
        dataAdapter.notifyDataSetChanged();
    }

    @Override
    public void selectNone() {
        ListIterator<Space> iterator = list.listIterator();
        while (iterator.hasNext()) {
            Space space = iterator.next();
            space.isChecked = false;
        }
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the zone to swap to. A zone mapped to itself is the same Zone object with its type
     * flipped: viewing spaces turns it into LPN_BASED, otherwise into SPACE_BASED. This changes
     * currentZone itself. Otherwise it returns lastZone or the zone looked up in the stored
     * locations.
     */
    private Zone getMappedToZone(JSONArray zonesJson, boolean useLastZone) {
        PLog.i("TAG", "getMappedToZone - useLastZone = " + (useLastZone ? "true" : "false"));
        Zone spaceZone = null;
        try {
            if (currentZone.getMappedToZoneId() == currentZone.getId()) {
                spaceZone = currentZone;
                spaceZone.type = Zone.zoneType.SPACE_BASED;
                if (currentZoneType == CurrentZoneType.SPACE)
                    spaceZone.type = Zone.zoneType.LPN_BASED;
                return spaceZone;
            } else {
                if (useLastZone) {
                    spaceZone = lastZone;
                } else {
                    spaceZone = getMappedToZoneObject(zonesJson);
                }
            }

        } catch (Exception e) {
            PLog.e(TAG, e);
        }
        PLog.i(TAG, "getMappedToZone - found zone = " + (spaceZone != null ? spaceZone.getPrintName() : "null"));
        return spaceZone;
    }

    /**
     * Finds the location entry whose "id" equals the current zone's mapped id and builds a new
     * Zone from it. Optional keys default to mapped zone 0 and visibility flags 1. A missing
     * required key throws and yields null.
     */
    private Zone getMappedToZoneObject(JSONArray zones) {
        try {
            for (int i = 0; i < zones.length(); i++) {
                if (zones.getJSONObject(i).getInt("id") == currentZone.getMappedToZoneId()) {
                    JSONObject zone = zones.getJSONObject(i);
                    int zoneId = zone.getInt("zoneid");
                    int entityId = zone.getInt("zonetype_id");
                    int enableCashChkIn = zone.getInt("enablecashcheckin");
                    int spaxeActiveOnlyMonitior = zone.getInt("monitorspacebasedactiveonly");
                    int mappedZonId = zone.optInt("mapped_to_zone_id", 0);
                    String zoneNumber = zone.getString("zonenumber");
                    String spaceZoneName = zone.getString("zonename");
                    int defaultViolationtypeId = zone.getInt("default_violationtype_id");
                    boolean alphaTemp = zone.getBoolean("has_alpha_spaces");
                    int visbleOpsmanmobile = zone.optInt("visible_opsmanmobile", 1);
                    int issuanceVisible = zone.optInt("issuance_visible", 1);

                    Zone spaceZone = new Zone(zoneId, zoneNumber, entityId, enableCashChkIn, 0, spaceZoneName, spaxeActiveOnlyMonitior, defaultViolationtypeId, mappedZonId, alphaTemp, visbleOpsmanmobile, issuanceVisible);
                    return spaceZone;
                }
            }

        } catch (Exception e) {
            PLog.e(TAG, e);
            return null;
        }
        return null;
    }

    private boolean operatorHasLocations() {
        // Both null and empty stored locations mean there is nothing to swap to.
        return !"".equals(ApplicationSettings.getOperatorLocations(mContext)) && ApplicationSettings.getOperatorLocations(mContext) != null;
    }

    /**
     * Swap button handler. It looks up the mapped zone, falls back to lastZone, records the
     * current zone as lastZone, and then reopens the screen for the new zone. A null result is
     * logged and ignored in handleZoneMenuClick.
     */
    public void swapViewToMappedZone(View view) {
        if (operatorHasLocations()) {
            try {
                Zone spaceZone = getMappedToZone(getZonesFromApplicationSettings(), false);
                if (spaceZone == null) {
                    // fall back to the last zone
                    spaceZone = getMappedToZone(getZonesFromApplicationSettings(), true);
                }
                // lastZone must be set before currentZone is replaced; otherwise the way back
                // would point at the new zone.
                lastZone = currentZone;
                currentZone = spaceZone;
                mRightMenuController.setCurrentZone(currentZone);
                handleZoneMenuClick(currentZone, ZONE_CHANGE_TYPE_SWAP_ZONE);
            } catch (Exception e) {
                PLog.e(TAG, e);
            }
        }
    }

    /**
     * Parses the stored locations and keeps only the zones whose type Zone.isTypeSupported
     * accepts. An entry without "zonetype_id" is tested with Integer.MIN_VALUE, and unparseable
     * JSON gives an empty array.
     */
    private JSONArray getZonesFromApplicationSettings() {
        try {
            JSONArray locationsJson = new JSONArray(ApplicationSettings.getOperatorLocations(mContext));

            JSONArray supportedZones = new JSONArray();

            for (int i = 0; i < locationsJson.length(); i++) {
                JSONObject zone = locationsJson.getJSONObject(i);
                int entityId = zone.optInt("zonetype_id", Integer.MIN_VALUE);
                if (Zone.isTypeSupported(entityId)) {
                    supportedZones.put(zone);
                }
            }

            return supportedZones;
        } catch (JSONException e) {
            PLog.e(TAG, e);
        }

        return new JSONArray();
    }

    /**
     * Tapping a row toggles its expansion. At most one row is expanded at a time because the
     * previous one is collapsed first. expandedSpace and expandedVehicle follow that row for the
     * action buttons.
     */
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (currentZone != null) {
                if (currentZone.type == Zone.zoneType.SPACE_BASED) {
                    Space space = (Space) listView.getItemAtPosition(position);
                    try {
                        if (space.isExpanded) {
                            space.isExpanded = false;
                            expandedSpace = null;
                        } else {
                            space.isExpanded = true;
                            if (expandedSpace != null) {
                                expandedSpace.isExpanded = false;
                            }
                            expandedSpace = space;
                        }
                    } catch (NullPointerException e) {
                        PLog.e(TAG, "After clicking a space when monitoring the space was then null. Won't expand the view");
                        PLog.logException(TAG, e);
                    }
                    dataAdapter.notifyDataSetChanged();
                } else {
                    Vehicle vehicle = (Vehicle) listView.getItemAtPosition(position);
                    try {
                        if (vehicle.isExpanded) {
                            vehicle.isExpanded = false;
                            expandedVehicle = null;
                        } else {
                            vehicle.isExpanded = true;
                            if (expandedVehicle != null) {
                                expandedVehicle.isExpanded = false;
                            }
                            expandedVehicle = vehicle;
                        }
                    } catch (NullPointerException e) {
                        PLog.e(TAG, "After clicking a LPN when monitoring the vehicle was then null. Won't expand the view");
                        PLog.logException(TAG, e);
                    }
                    vehicleDataAdapter.notifyDataSetChanged();
                }
            }

        }
    };

    public void backToTop(View view) {
        // Selects list position 1.
        listView.setSelection(1);
    }

    /**
     * Checks in the expanded space using the space's own zone id, which can differ from the
     * current zone because a spaces reply may span several zone ids.
     */
    public void checkInButtonClicked(View view) {

        showLoadingDialog(getString(R.string.checking_in_loading_message) + "...");
        String spaceId = "" + expandedSpace.getSpaceId();
        String zoneId = "" + expandedSpace.getZoneId();
        PLog.i(TAG, "Check In button clicked for space id = " + spaceId + " and zone id = " + zoneId);
        ServerCalls.makeCommonInstance(this).checkIn(operatorUserId, spaceId, zoneId, ApplicationSettings.getSessionKey(this));

    }

    public void checkoutButtonClicked(View view) {

        showLoadingDialog(getString(R.string.checking_out_loading_message) + "...");
        String spaceId = "" + expandedSpace.getSpaceId();
        PLog.i(TAG, "Check Out button clicked for space id = " + spaceId);
        // The active-only flag is sent with the request, and the reply is handled by
        // checkOutResponse.
        ServerCalls.makeCommonInstance(this).checkOut(operatorUserId, spaceId, currentZone.isMonitorspacebasedactiveonly(), ApplicationSettings.getSessionKey(this));

    }

    public void refreshLookupClicked(View view) {
        hideSearchMessages();
        // Marked as manual so the following vehicle load also rebuilds the fuzzy trie.
        mIsManualRefresh = true;
        manualRefreshLoader.setVisibility(View.VISIBLE);
        refreshList();
    }

    /**
     * Each run ages and removes expired entries and then reposts itself a minute later.
     * startRepeatingTask runs it the first time, and stopRepeatingTask or onDestroy stops the
     * chain.
     */
    Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            removeExpired();
            handler.postDelayed(timeUpdater, removeExpiredIntervalMiliseconds);
        }
    };

    /**
     * Reposts itself every five minutes; stopRefreshTimer removes it.
     */
    Runnable refresh = new Runnable() {
        @Override
        public void run() {
            PLog.i(TAG, "ParkingMonitor refresh.run called");
            refreshList();
            handler.postDelayed(refresh, refreshInterval);
        }
    };

    /**
     * Redraws the "last refreshed" text every minute; it is started once from initComponents.
     */
    Runnable updateLastUpdatedText = new Runnable() {
        @Override
        public void run() {
            updateLastUpdatedTime(false);
            handler.postDelayed(updateLastUpdatedText, lastUpdatedInterval);
        }
    };

    /**
     * Retries starting services every minute, which also repeats the location permission request
     * while it has not been granted.
     */
    Runnable serviceStarter = new Runnable() {
        @Override
        public void run() {
            startServices();
            handler.postDelayed(serviceStarter, serviceIntervalMiliseconds);
        }
    };

    /**
     * Adds a plate to the expanded space. It does nothing when no space is expanded or no zone is
     * set; the reply is handled by addLPNResponse.
     */
    ParkingActivityHelper.LPNDialogOKClickListener monitorAdditionalInfolpnDialogokClickListener = new ParkingActivityHelper.LPNDialogOKClickListener() {
        @Override
        public void onLPNDialogOkClick(String lpn, String number, String state, int stateId, int plateTypeId, int zoneId, String meterNumber) {
            if (expandedSpace != null && currentZone != null) {
                String spaceId = "" + expandedSpace.getSpaceId();
                String expandedZoneId = "" + expandedSpace.getZoneId();
                ServerCalls.makeCommonInstance(ParkingMonitorActivity.this).addLicensePlate(operatorUserId, spaceId, expandedZoneId, lpn, ApplicationSettings.getSessionKey(getApplicationContext()));
            }
        }
    };

    ParkingActivityHelper.LPNDialogOKClickListener checkInDialogOkClickListener = new ParkingActivityHelper.LPNDialogOKClickListener() {
        @Override
        public void onLPNDialogOkClick(String lpn, String number, String state, int stateId, int plateTypeId, int zoneId, String meterNumber) {
            // The check-in always targets the current zone, whatever zoneId the dialog passed.
            String currentZoneId = "" + currentZone.getId();
            showLoadingDialog(getString(R.string.checking_in_loading_message) + "...");
            ServerCalls.makeCommonInstance(ParkingMonitorActivity.this).checkInLPN(operatorUserId, lpn, "" + stateId, currentZoneId, ApplicationSettings.getSessionKey(getApplicationContext()));
        }
    };

    public void addInfoButtonClicked(View view) {
        mParkingHelper.showLPNDialogForMonitorAdditionalInfo();
    }

    /**
     * Picks the plate to prefill, in this order: the scanned bundle that matches the query, the
     * expanded space's plate (space zones), the search text or the expanded non-permit vehicle
     * (LPN zones), and finally an empty dialog with the default state when one is known.
     */
    public void issueTicketButtonClicked(View view) {
        String searchText = searchView.getQuery().toString();

        if (lastScannedBundle != null && PPStringUtils.isNotEmpty(searchText) && searchText.equals(lastScannedBundle.get("lpn"))) {
            Intent ticketingIntent = new Intent(this, TicketingActivity.class);
            ticketingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ticketingIntent.putExtras(lastScannedBundle);
            startActivity(ticketingIntent);
            return;
        }

        if (currentZone.type == Zone.zoneType.SPACE_BASED) {
            PLog.i(TAG, "Issue Ticket button clicked from a space based zone");
            if (expandedSpace != null && expandedSpace.getActivelpn() != null) {
                mParkingHelper.showLPNDialog(0, PPStringUtils.getNumberFromLpn(expandedSpace.getActivelpn()), PPStringUtils.getStateFromLpn(expandedSpace.getActivelpn()));
                return;
            }
        } else if (currentZone.type == Zone.zoneType.LPN_BASED) {
            PLog.i(TAG, "Issue Ticket button clicked from a LPN based zone");
            if (PPStringUtils.isNotEmpty(searchText)) {
                // The stored default state id is parsed as an int; a non-numeric value would throw
                // here.
                String state = StateUtils.getStateAbbreviationFromId(getApplicationContext(), Integer.parseInt(ApplicationSettings.getDefaultStateId(getApplicationContext())));
                // If no number can be extracted from the query, the whole query text is used as
                // the plate.
                mParkingHelper.showLPNDialog(0, (PPStringUtils.getNumberFromLpn(searchText) != null) ? PPStringUtils.getNumberFromLpn(searchText) : searchText, state);
                clearSearchView();
                return;
            } else if (expandedVehicle != null && expandedVehicle.getLPN() != null && !expandedVehicle.isPermit()) {
                mParkingHelper.showLPNDialog(0, expandedVehicle.getLPN(), expandedVehicle.getStateAbbr());
                return;
            }
        }

        String defaultState = StateUtils.getStateAbbreviationFromId(getApplicationContext(), Integer.parseInt(ApplicationSettings.getDefaultStateId(getApplicationContext())));

        if (!defaultState.isEmpty()) {
            mParkingHelper.showLPNDialog(0, null, defaultState);
        } else {
            mParkingHelper.showLPNDialog(0);
        }
    }

    /**
     * Sends one check-in for all checked spaces in the current zone; with none checked, only an
     * alert is shown.
     */
    public void multipleCheckinClicked(View view) {
        String spaceIds = getCheckedSpaceIds();
        if (spaceIds.length() > 0) {
            String zoneId = "" + currentZone.getId();
            showLoadingDialog(getString(R.string.checking_in_loading_message) + "...");
            PLog.i(TAG, "Check In button clicked for " + spaceIds.length() + " spaces and zone id = " + zoneId);
            ServerCalls.makeCommonInstance(ParkingMonitorActivity.this).checkIn(operatorUserId, spaceIds, zoneId, ApplicationSettings.getSessionKey(ParkingMonitorActivity.this));
        } else {
            ViewUtils.alert(this, "Check In", "Please select at least one space to check in.");
        }
    }

    public void multipleCheckoutClicked(View view) {
        String spaceIds = getCheckedSpaceIds();
        if (spaceIds.length() > 0) {
            showLoadingDialog(getString(R.string.checking_out_loading_message) + "...");
            PLog.i(TAG, "Check Out button clicked for " + spaceIds.length() + " spaces");
            ServerCalls.makeCommonInstance(ParkingMonitorActivity.this).checkOut(operatorUserId, spaceIds, currentZone.isMonitorspacebasedactiveonly(), ApplicationSettings.getSessionKey(ParkingMonitorActivity.this));
        } else {
            ViewUtils.alert(this, "Check Out", "Please select at least one space to check out.");
        }
    }

    /**
     * Builds a comma-separated id list and unchecks each space as it goes. Example: checked spaces
     * 12 and 15 give "12,15," and then "12,15" after the trailing comma is cut. The selection is
     * cleared even if the request later fails.
     */
    private String getCheckedSpaceIds(){
        ListIterator<Space> iterator = list.listIterator();
        String openParkings = "";
        while (iterator.hasNext()) {
            Space space = iterator.next();
            if (space.isChecked) {
                openParkings += space.getSpaceId() + ",";
                space.isChecked = false;
            }
        }
        if (openParkings.length() > 0) {
            openParkings = openParkings.substring(0, openParkings.length() - 1);
            dataAdapter.notifyDataSetChanged();
        }
        return openParkings;
    }

    public void lpnCheckinClicked(View view) {
        mParkingHelper.showLPNDialogForCheckIn();
    }

    public void selectCheckBox(View view) {
        // The space's checked state is set to the opposite of what the checkbox currently shows;
        // the view's tag must hold the Space.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        if (checkBox.isChecked()) {
            setSpaceChecked(view, false);
        } else {
            setSpaceChecked(view, true);
        }
    }

    /* Checkbox for MultiCheckins, MultiCheckouts, etc */
    public void checkBoxClicked(View view) {
        // The Space is taken from the tag of the checkbox's parent layout.
        LinearLayout layout = (LinearLayout) view.getParent();
        boolean checked = ((CheckBox) view).isChecked();
        setSpaceChecked(layout, checked);
    }

    private void setSpaceChecked(View view, boolean checked) {
        Space space = (Space) view.getTag();
        if (checked) {
            space.isChecked = true;
        } else {
            space.isChecked = false;
        }
        dataAdapter.notifyDataSetChanged();
    }
    public void updateLastUpdatedTime(boolean increment) {
        // Passing true moves the baseline to now, so the text reads zero seconds. Example: a
        // baseline 90e9 ns ago gives 90 seconds, which secondsToWords turns into words.
        long newTime = System.nanoTime();
        if (increment)
            lastUpdatedtime = newTime;

        String messageOnline = getString(R.string.connected);
        if (!isOnline)
            messageOnline = getString(R.string.disconnected);

        long updatedSince = (newTime - lastUpdatedtime) / (1000 * 1000 * 1000);
        String strUpdatedSince = ViewUtils.secondsToWords(this, updatedSince);

        lastRefreshTextView.setText(String.format(getString(R.string.last_refresh_message), messageOnline, strUpdatedSince));
    }

    private void refreshList() {
        // The first call after startRefreshTimer only clears the flag, so no reload follows right
        // after a fresh load.
        if (refreshFirst) {
            refreshFirst = false;
        } else {
            PLog.i(TAG, "ParkingMonitor calling refresh");
            refresh();
        }
    }

    /**
     * Global monitoring reloads vehicles for all zones (empty zone id); space zones get
     * refreshSpaces; LPN zones reload vehicles with fromRefresh set. With no zone it just stops
     * the spinner. Permits are then synced when permitting is on.
     */
    private void refresh() {
        ServerCalls calls = ServerCalls.makeCommonInstance(this);
        if (ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext())) {
            fromRefresh = true;
            calls.getVehicles(operatorId, operatorUserId, "", ApplicationSettings.getSessionKey(this), null);
        } else if (currentZone != null) {
            String zoneId = "" + currentZone.getId();

            if (currentZone.type == Zone.zoneType.SPACE_BASED) {
                calls.refreshSpaces(operatorId, operatorUserId, zoneId, ApplicationSettings.getSessionKey(this));
            } else {
                fromRefresh = true;
                calls.getVehicles(operatorId, operatorUserId, zoneId, ApplicationSettings.getSessionKey(this), null);
            }
        } else {
            hideSearchMessages();
            swipeRefreshLayout.setRefreshing(false);
        }
        if (ApplicationSettings.getPermittingEnabled(getApplicationContext())) {
            PermitsTask pt = new PermitsTask(this, operatorId, false, ParkingApplicationSettings.getLastPermitUpdate(getApplicationContext()));
            // PermitsTask.run() is called directly, so the permit update runs on the caller's
            // thread.
            pt.run();
        }
    }

    private void startService() {
        serviceStarter.run();
    }

    private void startServices() {
        // Request code 1 ties this request to onRequestPermissionsResult.
        if (checkLocationPermission()==false) {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            mHelper.startServices();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == 1) {
            // Granted starts the services; denied sends the user back to login; an empty result (a
            // cancelled request) does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mHelper.startServices();
            }
            else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                navigateToLogin();
            }
        }
    }

    private void startRefreshTimer() {
        // The flag is set first so the immediate refresh.run() only schedules the next run; the
        // first real reload comes five minutes later.
        refreshFirst = true;
        refresh.run();
    }

    private void stopRefreshTimer() {
        handler.removeCallbacks(refresh);
    }

    /**
     * The first pass after a zone load only redraws the time text. After that, every active space
     * counts down, and in active-only zones spaces that became inactive are removed. Vehicles and
     * permits are counted down, and those whose time was already at or below zero before this pass
     * are removed.
     */
    private void removeExpired() {
        updateLastUpdatedTime(false);
        if (first) {
            first = false;

        } else {
            if (currentZone.type == Zone.zoneType.SPACE_BASED) {
                int size = list.size();
                for (int i = 0; i < size; i++) {

                    Space space = list.get(i);
                    if (space.isActive) {
                        long expirationtime = space.getExpirationTime();

                        // The check uses the value from before this pass's reduction, so a space
                        // goes inactive one pass after its time reaches zero.
                        if (expirationtime <= 0) {
                            space.isActive = false;
                        }
                        space.reduceExpirationTimeByInterval(removeExpiredIntervalMiliseconds);

                        if (currentZone.isMonitorspacebasedactiveonly()) {
                            if (space.isActive == false) {
                                // After a removal the index and size are stepped back so the
                                // element that moved into slot i is not skipped.
                                list.remove(i);
                                i--;
                                size--;
                            }
                        }
                    }

                }
                PLog.i(TAG, "SpaceListAdapter - refresh() is about to be called in updateList");
                dataAdapter.updateList(list);
                dataAdapter.reFilter();
            } else {
                int size = vehiclelist.size();
                for (int i = 0; i < size; i++) {
                    Vehicle v = vehiclelist.get(i);
                    long expirationtime = v.getExpirationTime();
                    v.reduceExpirationTimeByInterval(removeExpiredIntervalMiliseconds);
                    // Removal uses the value read before the reduction; for example, a vehicle at
                    // 0 is removed on this pass, while one reduced to 0 now waits for the next
                    // pass.
                    if (expirationtime <= 0) {
                        vehiclelist.remove(i);
                        i--;
                        size--;
                    }

                }
                updateVehicles();
            }
        }

    }

    private void startRepeatingTask() {
        timeUpdater.run();
    }

    private void stopRepeatingTask() {
        handler.removeCallbacks(timeUpdater);
    }

    /**
     * Status events are only logged. Messages are parsed on the PubNub thread and applied on the
     * UI thread, because they change the lists that the adapters display.
     */
    SubscribeCallback pubnubCallback = new SubscribeCallback() {
        @Override
        public void status(PubNub pubnub, PNStatus status) {
            if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                PLog.i("PubNub connectivity lost");
                // This event happens when radio / connectivity is lost
            } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                PLog.i("PubNub connected");
            } else if (status.getCategory() == PNStatusCategory.PNReconnectedCategory) {

                PLog.i("PubNub connectivity lost");
                // This event happens when radio / connectivity is lost, then regained.
            } else if (status.getCategory() == PNStatusCategory.PNDecryptionErrorCategory) {
                PLog.i("PubNub decrypt error");
            }
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult message) {
            try {
            JsonObject msg = message.getMessage().getAsJsonObject();
            // The Gson object is converted to org.json through its string form so the rest of the
            // handlers can use JSONObject.
            final JSONObject jsonMessage = new JSONObject(msg.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                try {
                // Checked in this order, so a message with several keys is handled by the first
                // match only. A "spaceid" equal to the string "null" falls through to the other
                // keys.
                if (jsonMessage.has("spaceid") == true && !"null".equals(jsonMessage.getString("spaceid"))) {
                    pubnubSpace(jsonMessage);
                } else if (jsonMessage.has("vehicleid") == true) {
                    pubnubLPN(jsonMessage);
                } else if (jsonMessage.has("permitid") == true) {
                    pubnubPermit(jsonMessage);
                } else if (jsonMessage.has("lpr_violation")) {
                    pubnubLPRViolation(jsonMessage);
                }
                } catch (Exception e1) {
                  PLog.logException(TAG, e1);
                }
                }
            });
            } catch (Exception e) {
                PLog.e(TAG, e);
            }

        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            PLog.i("Pubnub presence event");
        }

    };

    /**
     * Code 1 removes the listed permits. Code 2 inserts or updates permits, keeping only those in
     * their effective window that belong to the current zone, or any zone when global permitting
     * is on. Other codes are ignored.
     */
    private void pubnubPermit(JSONObject msg) throws Exception {
        int code = msg.getInt("code");
        if (code == 1) {
            // deletions
            JSONArray inactivePermits = msg.getJSONArray("vehicle_zone_permit_data");
            for (int i = 0; i < inactivePermits.length(); i++) {
                JSONObject jobj = inactivePermits.getJSONObject(i);
                InactivePermit inactivePermit = new InactivePermit(jobj.getInt("vehicle_id"), jobj.getInt("permit_id"), jobj.getInt("zone_id"));
                pubnubDeletePermit(inactivePermit);
            }
        } else if (code == 2) {
            JSONArray permit_array = msg.getJSONArray("data");
            boolean global_check = ApplicationSettings.getGlobalPermittingCheck(getApplicationContext());
            for (int i = 0; i < permit_array.length(); i++) {
                JSONObject jobj = permit_array.getJSONObject(i);
                int permitId = jobj.getInt("id");
                int vehicleId = jobj.getInt("vehicle_id");
                String lpn = jobj.getString("licenseplatenumber");
                String startDate = jobj.getString("start_date");
                String endDate = jobj.getString("end_date");
                String permitName = jobj.getString("display");
                String searchString = jobj.getString("search");
                int zoneId = jobj.getInt("zone_id");
                String operatorId = jobj.getString("operator_id");
                int graceTime = jobj.optInt("grace_time", 0);
                Permit newPermit = new Permit(-1, vehicleId, lpn, permitName, startDate, endDate, zoneId, searchString, permitId, operatorId, graceTime);
                // An existing permit is updated in place, then dropped if it is now outside its
                // window or belongs to another zone without global check.
                Permit permit = findPermit(permitId, vehicleId, zoneId);
                if (permit != null) {
                    permit.setStartDate(startDate);
                    permit.setEndDate(endDate);
                    permit.setDisplayString(permitName);
                    permit.setSearchString(searchString);
                    permit.setZoneId(zoneId);
                    permit.setGraceTime(graceTime);
                    if(permit.inEffectiveWindow() == false){
                        vehiclelist.remove(permit);
                    }
                    else if (zoneId != currentZone.getId() && global_check == false) {
                        vehiclelist.remove(permit);
                    }
                    updateVehicles();
                } else {
                    // A new permit is added only if it is in effect and in scope, and then the
                    // current query is re-run as a PubNub filter.
                    if (newPermit.inEffectiveWindow() && (zoneId == currentZone.getId() || global_check == true)) {
                        vehiclelist.add(newPermit);
                        updateVehicles();
                        // While a query is typed, the filter is re-run with pubnub=true, which
                        // never triggers the reload in filterLPN.
                        String triggered = searchView.getQuery().toString();
                        if (!triggered.isEmpty()) {
                            filter(triggered, true);
                        } else {
                            setVehicleDisplay();
                        }

                        if(isFuzzyMatchingEnabled) {
                            // Trie updates are queued only when the insert thread is running.
                            if (mTrieInsertTaskThread != null && mTrieInsertTaskThread.isAlive()) {
                                mTrieInsertTaskThread.enqueue(new TrieTask<>("trieInsert", newPermit.getLPN(), newPermit));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a permit matched on permit, vehicle and zone id, and queues its plate for removal
     * from the trie.
     */
    private void pubnubDeletePermit(InactivePermit inPermit) {
        Permit permit = findPermit(inPermit.getPermitId(), inPermit.getVehicleId(), inPermit.getZoneId());
        if (permit != null) {
            vehiclelist.remove(permit);
            updateVehicles();

            if(isFuzzyMatchingEnabled) {
                if (mTrieInsertTaskThread != null && mTrieInsertTaskThread.isAlive()) {
                    mTrieInsertTaskThread.enqueue(new TrieTask<>("trieRemove", permit.getLPN(), permit));
                }
            }
        }
    }

    /**
     * Applies a live space update. A listed space is updated or, in an active-only zone, removed
     * when it is no longer active. An unlisted space is added only for active-only zones, when the
     * message has a status and belongs to the current zone.
     */
    private void pubnubSpace(JSONObject msg) throws Exception {
        int spaceId = msg.getInt("spaceid");
        int spaceArrayId = -1;
        boolean shouldRefresh = false;
        for (int i = 0; i < list.size(); i++) {
            Space checkSpace = list.get(i);
            if (spaceId == checkSpace.getSpaceId()) {
                spaceArrayId = i;
                break;
            }
        }

        if (spaceArrayId != -1) {
            shouldRefresh = true;
            if (msg.has("status") == true) {
                // Any status other than "active" is treated as freed.
                if (msg.getString("status").equals("active")) {
                    String exitTime = msg.has("exittime") ? msg.getString("exittime") : "";
                    String entryTime = msg.has("entrytime") ? msg.getString("entrytime") : "";
                    int expirationtime = msg.getInt("expirationtimeinsecs");
                    boolean isactive = true;

                    String lastexittime = "";
                    String lpn = msg.has("lpn") ? msg.getString("lpn") : "";
                    pubnubUpdateSpace(expirationtime, spaceArrayId, exitTime, entryTime, isactive, lastexittime, lpn);
                } else {
                    // In active-only zones a freed space leaves the list at once; the early return
                    // skips the occupancy update for it.
                    if (currentZone.isMonitorspacebasedactiveonly() == true) {
                        list.remove(spaceArrayId);
                        PLog.i(TAG, "SpaceListAdapter - refresh() is about to be called in pubnubSpace");
                        dataAdapter.setNotifyOnChange(false);
                        dataAdapter.updateList(list, false);
                        dataAdapter.reFilter();
                        dataAdapter.setNotifyOnChange(true);
                        return;
                    } else {
                        String exitTime = "";
                        String entryTime = "";
                        int expirationtime = 0;
                        boolean isactive = false;

                        String lastexittime = msg.has("lastexittime") ? msg.getString("lastexittime") : "";
                        pubnubUpdateSpace(expirationtime, spaceArrayId, exitTime, entryTime, isactive, lastexittime, "");
                    }
                }
            }

            if (msg.has("occupied") == true) {
                pubnubUpdateSpaceOccupancy(spaceArrayId, Integer.parseInt(msg.getString("occupied")));
            }
        } else {
            if (currentZone != null && currentZone.isMonitorspacebasedactiveonly() == true && msg.has("status") == true) {
                shouldRefresh = true;
                String status = msg.getString("status");
                int zoneId = (msg.has("zoneid")) ? msg.getInt("zoneid") : 0;
                // When both keys are present, "zone_id" wins over "zoneid"; with neither, the id
                // is 0 and the message is ignored unless the current zone id is 0.
                zoneId = msg.has("zone_id") ? msg.getInt("zone_id") : zoneId;

                // Ignore messages from other zones
                if (zoneId != currentZone.getId()) {
                    return;
                }

                String spaceNumber = msg.getString("spacenumber");
                int expirationtime = msg.getInt("expirationtimeinsecs");
                String exitTime = msg.has("exittime") ? msg.getString("exittime") : "";
                String entryTime = msg.has("entrytime") ? msg.getString("entrytime") : "";

                String timeInSec = expirationtime + "";
                boolean isactive = false;

                // The isactive argument is passed as the string "false".
                Space space = new Space(spaceId, spaceNumber, status, timeInSec, "" + isactive, zoneId, exitTime, entryTime, "");
                if (list.size() != 0) {
                    boolean inserted = false;

                    /* Insert the new space so that numeric space numbers stay in ascending order */
                    String newSpaceNumber = space.getNumber();
                    // Inserts before the first listed number larger than the new one, as long as
                    // both are numeric. Example: list 3, 7, 12 and new 9 gives 3, 7, 9, 12. A
                    // non-numeric number on either side stops the walk, so "A1" is appended at the
                    // end.
                    for (int i = 0; i < list.size(); i++) {
                        Space currentSpace = list.get(i);
                        boolean currentIsNumeric = currentSpace.getNumber().matches("^-?\\d+$");
                        boolean newIsNumeric = newSpaceNumber.matches("^-?\\d+$");

                        if (currentIsNumeric && newIsNumeric) {
                            if (Integer.parseInt(newSpaceNumber) < Integer.parseInt(currentSpace.getNumber())) {
                                list.add(i, space);
                                inserted = true;
                                break;
                            }
                        } else {
                            // non-numeric numbers: append at the end
                            break;
                        }

                        if (i == list.size() - 1) {
                            break;
                        }
                    }

                    if (inserted == false) {
                        list.add(space);
                    }
                } else {
                    list.add(space);
                }


            }
        }

        if (shouldRefresh == true) {
             PLog.i(TAG, "SpaceListAdapter - refresh() is about to be called in pubnubSpace");
            // Adapter change notices are paused while the list is replaced and re-filtered, and
            // then turned back on.
            dataAdapter.setNotifyOnChange(false);
            dataAdapter.updateList(list, false);
            dataAdapter.reFilter();
            dataAdapter.setNotifyOnChange(true);
        }
    }

    /**
     * The index must come from the same pass over `list`; a removal in between would shift it.
     */
    private void pubnubUpdateSpaceOccupancy(int spaceArrayId, int occupancy){
        Space s = list.get(spaceArrayId);
        s.setOccupancy(occupancy);
    }

    private void pubnubUpdateSpace(int expirationtime, int spaceArrayId, String exitTime, String entryTime, boolean isactive, String lastexittime, String lpn) {
        Space s = list.get(spaceArrayId);
        // Replaces the space's state with the message values; the last exit time is overwritten
        // only when the message supplied one.
        if (!(s.isActive == true && expirationtime != 0 && isactive == true)) {
            s.setActivelpn(null);
        }
        s.isActive = isactive;
        s.setActivelpn(lpn);
        s.setExpirationTime("" + expirationtime);
        s.setExittime(exitTime);
        s.setEntryTime(entryTime);
        if (!"".equals(lastexittime)) {
            s.setLastExitTime(lastexittime);
        }
    }

    /**
     * Without global monitoring, messages for other zones are ignored. A message without "status"
     * is dropped; "active" checks in, and any other status checks out.
     */
    private void pubnubLPN(JSONObject msg) throws Exception {

        int zoneId = getZoneIdFromPubNubMessage(msg);
        if (ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext()) == false && currentZone.getId() != zoneId) {
            return;
        }
        if (msg.has("status") == false) {
            return;
        }
        if (msg.getString("status").equals("active")) {
            lpnCheckIn(msg);

        } else {
            lpnCheckOut(msg);
        }
    }

    private int getZoneIdFromPubNubMessage(JSONObject msg){
        try {
            // Prefers "zoneid" and falls back to "zone_id", the reverse of the order in
            // pubnubSpace. With neither key it returns 0.
            return msg.has("zoneid") ? msg.getInt("zoneid") : msg.getInt("zone_id");
        } catch(Exception e){
            PLog.e(TAG, e);
        }

        return 0;
    }

    /**
     * Looks the vehicle up by entry id or by plate and state. A new vehicle is added to
     * vehiclelist and to the adapter's unfiltered list, and queued for the trie. A known one gets
     * new times, and the adapter updates it in place.
     */
    private void lpnCheckIn(JSONObject msg) throws Exception {
        int vehicleId = msg.getInt("vehicleid");
        String expirationTime = "" + msg.getInt("expirationtimeinsecs");
        String lpn = msg.getString("licenseplatenumber");
        String state = msg.getString("stateabbreviation");
        String exittime = msg.getString("exittime");
        String entryTime = msg.getString("entrytime");
        String parkerEntryId = msg.has("parkerentryid") ? msg.getString("parkerentryid") : "0";

        Vehicle v = vehicleDataAdapter.findVehicleByEntryIdOrLPN(parkerEntryId, lpn, state);

        if (v == null) {

            // With no zone open the new vehicle is not added, since its zone id would come from
            // currentZone.
            if (currentZone == null) {
                return;
            }

            String rate = "";
            if (ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext())) {
                rate = "" + msg.getString("ratename");
            }
            String pes = "";
            if (msg.has("parkerentryid")) {
                pes = msg.getString("parkerentryid");
            }
            v = new Vehicle(vehicleId, lpn, expirationTime, rate, state, exittime, entryTime, false, currentZone.getId(), isVehicleSightingsEnabled, pes);
            vehiclelist.add(v);
            vehicleDataAdapter.addToUnfilteredList(v);

            if(isFuzzyMatchingEnabled) {
                if (mTrieInsertTaskThread != null && mTrieInsertTaskThread.isAlive()) {
                    mTrieInsertTaskThread.enqueue(new TrieTask<>("trieInsert", v.getLPN(), v));
                }
            }
        } else {
            v.setExpirationTime(expirationTime);
            if (ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext())) {
                v.rateName = msg.getString("ratename") + "";
            }
            v.exittime = exittime;
            v.entrytime = entryTime;
            v.isActive = true;

            vehicleDataAdapter.updateVehicle(v, ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext()));

            PLog.i(TAG, "Adding pubnub extension for " + vehicleId + " " + v.expandedString());
        }

    }

    /**
     * Removes the non-permit vehicle with this parker entry id; a message without "parkerentryid"
     * throws and is logged by the caller.
     */
    private void lpnCheckOut(JSONObject msg) throws Exception {
        String parkerEntryId = msg.getString("parkerentryid");
        Vehicle v = findVehicle(-1, parkerEntryId);
        if (v != null) {
            vehiclelist.remove(v);
            updateVehicles();
            if(isFuzzyMatchingEnabled) {
                if (mTrieInsertTaskThread != null && mTrieInsertTaskThread.isAlive()) {
                    mTrieInsertTaskThread.enqueue(new TrieTask<>("trieRemove", v.getLPN(), v));
                }
            }
        }
    }

    private Space findSpace(int spaceId) {
        // Searches the adapter's full space list rather than `list`, so spaces hidden by the
        // current filter are still found.
        ListIterator<Space> iterator = dataAdapter.getAllSpaceListArray().listIterator();
        while (iterator.hasNext()) {
            Space space = iterator.next();
            if (space.getSpaceId() == spaceId) {
                return space;
            }
        }
        return null;
    }

    private Permit findPermit(int permitId, int vehicleId, int zoneId) {
        ListIterator<Vehicle> iterator = vehiclelist.listIterator();
        boolean globalPermitCheck = ApplicationSettings.getGlobalPermittingCheck(this);
        while (iterator.hasNext()) {
            Vehicle v = iterator.next();
            // A permit matches on its own id, its vehicle id, and its zone unless global
            // permitting is on.
            if ((v.getId() == permitId) && v.isPermit() && (globalPermitCheck || v.getZoneId() == zoneId) && (v.getVehicleId() == vehicleId)) {
                return (Permit) v;
            }
        }
        return null;
    }

    /**
     * vehicleId -1 switches the lookup to parker entry id. Permits are never returned.
     */
    private Vehicle findVehicle(int vehicleId, String parkerEntryId) {
        ListIterator<Vehicle> iterator = vehiclelist.listIterator();
        while (iterator.hasNext()) {
            Vehicle v = iterator.next();
            if(vehicleId == -1){
                if (v.getParkerEntryId().equals(parkerEntryId) && !v.isPermit()) {
                    return v;
                }
            } else {
                if (v.getId() == vehicleId && !v.isPermit()) {
                    return v;
                }
            }
        }
        return null;
    }

    @Override
    public void clearSearchView() {
        // Setting an empty query without submitting triggers onQueryTextChange, which re-filters
        // to the full list before the action view collapses.
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchItem.collapseActionView();
    }

    /**
     * A "new" violation is saved locally and a "written" one is deleted by id. Each case
     * broadcasts UPDATE_LPR_VIOLATION_ACTION so other screens reload. The database manager is
     * closed in finally even when saving fails.
     */
    private void pubnubLPRViolation(JSONObject msg) {
        try {
            JSONObject lprMessage = msg.getJSONObject("lpr_violation");
            String status = lprMessage.getString("status");
            if (status.equals("new")) {
                PLog.i(TAG, "received new lpr violation");
                PPDatabaseManager databaseManager = null;
                try {
                    JSONObject violation = lprMessage.getJSONObject("data");
                    databaseManager = new PPDatabaseManager(this);
                    databaseManager.saveLPRViolation(new LPRViolation(violation));
                    Intent updateViolations = new Intent("UPDATE_LPR_VIOLATION_ACTION");
                    sendBroadcast(updateViolations);
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                } finally {
                    if (databaseManager != null) {
                        databaseManager.close();
                    }
                }
            } else if (status.equals("written")) {
                PLog.i(TAG, "received written lpr violation");
                PPDatabaseManager databaseManager = null;
                try {
                    JSONObject violation = lprMessage.getJSONObject("data");
                    int violationId = violation.getInt("lpr_violation_id");
                    databaseManager = new PPDatabaseManager(this);
                    databaseManager.deleteLPRViolation(String.valueOf(violationId));
                    Intent updateViolations = new Intent("UPDATE_LPR_VIOLATION_ACTION");
                    sendBroadcast(updateViolations);
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                } finally {
                    if (databaseManager != null) {
                        databaseManager.close();
                    }
                }
            }
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }
    }

    /**
     * Connectivity receiver registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver recv;

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Kills any running insert thread and starts a new one, so queued single inserts apply on top
     * of the bulk build that was just started.
     */
    private void restartTrieTaskThread(){
        if(isFuzzyMatchingEnabled) {
            destroyTrieTaskThread();
            mTrieInsertTaskThread = new TrieInsertTaskThread<>(fuzzyCharacterMappings);
            mTrieInsertTaskThread.start();
        }
    }

    private void destroyTrieTaskThread(){
        if(isFuzzyMatchingEnabled) {
            if (mTrieInsertTaskThread != null) {
                mTrieInsertTaskThread.kill();
            }
        }
    }

    private enum CurrentZoneType {
        SPACE, LPN
    }

    /**
     * Downloads all LPR violations for the operator and replaces the local table with them, then
     * refreshes the count. A failure, a timeout or a non-200 reply is only logged and leaves the
     * table as it was.
     */
    private void checkForLPRViolations(final Context context) {
        PJsonHttpResponseHandler httpResponseHandler = new PJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    if (response != null) {

                        if (response.getInt("status") == 200) {

                            JSONArray violations = response.getJSONArray("data");
                            if (violations != null) {
                                PPDatabaseManager databaseManager = null;
                                try {
                                    databaseManager = new PPDatabaseManager(context);
                                    // The table is cleared before saving, so the local copy
                                    // matches the download instead of growing with duplicates.
                                    databaseManager.clearLPRViolations();
                                    for (int i = 0; i < violations.length(); i++) {
                                        JSONObject violation = violations.getJSONObject(i);
                                        LPRViolation lprViolation = new LPRViolation(violation);
                                        databaseManager.saveLPRViolation(lprViolation);
                                    }
                                } catch (Exception e) {
                                    PLog.logException(TAG, e);
                                } finally {
                                    if (databaseManager != null) {
                                        databaseManager.close();
                                    }
                                }

                                setupLPRViolationsCount();

                            }

                        } else {
                            PLog.e(TAG , "checkForLPRViolations - API call was unsuccessful");
                        }

                    } else {
                        PLog.e(TAG , "checkForLPRViolations - Error with null response from Violations from LPR");
                    }
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PLog.e(TAG , "checkForLPRViolations - Error fetching the Violations from LPR");
            }

            @Override
            public void onTimeout() {
                PLog.e(TAG , "checkForLPRViolations - Timeout Error fetching the Violations from LPR");
            }
        };

        ServerCalls calls = new ServerCalls(httpResponseHandler);
        RequestParams params = new RequestParams();
        params.put("operator_id", ApplicationSettings.getOperatorId(this));
        calls.getLprViolation(params, ApplicationSettings.getSessionKey(this));
    }

    @Override
    public void setFilter(String filter) {
        // Called by the right menu; the constraint is passed to the space adapter's filter
        // unchanged.
        dataAdapter.getFilter().filter(filter);
    }

    @Override
    public boolean setZoneFilterByPosition(int position) {

        // Turns a right-menu position into a zone filter. Example: with filterZoneIdsList [4, 9],
        // position 1 sends "z9"; a position outside the list is logged and returns false.
        if (position >= 0 && position < this.filterZoneIdsList.size()) {
            setFilter("z" + this.filterZoneIdsList.get(position));
            return true;
        } else {
            PLog.e(LOG_TAG, "Error: Right menu clicked in ParkingMonitor but the value didn't match | value = " + position);
            return false;
        }
    }
}
