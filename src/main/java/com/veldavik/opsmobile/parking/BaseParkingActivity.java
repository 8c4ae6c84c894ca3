/*
 * Base activity for the parking screens that ties lifecycle events to shared services. It notifies
 * the app's printer controller on create, resume and pause, sends the user to LoginActivity when
 * the stored session key is empty, and refreshes the LPR violations menu count on broadcast. A
 * local broadcast shows a non-cancelable dialog asking the user to turn GPS on. On the ticketing
 * screen, system location-provider changes can dismiss that dialog. These receivers are registered
 * in onResume and removed in onPause, and they are also registered in onCreate when the operator
 * setting prevent_issuance_without_gps_opsmanmobile is on. The class also passes camera barcode
 * results to the session's BarcodeScanningRepository and keeps at most one PubNub client.
 */
package com.veldavik.opsmobile.parking;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.veldavik.opsmobile.core.BasePortraitActivity;
import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.GPSUtil;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.common.ParkingSupport;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;

import java.util.Arrays;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public abstract class BaseParkingActivity extends BasePortraitActivity implements ParkingSupport {
    /**
     * Created in initParkingStuff during onCreate; the GPS code paths below dereference it.
     */
    public ParkingActivityHelper mParkingHelper;
    private BroadcastReceiver lprBroadcastReceiver;
    public static boolean inPanicMode = false;


    // GPS stuff
    private AlertDialog gpsAlertDialog;
    /**
     * Replaced by subscribeToPubnub and destroyed in onDestroy.
     */
    private PubNub pubnub;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        PLog.i(TAG, "onCreate Called");
        super.onCreate(savedInstanceState);

        // The login screen skips printer setup and the location permission request.
        if (!isLoginActivity()) {
            TicketingApp.getInstance().getPrinterController().onActivityCreate();
            if (!checkLocationPermission())
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        // Runs after super.onCreate and before any code that uses mParkingHelper.
        initParkingStuff();
        // Compares only the simple class name, unlike isLoginActivity. The current activity is not
        // finished, so it stays on the back stack below the login screen.
        if ("".equals(ApplicationSettings.getSessionKey(this)) && !"LoginActivity".equals(this.getClass().getSimpleName())) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        // This refresh depends on the side-menu setting, while onResume refreshes the count
        // unconditionally.
        if (ApplicationSettings.getLPRSideMenuEnabled(getApplicationContext())) {
            setupLPRViolationsCount();
        }
    }

    @Override
    protected void onResume() {
        PLog.i(TAG, "onResume Called");
        super.onResume();

        if (!isLoginActivity()) {
            // A new receiver is made on each resume and is unregistered and nulled in onPause, so
            // each registration is paired with one removal.
            lprBroadcastReceiver = makeLprBroadcastReceiver();
            registerReceiver(lprBroadcastReceiver, new IntentFilter("UPDATE_LPR_VIOLATION_ACTION"));
        }

        // Registered on every resume, whatever the operator setting; onPause removes it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(showGPSDialogBroadcastReceiver,
                new IntentFilter("com.veldavik.opsmobile.parking.GPS_SETTINGS_ACTION"));
        if(isTicketingActivity()){
            // A system broadcast, so it goes through the context rather than
            // LocalBroadcastManager, and only the ticketing screen listens.
            registerReceiver(gpsProvidersChangedBroadcastReceiver,
                    new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }

        TicketingApp.getInstance().getPrinterController().onActivityResume(this);

        if ("".equals(ApplicationSettings.getSessionKey(this)) && !"LoginActivity".equals(this.getClass().getSimpleName())) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        setupLPRViolationsCount();


    }

    @Override
    public void onBackPressed() {
        // Never falls through to the default back behaviour; back always calls toggle instead.
        toggle(256);
    }

    /**
     * All of these screen checks match the exact runtime class name against the class references
     * from the superclass, so a subclass of a listed screen does not match.
     */
    @Override
    public boolean isLoginActivity() {
        return this.getClass().getName().equals(loginActivity.getName());
    }

    @Override
    protected boolean isMonitorActivity() {
        return this.getClass().getName().equals(monitorActivity.getName());
    }

    @Override
    protected boolean isSupportActivity() {
        return this.getClass().getName().equals(supportActivity.getName());
    }

    @Override
    protected boolean isHistoryActivity() {
        return this.getClass().getName().equals(historyActivity.getName());
    }

    @Override
    protected boolean isTicketingActivity() {
        return this.getClass().getName().equals(ticketingActivity.getName());
    }

    protected boolean isChalkingActivity() {
        return this.getClass().getName().equals(chalkingActivity.getName());
    }

    protected boolean isReportIncidentActivity() {
        return this.getClass().getName().equals(reportIncidentClass.getName());
    }

    @Override
    protected void onPause() {
        PLog.i(TAG, "BaseParkingActivity.onPause called");
        // Null on the login screen, where onResume registers nothing.
        if (lprBroadcastReceiver != null) {
            unregisterReceiver(lprBroadcastReceiver);
            lprBroadcastReceiver = null;
        }
        // LocalBroadcastManager ignores a receiver that is not registered, so this needs no try.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showGPSDialogBroadcastReceiver);
        TicketingApp.getInstance().getPrinterController().onActivityPause();
        if(isTicketingActivity()){
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered; onDestroy runs this removal again after onPause, which is what the
            // catch absorbs.
            try {
                unregisterReceiver(gpsProvidersChangedBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                PLog.d(TAG, "Could not unregister the GPS providers receiver");
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PLog.i(TAG, "Based Parking Activity onDestroy Called");
        if (OperatorSetting.getBooleanOperatorSetting(this, "prevent_issuance_without_gps_opsmanmobile", false)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showGPSDialogBroadcastReceiver);
            if(isTicketingActivity()){
                try {
                    unregisterReceiver(gpsProvidersChangedBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    PLog.d(TAG, "Could not unregister the GPS providers receiver");
                }
            }
        }

        // A dialog still showing when its activity is destroyed would leak its window.
        dismissGPSDialog();
        if (pubnub != null) {
            pubnub.destroy();
        }
        super.onDestroy();
    }

    /**
     * Example: the monitor screen with global monitoring off and hide false passes false; any
     * other screen passes true whatever hide is.
     */
    @Override
    protected void setupSlidingMenu(boolean hide) {
        // false only on the monitor screen while global monitoring is off
        boolean visible =
                !(this.getClass().getName().equals(monitorActivity.getName()) && !globalMonitoringEnabled);
        super.setupSlidingMenu(visible || hide);
    }

    @Override
    public void initParkingStuff() {
        this.mParkingHelper = new ParkingActivityHelper(this);

        // Early registration from onCreate; the matching removals are in onDestroy under the same
        // setting.
        if (OperatorSetting.getBooleanOperatorSetting(this, "prevent_issuance_without_gps_opsmanmobile", false)) {
            LocalBroadcastManager.getInstance(this).registerReceiver(showGPSDialogBroadcastReceiver,
                    new IntentFilter("com.veldavik.opsmobile.parking.GPS_SETTINGS_ACTION"));
            if(isTicketingActivity()){
                registerReceiver(gpsProvidersChangedBroadcastReceiver,
                        new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            }
        }
    }


    @Override
    public void startActivityWithIntent(String menuKey) {
        // Starts no activity itself. The local MENU_CLICK broadcast carries the key as both the
        // extra name and its value, and navigation is left to whatever handles that broadcast.
        Intent intent = new Intent("MENU_CLICK");
        intent.putExtra(menuKey, menuKey);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finishActivity();
    }

    @Override
    protected void finishActivity() {
        // The monitor screen is never finished here, so it stays below the screens opened from it.
        if (!this.getClass().getName().equals(monitorActivity.getName()))
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of the location settings screen that showGPSDialog opens with code 1; the
            // outcome depends on the current GPS state, not on resultCode.
            case 1:
                if (GPSUtil.isGPSEnabled(this)) {
                    handleGPSTurnedOn();
                } else {
                    handleGPSTurnedOff();
                }
                break;

            case IntentIntegrator.REQUEST_CODE:
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    String contents = result.getContents();
                    if (contents == null) { //Cancelled
                        Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                    } else { //called when the camera captured something.
                        Toast.makeText(getApplicationContext(), "Extracting data...", Toast.LENGTH_LONG).show();

                        // Looked up in the session scope through Koin on each scan, so a session
                        // scope must exist when a scan returns.
                        BarcodeScanningRepository barcodeScanningRepository =
                                KoinJavaComponent.get(SessionRepository.class).getSessionScope()
                                        .get(BarcodeScanningRepository.class);

                        barcodeScanningRepository.parseAndBroadcastScannedBarcode(contents,
                                "camera");
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Add any actions you want to happen after GPS has been turned on here.
     * Generally, anything that requires grabbing the GPS coordinates (e.g. time sensitive stuff)
     * should go in here.
     */
    protected void handleGPSTurnedOn() {
        mParkingHelper.showLPNDialog();
    }

    /**
     * Add any actions you want to happen if the GPS is NOT turned on here.
     */
    protected void handleGPSTurnedOff() {
        Toast.makeText(getApplicationContext(), getString(R.string.gps_turn_off_toast),
                Toast.LENGTH_LONG).show();
    }


    /*
     *************************    GPS DIALOG     **********************************
     */



    private final BroadcastReceiver showGPSDialogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (gpsAlertDialog != null && gpsAlertDialog.isShowing()){
                return;
            }
            showGPSDialog();
        }
    };

    private void showGPSDialog() {
        PLog.i(TAG, "Showing gps turn on dialog");
        // Built once and then reused, so later calls only show it again.
        if (gpsAlertDialog == null) {
            gpsAlertDialog = new AlertDialog.Builder(this,
                    ViewUtils.resolveAlertDialogTheme(this)).create();
            gpsAlertDialog.setTitle(getString(R.string.gps_dialog_title));
            gpsAlertDialog.setMessage(getString(R.string.gps_dialog_message));
            // Back and outside touches cannot close it; the user must pick one of the two buttons.
            gpsAlertDialog.setCancelable(false);
            gpsAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling ends the ticketing screen, but other screens stay open
                            // with GPS still off.
                            if (isTicketingActivity()){
                                finish();
                            }
                        }
                    }
            );
            gpsAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.gps_turn_on),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Code 1 sends the return from settings to case 1 in onActivityResult.
                            startActivityForResult(intent, 1);
                    }
                }
            );
        }
        gpsAlertDialog.show();
    }

    private final BroadcastReceiver gpsProvidersChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only dismisses the dialog. A later provider change that makes GPS necessary again
            // does not reopen it; that needs another dialog broadcast.
            if (!mParkingHelper.shouldTurnOnGPS()) {
                dismissGPSDialog();
            }
        }
    };

    private void dismissGPSDialog() {
        try {
            // Does nothing when the dialog was never built or is not showing; any exception thrown
            // by dismiss is dropped.
            if (gpsAlertDialog != null && gpsAlertDialog.isShowing())
                gpsAlertDialog.dismiss();
        } catch (Exception ignored) {
            // Ignored
        }
    }


    // RECEIVERS
    private BroadcastReceiver makeLprBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lprActions(intent);
            }
        };
    }

    protected void lprActions(Intent intent) {
        // The receiver is registered only for this action, so the check matters only if a subclass
        // calls lprActions with other intents.
        if (intent.getAction().equals("UPDATE_LPR_VIOLATION_ACTION")) {
            PLog.i(TAG, "Trying to update lpr violation menu item count since we received the action");

            setupLPRViolationsCount();
        }
    }

    protected void setupLPRViolationsCount() {
        // mMenuViewModel comes from the superclass; the menu count is refreshed there, not in this
        // class.
        mMenuViewModel.refreshLprViolationsCount();
    }

    /**
     * Navigate to Login screen
     */
    public void navigateToLogin() {
        // Unlike the session check in onCreate and onResume, this path finishes the current
        // screen.
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    // Handler for parsed scanner input
    public boolean processScannerInput(Bundle extras) {
        return false; //not handled
    }


    public boolean checkLocationPermission() {
        // For an activity checking its own permission, this reflects the app's own grant.
        int res = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Each call destroys any earlier client and replaces pubnub with a new one, so only the latest
     * one is running afterwards.
     */
    public void subscribeToPubnub(SubscribeCallback pubnubCallback) {
        String pubnubPublishKey = ParkingApplicationSettings.getPubnubPublishKey(this);
        String pubnubSubscribeKey = ParkingApplicationSettings.getPubnubSubscribeKey(this);
        String pubnubChannelName = ParkingApplicationSettings.getPubnubChannelName(this);

        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey(pubnubSubscribeKey);
        pnConfiguration.setPublishKey(pubnubPublishKey);
        // The old client is destroyed first so that its subscription stops before the new one
        // starts.
        if (pubnub != null) {
            pubnub.destroy();
        }
        pubnub = new PubNub(pnConfiguration);

        // The listener is attached before subscribe runs, so it gets the first status and message
        // events.
        pubnub.addListener(pubnubCallback);

        pubnub.subscribe().channels(Arrays.asList(pubnubChannelName)).execute();
    }

    public void removePubnubListener(SubscribeCallback pubnubCallback) {
        // Must follow subscribeToPubnub, because pubnub is null until then.
        pubnub.removeListener(pubnubCallback);
    }

    /**
     * Every concrete screen must handle server responses and errors itself.
     */
    @Override
    abstract public void handleResponse(JSONObject result, ServerCalls.CallType callType);

    @Override
    abstract public void handleError(Throwable e, String callMethod);
}
