/*
 * Drives printer connection for a screen, keeping the PrinterController's printer object, the
 * saved printer settings and the view's menu in step. initPrinter and onActivityResume reconnect
 * to a saved or N5 printer; connectToPrinter resolves the printer type, asking the user through
 * the view helper when it is generic, with the answer returning through onActivityResult.
 * actuallyConnectToPrinter reuses or replaces the printer object, attaches one-shot connection and
 * event listeners, and connects on a background thread. One lazily built shared event listener
 * persists settings and updates the menu, and onActivityDestroy detaches it. The inProcess and
 * connection-loop flags are the state kept across these calls.
 */
package com.veldavik.opsmobile.printer.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.BluetoothDeviceHolder;
import com.veldavik.opsmobile.printer.CommonPrinter;
import com.veldavik.opsmobile.printer.Printer;
import com.veldavik.opsmobile.printer.PrinterController;
import com.veldavik.opsmobile.printer.PrinterFactory;
import com.rensalix.n5library.N5Information;

import java.util.Objects;

public class PrinterPresenter implements IPrinterPresenter {

    public static final String LOG_TAG = PLog.makeLogTag(PrinterPresenter.class);
    /**
     * Shared by all instances; each connect attempt tags crash reports with the printer type and
     * address.
     */
    private static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private final PrinterController mController;
    private final IPrinterContainingView mView;
    private CommonPrinter.PrinterEventListener mPrinterEventListener;
    /**
     * CONNECTED and NOT_CONNECTED are appended directly to the label in getFullPrinterLabel, with
     * no space before them.
     */
    public static final String CONNECTED = "(Connected)";
    public static final String NOT_CONNECTED = "(Not Connected)";
    private final IPrinterContainingViewHelper mViewHelper;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the presenter, so
     * callbacks from the connection thread post their toasts and dialogs back through it.
     */
    private Handler handler = new Handler();
    /**
     * While true, a failed connection reopens the not-connected dialog instead of toasting; it is
     * cleared by any success or by a failure while it is false.
     */
    private boolean mForcePrinterConnectionLoop = false;
    /**
     * Set only through setInProcess; cleared here on a cancelled setup or a non-OK
     * printer-selection result.
     */
    private boolean inProcess = false;

    public PrinterPresenter(PrinterController printerController, IPrinterContainingView view, IPrinterContainingViewHelper viewHelper) {
        mController = printerController;
        mView = view;
        mViewHelper = viewHelper;
    }

    @Override
    public void setInProcess(boolean inProcessFlag) {
        inProcess = inProcessFlag;
    }

    @Override
    public boolean isInProcess() {
        return inProcess;
    }

    /**
     * Does the initial connect to the saved printer when ticketing or events are enabled.
     */
    @Override
    public void initPrinter() {
        boolean ticketingEnabled = ApplicationSettings.getTicketingEnabled(mView.getAppContext());
        boolean eventsEnabled = ApplicationSettings.getEventsEnabled(mView.getAppContext());
        // Nothing happens unless ticketing or events are enabled.
        if (ticketingEnabled || eventsEnabled) {
            Printer printer = mController.getPrinterObject();
            if (printer == null) {
                PLog.i(LOG_TAG, "Printer object is null - trying to connect to saved printer");
                connectToSavedPrinter();
                return;
            }
            // A printer already connecting is left alone, so no second listener or connect attempt
            // is added.
            if (printer.getState() == CommonPrinter.STATE_CONNECTING) {
                return;
            }
            if (printer.getPrinterType().equals("N5Print")) {
                setN5Printer();
                return;
            }
            PLog.i(LOG_TAG, "Printer object is not null - type: " + printer.getPrinterType());
            PLog.i("Adding printer listener in BasePortraitActivity");
            printer.addPrinterEventListener(getPrinterEventListener());
        }
    }

    /**
     * Reads the saved type and description; a null type means no printer was ever saved, so
     * nothing is tried.
     */
    private void connectToSavedPrinter() {
        String printerType = ApplicationSettings.getPrinterType(mView.getAppContext());
        String defaultPrinter = ApplicationSettings.getDefaultPrinter(mView.getAppContext());
        if (printerType == null) {
            return;
        }
        if (printerType.equals("N5Print")) {
            setN5Printer();
            return;
        }
        if (!TextUtils.isEmpty(defaultPrinter)) {
            // The saved description is expected as name#address; for "Desk#00:11:22:33:44:55" the
            // address is "00:11:22:33:44:55". A description without '#' has no second element to
            // read.
            String address = defaultPrinter.split("#")[1];
            PLog.i(LOG_TAG, "Trying to connect to " + address);
            connectToPrinter(defaultPrinter, address,false);
        }
    }

    /**
     * Returns false below KitKat or when the app's current printer is already N5Print; otherwise
     * true only when the N5 service and platform are both available.
     */
    private boolean n5NeedsSetup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        Printer printer = TicketingApp.getPrinterObject();

        if (printer != null) {
            if (printer.getPrinterType().equals("N5Print")) {
                return false;
            }
        }

        return N5Information.isServiceAvailable() && N5Information.isPlatformAvailable();
    }

    private void setN5Printer() {
        Printer printer = mController.getPrinterObject();
        // Keeps an existing N5 printer, otherwise replaces the controller's printer with a new one
        // that has an empty address. The connect runs on the calling thread, and both saved
        // settings become "N5Print" so later reconnects take the N5 branch.
        if (printer == null || !"N5Print".equals(printer.getPrinterTypeEnum())) {
            printer =
                    PrinterFactory.makePrinter(mView.getAppContext(), "N5Print", "", handler);
            mController.setPrinterObject(printer);
        }
        printer.addPrinterEventListener(getPrinterEventListener());
        printer.connect();
        saveDefaultPrinterSetting("N5Print", "N5Print");
    }

    private void saveDefaultPrinterSetting(String printerDesc, String printerType) {
        ApplicationSettings.setDefaultPrinter(mView.getAppContext(), printerDesc);
        ApplicationSettings.setPrinterType(mView.getAppContext(), printerType);
    }

    @Override
    public void connectToPrinter(String printerDescription, String address, boolean forceDialogLooping) {
        // Generic types need a user choice: with forceDialogLooping the type screen always opens;
        // otherwise a previously selected non-Generic type is reused and the screen opens only
        // when there is none. A known type resets the selected type to "Generic" before
        // connecting.
        String printerType = BluetoothDeviceHolder.getPrinterType(printerDescription, address);
        PLog.i(LOG_TAG, "Printer type was determined to be " + printerType);
        if (printerType.equals("Generic")) {
            if (forceDialogLooping) {
                mViewHelper.startSelectPrinterTypeActivity(address, printerDescription);
            } else {
                String savedPrinterType = ApplicationSettings.getSelectedPrinterType(mView.getAppContext());
                if (savedPrinterType != null && !savedPrinterType.equals("Generic")) {
                    PLog.i(LOG_TAG, "Loading the saved printer type which is " + savedPrinterType + ". Trying to connect");
                    actuallyConnectToPrinter(address, savedPrinterType);
                } else {
                    mViewHelper.startSelectPrinterTypeActivity(address, printerDescription);
                }
            }
        } else {
            ApplicationSettings.setSelectedPrinterType(mView.getAppContext(), "Generic");
            PLog.i(LOG_TAG, "Actually try and connect to the printer");
            actuallyConnectToPrinter(address, printerType);
        }
    }

    private void actuallyConnectToPrinter(String address, String printerType) {
        crashlytics.setCustomKey("printerType", printerType);
        crashlytics.setCustomKey("printerAddress", address);
        Printer printerLocal = mController.getPrinterObject();
        final Printer previousPrinter = printerLocal;
        // The current printer is reused only when both its type and its address match;
        // Objects.equals tolerates nulls. Otherwise a new printer replaces it and the menu is set
        // to disconnected until the connect event arrives.
        if (null == printerLocal
                || (!Objects.equals(printerLocal.getPrinterTypeEnum(), printerType))
                || (!Objects.equals(printerLocal.getAddress(), address))) {
            printerLocal = PrinterFactory.makePrinter(mView.getAppContext(), printerType, address, handler);
            mController.setPrinterObject(printerLocal);
            mView.updateLeftMenuPrinterDisconnected();
        }
        final Printer printer = printerLocal;
        // A one-element array lets the connection listener, declared first, remove the event
        // listener declared after it.
        final CommonPrinter.PrinterEventListener[] eventListenerRef = new CommonPrinter.PrinterEventListener[1];
        CommonPrinter.PrinterConnectionListener connectionListener = new CommonPrinter.PrinterConnectionListener() {
            @Override
            public void onPrinterConnection(boolean success, Bundle bundle) {
                final String resultMessage;

                if (success) {
                    resultMessage = mView.getAppContext().getString(R.string.bluetooth_service_connnection_success);
                } else {
                    resultMessage = mView.getAppContext().getString(R.string.bluetooth_service_connnection_failure);
                }

                PLog.i(LOG_TAG, "Printer Connection Result - " + resultMessage);

                handler.post(() -> {
                    if (!success && mForcePrinterConnectionLoop) {
                        showPrinterNotConnectedDialog(true);
                    } else {
                        mForcePrinterConnectionLoop = false;
                        Toast.makeText(mView.getAppContext(), resultMessage, Toast.LENGTH_SHORT)
                             .show();
                    }
                });
                printer.removePrinterConnectionListener(this);
                if (!success) {
                    printer.removePrinterEventListener(eventListenerRef[0]);
                }
            }
        };
        CommonPrinter.PrinterEventListener printerEventListener = new CommonPrinter.PrinterEventListener() {
            @Override
            public void onPrinterEvent(CommonPrinter.PrinterEvent event, Bundle bundle) {
                // Only the first DEVICE_CONNECTED is handled, after which the listener removes
                // itself. It saves the name and type from the bundle, moves the shared listener
                // from the previous printer to this one, then forwards the event by hand, since
                // the shared listener was added after this event was dispatched.
                if (event == CommonPrinter.PrinterEvent.DEVICE_CONNECTED) {
                    printer.removePrinterEventListener(this);

                    Printer oldPrinter = previousPrinter;
                    String printerName = bundle.getString("device_name");
                    String printerTypeLocal = bundle.getString("printer_type");

                    ApplicationSettings.setDefaultPrinter(mView.getAppContext(), printerName);
                    ApplicationSettings.setPrinterType(mView.getAppContext(), printerTypeLocal);
                    mController.setPrinterObject(printer);

                    if (oldPrinter != null) {
                        oldPrinter.removePrinterEventListener(getPrinterEventListener());
                    }
                    printer.addPrinterEventListener(getPrinterEventListener());

                    getPrinterEventListener().onPrinterEvent(event, bundle);
                }
            }
        };

        eventListenerRef[0] = printerEventListener;
        // Both listeners are registered before the connect thread starts, so no early event is
        // missed.
        printerLocal.addPrinterConnectionListener(connectionListener);
        printerLocal.addPrinterEventListener(printerEventListener);
        final Printer finalPrinter = printerLocal;
        // Connecting on a separate thread keeps the caller from blocking; the attempt toast is
        // posted to the handler meanwhile.
        new Thread(finalPrinter::connect, "ZPLPrinter->connect").start();
        handler.post(() -> ViewUtils.Toast(mView.getAppContext(), R.string.bluetooth_service_attempting_connnection, Toast.LENGTH_LONG));
    }

    @Override
    public void showPrinterNotConnectedDialog(boolean forceDialogLooping) {
        // The saved description is read when the dialog is shown, not when it is confirmed. On
        // confirm: "N5Print" reconnects the N5 printer, any other description reconnects in
        // looping mode through its '#' address, and null opens the new-printer screen.
        String printerDescription = ApplicationSettings.getDefaultPrinter(mView.getAppContext());
        mViewHelper.showPrinterNotConnectedDialog(() -> {
            ApplicationSettings.setDeepLinkPrinterDcDialogShowing(mView.getAppContext(), false);
            if (forceDialogLooping) {
                this.mForcePrinterConnectionLoop = true;
            }
            if ("N5Print".equals(printerDescription)) {
                setN5Printer();
            } else if (printerDescription != null) {
                String address = printerDescription.split("#")[1];
                connectToPrinter(printerDescription, address, true);
            } else {
                mViewHelper.startNewPrinterActivity();
            }
        });
    }

    @Override
    public void setupPrinter(Intent data) {
        // Extras must be present, or requireNonNull throws. This path never forces the dialog
        // loop.
        Bundle extras = data.getExtras();
        Objects.requireNonNull(extras);
        String printerLabel = extras.getString("printerName");
        String address = extras.getString("printerAddress");
        boolean isPaired = extras.getBoolean("isPaired");
        printerAction(address, printerLabel, isPaired, false);

        boolean ticketingEnabled = ApplicationSettings.getTicketingEnabled(mView.getAppContext());
        boolean eventsEnabled = ApplicationSettings.getEventsEnabled(mView.getAppContext());
        if (ticketingEnabled || eventsEnabled) {
            updateMenuSyncStatus();
        }
        PLog.e(LOG_TAG, "I bet it doesn't work ever", new RuntimeException("It should never happened"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 999 returns a chosen printer, connected in looping mode, while any other result
        // clears inProcess. Request 998 returns a chosen type and connects directly, returning
        // before the menu sync update; a non-OK 998 falls through to that update.
        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                Objects.requireNonNull(extras);
                String printerLabel = extras.getString("printerName");
                String address = extras.getString("printerAddress");
                boolean isPaired = extras.getBoolean("isPaired");
                printerAction(address, printerLabel, isPaired, true);
            } else { // failed
                inProcess = false;
            }
        } else if (requestCode == 998) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String address = extras.getString("address");
                    String printerType = extras.getString("printerDescription");
                    actuallyConnectToPrinter(address, printerType);
                }
                return;
            }
        }
        boolean ticketingEnabled = ApplicationSettings.getTicketingEnabled(mView.getAppContext());
        boolean eventsEnabled = ApplicationSettings.getEventsEnabled(mView.getAppContext());
        if (ticketingEnabled || eventsEnabled) {
            updateMenuSyncStatus();
        }
    }

    private void printerAction(String address, String printerLabel, boolean isPaired, boolean forceDialogLooping) {
        // An unpaired printer gets the pairing dialog instead of a connection attempt.
        if (!isPaired) {
            mViewHelper.showPairingDialog(printerLabel, address);
        } else {
            connectToPrinter(printerLabel, address, forceDialogLooping);
        }
    }

    @Override
    public void cancelPrinterSetup() {
        // Records that setup was skipped and ends the in-process state.
        ApplicationSettings.setPrinterSetupSkipped(mView.getAppContext(), true);
        inProcess = false;
    }

    @Override
    public void onActivityResume() {
        if (!mView.isLoginActivity() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only ticketing is checked here; events alone do not trigger N5 setup on resume.
            if (n5NeedsSetup() && ApplicationSettings.getTicketingEnabled(mView.getAppContext())) {
                setN5Printer();
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        PLog.i("Removing printer listener in BasePortraitActivity");
        // Detaches the shared listener from the controller's current printer only; a printer
        // replaced earlier had it moved on connect.
        Printer printer = mController.getPrinterObject();
        if (printer != null) {
            printer.removePrinterEventListener(mPrinterEventListener);
        }
    }

    @Override
    public void updateMenuSyncStatus() {
    }

    /**
     * Built once and cached, so the same instance can be added to and removed from successive
     * printers. A connect event saves the name and type and marks the menu connected; failure and
     * disconnect mark it disconnected, and a disconnect also asks the view to check its toast.
     */
    private CommonPrinter.PrinterEventListener getPrinterEventListener() {
        if (mPrinterEventListener == null) {
            mPrinterEventListener = (event, bundle) -> {
                String eventDesc;
                switch (event) {
                    case CONNECTION_FAILED:
                        mView.updateLeftMenuPrinterDisconnected();
                        eventDesc = "Connection Failed";
                        break;
                    case DEVICE_CONNECTED:
                        String printerName = bundle.getString("device_name");
                        String printerType = bundle.getString("printer_type");
                        saveDefaultPrinterSetting(printerName, printerType);
                        mView.updateLeftMenuPrinterConnected(printerName, printerType);
                        eventDesc = "Connected";
                        break;
                    case DEVICE_DISCONNECTED:
                        mView.checkDisconnectToast();
                        mView.updateLeftMenuPrinterDisconnected();
                        eventDesc = "Disconnected";
                        break;
                    default:
                        eventDesc = "Unknown Event";
                        break;
                }
                PLog.i(LOG_TAG, "Printer Event Received - " + eventDesc);
            };
        }
        return mPrinterEventListener;
    }

    @Override
    public String getFullPrinterLabel() {
        // Returns null when there is no printer. The label source is the saved description, or the
        // printer's address when that is empty; for example a label "Desk" becomes
        // "Desk(Connected)" only in STATE_CONNECTED, and "Desk(Not Connected)" in any other state.
        Printer printer = mController.getPrinterObject();
        String printerLabel = null;
        if (printer != null) {
            String defaultPrinter = ApplicationSettings.getDefaultPrinter(mView.getAppContext());
            String printerLabeled = (TextUtils.isEmpty(defaultPrinter)) ? printer.getAddress() : defaultPrinter;
            printerLabel = printer.getPrinterLabel(printerLabeled);
            printerLabel = (printer.getState() == CommonPrinter.STATE_CONNECTED) ? printerLabel + CONNECTED : printerLabel + NOT_CONNECTED;
        }
        return printerLabel;
    }

    @Override
    public boolean isPrinterChangeAllowed() {
        // Changing printers is allowed only when the N5 service or platform is unavailable.
        return !(N5Information.isServiceAvailable() && N5Information.isPlatformAvailable());
    }
}
