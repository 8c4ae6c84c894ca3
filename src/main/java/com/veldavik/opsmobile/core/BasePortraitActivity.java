/*
 * Base for the app's portrait-locked screens, wiring each one to a shared printer controller, a
 * sliding main menu, local broadcasts and a loading dialog. onCreate calls initStuff, which builds
 * the helper, printer presenter and view models, registers receivers, applies the theme and starts
 * printer setup; onResume, onActivityResult and onDestroy then forward to the presenter, so
 * initStuff must run before them. setupSlidingMenu creates the menu controller, and the printer
 * status updates do nothing until it exists. Subclasses override the is*Activity hooks to choose
 * which receivers, printer setup and menu behaviour apply, and must implement handleResponse and
 * handleError.
 */
package com.veldavik.opsmobile.core;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldavik.omm.core.data.db.IOldDbDataSource;
import com.veldavik.omm.core.data.settings.IAppSettings;
import com.veldavik.omm.core.data.settings.IOperatorSettings;
import com.veldavik.omm.core.ui.common.ILoadingDialogContainer;
import com.veldavik.omm.core.ui.mainmenu.MainMenuController;
import com.veldavik.omm.core.ui.mainmenu.MainMenuViewModel;
import com.veldavik.omm.core.ui.mainmenu.MainMenuViewModelFactory;
import com.veldavik.omm.core.util.INavigationRouter;
import com.veldavik.omm.core.util.IPrinterDialogHelper;
import com.veldavik.omm.core.util.LiveDataEvent;
import com.veldavik.omm.core.vm.MainActivityViewModel;
import com.veldavik.opsmobile.core.base.BaseFragmentActivity;
import com.veldavik.opsmobile.core.base.SlidingMenuWrapper;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.services.PrinterCheckController;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.PrinterController;
import com.veldavik.opsmobile.printer.control.IPrinterContainingView;
import com.veldavik.opsmobile.printer.control.IPrinterContainingViewHelper;
import com.veldavik.opsmobile.printer.control.IPrinterPresenter;
import com.veldavik.opsmobile.printer.control.PrinterPresenter;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public abstract class BasePortraitActivity extends BaseFragmentActivity implements IJsonHttpResponseHandler, IPrinterContainingView, IPrinterDialogHelper, ILoadingDialogContainer {
    /**
     * LEFT and RIGHT pick a side of the sliding menu for toggle, unlockMenu and removeViewBehind.
     */
    public static final int LEFT = 256;
    public static final int RIGHT = 4096;
    public static final int SLIDING_MENU_LEFT_WIDTH = 80;
    public static final int SLIDING_MENU_RIGHT_WIDTH = 65;

    /**
     * TICKET_STATUS_EVENT and BLUETOOTH_SETUP_RECEIVER are the IntentFilter actions that the
     * receivers below are registered for in initStuff.
     */
    public static final String BLUETOOTH_SETUP_RECEIVER = "BLUETOOTH_SETUP_RECEIVER";
    public static final String TICKET_STATUS_EVENT = "TICKET_STATUS";
    public static final String MENU_CLICK_EVENT = "MENU_CLICK";
    public static final String ZONE_ID_CLICKED = "click_zone_id";
    public static final String FINISH_BROADCAST_CHALKING = "FinishChalkingActivity";
    /**
     * applyTheme compares ApplicationSettings.getTheme against these two values; any other value
     * leaves the current theme in place.
     */
    public static final int THEME_DARK = -2, THEME_LIGHT = -1;
    public static final String LOG_TAG = PLog.makeLogTag(BasePortraitActivity.class);
    /**
     * Static, so it is shared by every instance, and each initStuff call reloads it from settings.
     */
    protected static boolean globalMonitoringEnabled = false;
    static final String LOADING_DIALOG_TAG = "progress_dialog";
    /**
     * Set to the runtime class name in onCreate, so log lines from a subclass carry that
     * subclass's name; it is null before onCreate.
     */
    public String TAG;
    public ActivityHelper mHelper;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity;
     * toggleDelay posts to it.
     */
    public Handler handler = new Handler();
    public ProgressDialog loadingDialog;
    @Deprecated
    public SlidingMenuWrapper menu_2;
    public boolean disableRightSlide = true;
    protected IPrinterPresenter mPrinterPresenter;
    protected PrinterController mPrinterController;
    protected IPrinterContainingViewHelper mPrinterContainingViewHelper;
    protected MainActivityViewModel mMainActivityViewModel;
    protected MainMenuController mMainMenuController;
    protected MainMenuViewModel mMenuViewModel;
    private PrinterCheckController mPrinterCheckController;
    protected List<Zone> mZoneList;
    /**
     * Milliseconds of the last disconnect toast; starting at 0 means the first
     * checkDisconnectToast call always shows one.
     */
    protected long lastDisconnectToast = 0;
    public boolean ticketingEnabled = false;
    public boolean eventsEnabled = false;

    /**
     * Registered in initStuff and unregistered in onDestroy, so it is active for the whole
     * lifetime of the activity.
     */
    protected BroadcastReceiver ticketStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PLog.i(TAG, "Ticket Sync Broadcast Received");
            handleTicketSyncEvent();
        }
    };

    /**
     * Registered only when isMonitorActivity is true and hands the whole broadcast intent to the
     * presenter.
     */
    protected BroadcastReceiver bluetoothsetupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPrinterPresenter.setupPrinter(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this call comes right
        // after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        TAG = getClass().getName();
        initStuff();
        // Every activity except one whose simple class name is "ManualUploadActivity" sets the
        // upload service as allowed; that one leaves the setting as it is.
        if (!"ManualUploadActivity".equals(getClass().getSimpleName())) {
            ApplicationSettings.setAllowedToRunUploadingService(this, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The battery check runs only off the login screen and only when the operator setting is
        // on (default false); onStop stops and drops it, so each start gets a new controller.
        if (!isLoginActivity() && OperatorSetting.getBooleanOperatorSetting(this, "omm_enable_zq_battery_check", false)) {
            mPrinterCheckController = PrinterCheckController.createBound(this, this);
        }
    }

    @Override
    public void onStop() {
        if (mPrinterCheckController != null) {
            mPrinterCheckController.stop();
            mPrinterCheckController = null;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.setSupportProgressBarIndeterminateVisibility(false);
        if (!this.isLoginActivity()) {
            // Zones load lazily and reload whenever the list is empty, so an empty result is tried
            // again on the next resume.
            if (mZoneList == null || mZoneList.isEmpty()) {
                mZoneList = mHelper.loadZoneList();
            }
        }
        mPrinterPresenter.onActivityResume();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back opens or closes the left menu instead of running the
        // default back handling.
        toggle(LEFT);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ticketStatusReceiver);
        // This must match the condition used when registering in initStuff, so isMonitorActivity
        // has to return the same value in both places.
        if (isMonitorActivity()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothsetupReceiver);
        }
        loadingDialog = null;
        mPrinterPresenter.onActivityDestroy();
        super.onDestroy();
    }

    /**
     * Order matters: the helper is built before the presenter, which takes it, and the presenter
     * is then handed back to the helper. Both view models must exist before setupSlidingMenu
     * builds the menu controller from them.
     */
    protected void initStuff() {
        mHelper = new ActivityHelper(this);
        mPrinterController = TicketingApp.getInstance().getPrinterController();
        PrinterPresenter presenter = new PrinterPresenter(mPrinterController, this, mHelper);
        mPrinterPresenter = presenter;
        mHelper.setPrinterPresenter(presenter);
        mMainActivityViewModel = ViewModelProviders.of(this).get(MainActivityViewModel.class);
        mMenuViewModel = ViewModelProviders.of(this,
                new MainMenuViewModelFactory(TicketingApp.getInstance(), KoinJavaComponent.get(IOldDbDataSource.class),
                        KoinJavaComponent.get(IAppSettings.class), KoinJavaComponent.get(IOperatorSettings.class)))
                .get(MainMenuViewModel.class);
        mPrinterContainingViewHelper = mHelper;
        // The observer follows this activity's lifecycle; events already marked handled are
        // skipped, and the payload goes to processMenuClick.
        mMenuViewModel.getMenuClickEventLiveData().observe(this, (LiveDataEvent<MenuItemsHolder> event) -> {
            if (event != null && !event.getHasBeenHandled()) {
                processMenuClick(event.peekContent());
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(ticketStatusReceiver, new IntentFilter(TICKET_STATUS_EVENT));

        if (isMonitorActivity()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    bluetoothsetupReceiver, new IntentFilter(BLUETOOTH_SETUP_RECEIVER));
        }
        applyTheme();
        // The login screen skips printer setup, as it also skips the battery check in onStart.
        if (!isLoginActivity())
            mPrinterPresenter.initPrinter();
        globalMonitoringEnabled = ApplicationSettings.getGlobalMonitoringEnabled(getApplicationContext());
        // Every subclass is locked to portrait here, whatever its manifest declares.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected void processMenuClick(MenuItemsHolder holder) {
        // Default routing passes the clicked item to the router resolved from Koin, with null as
        // the second argument; subclasses can override it.
        KoinJavaComponent.get(INavigationRouter.class).navigate(this, null, holder);
    }

    protected void applyTheme() {
        switch (ApplicationSettings.getTheme(this)) {
            case THEME_DARK:
                this.setTheme(R.style.Theme_Ticketing_Dark);
                break;
            case THEME_LIGHT:
                this.setTheme(R.style.Theme_Ticketing_Light);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the disconnect toast at most once every 20 seconds.
     */
    @Override
    public void checkDisconnectToast() {
        long currentTime = System.currentTimeMillis();
        // Example: with lastDisconnectToast at 0, the first call shows a toast; a call 15000 ms
        // later shows nothing; a call 20001 ms after the first shows one and resets the time.
        if (currentTime - lastDisconnectToast > 20000) {
            lastDisconnectToast = currentTime;
            makeToast(getString(R.string.bluetooth_service_connnection_disconnect), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    protected void makeToast(final String message, final int duration) {
        // Uses the application context, and runOnUiThread lets callers on any thread raise a
        // toast.
        final Context context = getApplicationContext();
        runOnUiThread(() -> Toast.makeText(context, message, duration).show());
    }

    @Override
    public void updateLeftMenuPrinterConnected(String printerName, String printerInfo) {
        // Stays a no-op until setupSlidingMenu has created mMainMenuController.
        if (mMainMenuController != null) {
            PLog.i(TAG, "Updating Left Menu Because a Printer Connected");
            mMainMenuController.updatePrinterStatus(mPrinterPresenter, printerName);
        }
    }

    @Override
    public void updateLeftMenuPrinterDisconnected() {
        PLog.i(TAG, "Updating Left Menu Because a Printer Disconnected");
        if (mMainMenuController != null) {
            mMainMenuController.updatePrinterStatus(mPrinterPresenter, null);
        }
    }

    @Override
    protected void setupSlidingMenu(boolean disableRightSlide) {
        // Needs mMainActivityViewModel and mMenuViewModel from initStuff. The login screen only
        // disables the home button; other screens get the up arrow and sliding, and the right side
        // is removed when disableRightSlide is true.
        mMainMenuController = new MainMenuController(this, mMainActivityViewModel, mMenuViewModel);
        menu_2 = mMainMenuController.getMenuWrapper();
        mMainMenuController.getMenuWrapper().unlockMenu(LEFT);
        mMainMenuController.setupMenu();
        if (isLoginActivity()) {
            // requireNonNull throws if the activity has no support action bar.
            Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(false);
        } else {

            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            this.setSlidingActionBarEnabled(true);
            menu_2.setSlidingEnabled(true);
            if(disableRightSlide) {
                menu_2.removeViewBehind(RIGHT);
            }
        }
    }

    @Override
    public void showNewPrinterDialog() {
        mHelper.showNewPrinterDialog();
    }

    @Override
    public void printerDialog(String title, AppCompatActivity activity) {
        mHelper.printerDialog(title, activity);
    }

    protected void finishActivity(){
        // Any visible loading dialog is dismissed before the activity finishes.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        finish();
    }

    public void toggleDelay(final int menu) {
        // Toggles the given side 200 ms later on the field handler.
        handler.postDelayed(() -> toggle(menu), 200);
    }

    @Override
    public void showLoadingDialog(String message) {
        // By default the dialog can be cancelled with Back but not by touching outside it.
        showLoadingDialog(message, true, false);
    }

    @Override
    public void showLoadingDialog(String message, boolean isCancelable, boolean isCancelableOnTouchOutside) {
        // Each call builds a new dialog and keeps only the latest in the field. Dismissing acts on
        // that one, so any dialog still showing is dismissed first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(isCancelable);
        loadingDialog.setCanceledOnTouchOutside(isCancelableOnTouchOutside);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.show();
    }

    @Override
    public void dismissLoadingDialog() {
        // Any exception from the check or dismiss is caught and ignored.
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * These hooks all return false here; subclasses override them. isMonitorActivity controls the
     * bluetooth receiver, and isLoginActivity controls printer setup, zone loading, the battery
     * check and the menu layout.
     */
    protected boolean isMonitorActivity() {
        return false;
    }

    protected boolean isTicketingActivity() {
        return false;
    }

    protected boolean isHistoryActivity() {
        return false;
    }

    protected boolean isEventActivity() {
        return false;
    }

    protected boolean isSupportActivity() {
        return false;
    }

    @Override
    public boolean isLoginActivity() {
        return false;
    }

    /**
     * Returns true when at least one activity resolves ACTION_RECOGNIZE_SPEECH; an empty result or
     * any exception gives false.
     */
    protected boolean isSpeechRecognitionActivityPresented() {
        try {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result is passed to super and to the printer presenter.
        super.onActivityResult(requestCode, resultCode, intent);
        mPrinterPresenter.onActivityResult(requestCode, resultCode, intent);
    }

    public void hideBackButton() {
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void handleTimeout(ServerCalls.CallType callType) {

        // Only logs the timeout; a null callType logs the message without the ": type" suffix.
        PLog.d(TAG, "Calling onTimeout for the API call" + (callType != null ? ": "
                + callType.toString() : ""));
    }

    public void showTimeoutDialog() {
        // Skipped while the activity is finishing or when a timeout dialog is already visible, so
        // one is never stacked on another.
        if (!isFinishing()) {
            if (!ViewUtils.isTimeoutDialogVisible(this)) {
                ViewUtils.showTimeoutDialog(this);
            }
        }
    }

    /**
     * Subclasses must provide success and error handling for server calls; the timeout handling
     * here only logs.
     */
    @Override
    public abstract void handleError(Throwable throwable, String s);
    @Override
    public abstract void handleResponse(JSONObject jsonObject, ServerCalls.CallType callType);

    public void handleTicketSyncEvent(){
        // The TICKET_STATUS_EVENT broadcast ends here, asking the presenter to refresh the menu's
        // sync status.
        mPrinterPresenter.updateMenuSyncStatus();
    }

    @Deprecated
    public IPrinterPresenter getPrinterPresenter() {
        return mPrinterPresenter;
    }
}
