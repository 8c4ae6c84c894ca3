/*
 * Helper bound to one Activity that shows the printer setup dialogs, builds the left side menu,
 * reads operator zones and starts or stops the GPS and ticketing services. The same Activity
 * serves as the Context for strings, settings and dialogs, and as the launcher for activities that
 * return results. Printer decisions are handed to an IPrinterPresenter, which must be supplied
 * through setPrinterPresenter before any presenter-backed method runs. A caller typically gets
 * zones from loadZoneList and passes them, with a printer count, into populateLeftMenu.
 * startServices and stopService consult isServiceRunning first, so a service that is already
 * running is not started again.
 */
package com.veldavik.opsmobile.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.opsmobile.R;
import com.veldavik.opsmobile.core.adapters.MenuAdapter;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.services.GPSService;
import com.veldavik.opsmobile.core.services.TicketingService;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PlayStoreUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.printer.CommonPrinter;
import com.veldavik.opsmobile.printer.Printer;
import com.veldavik.opsmobile.printer.control.IPrinterContainingViewHelper;
import com.veldavik.opsmobile.printer.control.IPrinterPresenter;
import com.rensalix.n5library.N5Information;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view side of the printer flow: the presenter calls back into these methods to show dialogs
 * and launch the printer selection screens.
 */
public class ActivityHelper implements IPrinterContainingViewHelper {
	
    public static final String TAG = "ActivityHelper";

	/**
	 * Both fields hold the constructor's Activity; context is used for resources, settings and
	 * dialogs, while activity starts activities and services and looks up views.
	 */
	private final Context context;
    private final Activity activity;
	protected int code;
	/**
	 * Request codes for startActivityForResult, so the hosting activity can tell a printer
	 * selection result (999) from a printer type result (998).
	 */
	public static final int PRINTER_ACTIVITY_REQUEST = 999;
	public static final int PRINTER_TYPE_ACTIVITY_REQUEST = 998;
	public static final String TICKET_ID = "ticket_id";
	public static final String OUTSTANDING_TICKETS = "outstanding_tickets";

    /**
     * Stays null until setPrinterPresenter is called.
     */
    private IPrinterPresenter mPrinterPresenter;

	public ActivityHelper(final Activity ctx) {
		this.context = ctx;
        this.activity = ctx;
	}

    @Override
    public void setPrinterPresenter(IPrinterPresenter printerPresenter) {
        mPrinterPresenter = printerPresenter;
    }


	/**
     * Creates an alert dialog instance.
     */
    private AlertDialog createAlertDialog(
            final String title,
            final String message,

            final String positiveButton,
            final String negativeButton,

            boolean cancellable,
            DialogInterface.OnClickListener positiveClick,
            DialogInterface.OnClickListener negativeClick) {

        // Builds the dialog without showing it; callers call show() themselves.
        final AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setCancelable(cancellable);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, positiveButton, positiveClick);

        // Negative is optional.
        if (negativeButton != null && negativeClick != null) {
            // A dialog gets a negative button only when both the label and the listener are
            // non-null; showPrinterNotConnectedDialog passes nulls and gets a single-button
            // dialog.
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton, negativeClick);
        }

        return alert;
    }

    public Context getContext() {
        return context;
    }

    public void showNewPrinterDialog() {
        // Marks the presenter busy before asking. Only the negative path clears the flag here; the
        // positive path leaves it set while SelectPrinterActivity runs.
        mPrinterPresenter.setInProcess(true);

        String title = this.context.getString(R.string.new_printer_dialog_title);
        String message = this.context.getString(R.string.new_printer_dialog_message);
        String positive = this.context.getString(R.string.new_printer_dialog_positive_button);
        String negative = this.context.getString(R.string.new_printer_dialog_negative_button);

        final AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setCancelable(false); // prevent the system from canceling it
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, positive, (dialog, which) -> {
            // The selection result comes back to the activity under PRINTER_ACTIVITY_REQUEST.
            startNewPrinterActivity();
            dialog.dismiss();
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, negative, (dialog, which) -> {
            dialog.dismiss();
            // Persists that printer setup was skipped before the presenter's busy flag is
            // released.
            ApplicationSettings.setPrinterSetupSkipped(this.context, true);
            mPrinterPresenter.setInProcess(false);
        });
        alert.show();
    }

    @Override
    public void startNewPrinterActivity() {

        Intent intent = new Intent(this.context, SelectPrinterActivity.class);

        // Make sure any active printer is cleared of its threads.
        final Printer printer = TicketingApp.getPrinterObject();
        // Only a connected or connecting printer is stopped; an idle printer, or no printer object
        // at all, is left as it is.
        if (printer != null && (printer.getState() == CommonPrinter.STATE_CONNECTED ||
                printer.getState() == CommonPrinter.STATE_CONNECTING)) {
            printer.stopWithEvent(false); // stop and don't publish the event
        }

        // Start (and wait for) a result.
        this.activity.startActivityForResult(intent, PRINTER_ACTIVITY_REQUEST);
    }

    /**
     * Shows a dialog asking whether to pair with the printer.
     * @param address
     * @param deviceName
     */
    @Override
	public void showPairingDialog(final String address, final String deviceName) {
        String title = this.context.getString(R.string.printer_pairing_dialog_title);
        // The message resource is a format string whose first placeholder receives the address.
        String message = String.format(this.context.getString(R.string.printer_pairing_dialog_message), address);
        String positive = this.context.getString(R.string.printer_pairing_dialog_positive_button);
        String negative = this.context.getString(R.string.printer_pairing_dialog_negative_button);

        final AlertDialog alert = new AlertDialog.Builder(this.context).create();
        alert.setCancelable(false); // prevent the system from canceling it
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, positive, (dialog, which) -> {
            // Passing true asks the presenter to create a bond with the device as part of
            // connecting.
            final boolean createBond = true;
            mPrinterPresenter.connectToPrinter(address, deviceName, createBond);
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, negative, (dialog, which) -> {
            dialog.dismiss();
            // Declining ends the setup flow through the presenter instead of just closing the
            // dialog.
            mPrinterPresenter.cancelPrinterSetup();
        });
        alert.show();
	}

    @Override
	public void startSelectPrinterTypeActivity(String address, String deviceName) {

        PLog.i(TAG, "Asking the user what the printer type actually is");
        // The intent is built from the application context but launched by the activity, so the
        // result returns here with PRINTER_TYPE_ACTIVITY_REQUEST.
        Intent intent = new Intent(this.activity.getApplicationContext(), SelectPrinterTypeActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("deviceName", deviceName);
        this.activity.startActivityForResult(intent, PRINTER_TYPE_ACTIVITY_REQUEST);
    }

    /**
     * Offers one action for the stored default printer: locate it when its state is 3, otherwise
     * connect. The address is the part after the first '#'; the built-in "N5Print" has none and is
     * set up again through the presenter. With no stored default, a missing
     * printer alert is shown instead. The context argument builds the dialog, while the field
     * supplies settings and strings.
     */
    public void printerDialog(final String title, final Context context) {
		// The stored default is read through the field context, not the context argument.
		final String defaultPrinter = ApplicationSettings.getDefaultPrinter(this.context);
        if (defaultPrinter != null) {
            final CharSequence[] items = new CharSequence[1];
            final Printer printer = TicketingApp.getPrinterObject();
            // The state is captured once, when the dialog is built. The click acts on this
            // snapshot, not on the printer's state at click time, and -1 stands in when there is
            // no printer object.
            final int state = (printer != null) ? printer.getState() : -1;
            if (state == CommonPrinter.STATE_CONNECTED) {
                items[0] = "Locate Printer";
            } else {
                items[0] = "Connect";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The chosen action runs on a new thread, so the presenter and printer calls
                    // below happen off the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            if (state == CommonPrinter.STATE_CONNECTED) { // get attention
                                printer.sendAlertCommand();
                            } else if ("N5Print".equals(defaultPrinter)) { // the built-in printer
                                mPrinterPresenter.initPrinter();
                            } else { // connect
                                // The whole stored string is passed as the address, and the
                                // segment after the first '#' becomes the device name. For
                                // example, "AA#Zebra" gives name "Zebra", and "A#B#C" gives "B". A
                                // value with no '#' throws ArrayIndexOutOfBoundsException on this
                                // worker thread.
                                mPrinterPresenter.connectToPrinter(defaultPrinter, defaultPrinter.split("#")[1], true);
                            }
                        }
                    }, "ZPLPrinter->connect").start();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // With no default printer, only a plain alert is shown and the presenter is not
            // called.
            ViewUtils.alert(this.context,
                    this.context.getString(R.string.missing_printer_title),
                    this.context.getString(R.string.missing_printer_message));
        }
    }

    public List<Zone> loadZoneList() {
        // Always returns a list, possibly empty. A JSONException ends parsing and returns the
        // zones added before the failing entry.
        List<Zone> zoneList = new ArrayList<>();
        try {
			final String zonesString;
			final boolean parkingEnabled = ApplicationSettings.getParkingEnabled(this.context);
			// Global monitoring ignores the configured zones and yields exactly one synthetic
			// lookup zone, with id 0 and type 3.
			if (ApplicationSettings.getGlobalMonitoringEnabled(this.context)) {
				final int zoneTypeId = 3; // LPN
				final int zoneId = 0;
                final String zoneNumberLabel = "Lookup";
                final int cashCheckin = 0;
                final int activeOnly = 0;
                final Zone zone = new Zone(zoneId, "LPN", zoneTypeId, cashCheckin, 0, zoneNumberLabel, activeOnly, 0, 0, 0, false, 1, 1);
                zoneList.add(zone);
			} else {
				// When parking is disabled, zonesString stays null and the list ends up empty.
				if (parkingEnabled) {
					zonesString = ApplicationSettings.getOperatorLocations(this.context);
				} else {
					zonesString = null;
				}
				if (!TextUtils.isEmpty(zonesString)) {
					// Settings hold a JSON array of zone objects. The getInt, getString and
					// getBoolean keys are required and throw if absent, while optInt keys fall
					// back to 0 for the mapped zone and 1 for both visibility flags.
					JSONArray zoneArray = new JSONArray(zonesString);
					for (int i = 0; i < zoneArray.length(); i++) {
						JSONObject zoneObject = zoneArray.getJSONObject(i);

						// Unpack the results.
						final int zoneId = zoneObject.getInt("zoneid");
						final int zoneTypeId = zoneObject.getInt("zonetype_id");
						final int enableCashCheckin = zoneObject.getInt("enablecashcheckin");
						final int activeOnly = zoneObject.getInt("monitorspacebasedactiveonly");
						final int mappedToZoneId = zoneObject.optInt("mapped_to_zone_id", 0);
						final int visible = zoneObject.optInt("visible_opsmanmobile", 1);
                        final int issuanceVisible = zoneObject.optInt("issuance_visible", 1);
						final String zoneNumber = zoneObject.getString("zonenumber");
						final String zoneName = zoneObject.getString("zonename");
						final boolean hasAlphaSpaces = zoneObject.getBoolean("has_alpha_spaces");
						final int defaultViolationTypeId = zoneObject.getInt("default_violationtype_id");

						if (Zone.isTypeSupported(zoneTypeId)) {
							final Zone zone = new Zone(zoneId, zoneNumber, zoneTypeId, enableCashCheckin, 0,
									zoneName, activeOnly, defaultViolationTypeId, mappedToZoneId, hasAlphaSpaces, visible, issuanceVisible);

                            // A zone is kept only if its type is supported, is 2 or 3, and
                            // shouldAddToSidemenu agrees; other entries are skipped silently.
                            if ((zoneTypeId == 2 || zoneTypeId == 3) && zone.shouldAddToSidemenu()) {
								zoneList.add(zone);
							}
						}
					}
				}
			}
        } catch (JSONException e) {
            PLog.logException(TAG, e);
        }
        return zoneList;
    }

	/**
	 * Fills left_menu_list in a fixed group order: ticketing, zones, officer reports, printers,
	 * transit, then options. Returns the bound adapter, or null if anything inside the try block
	 * throws.
	 */
	public MenuAdapter<MenuItemsHolder> populateLeftMenu(AdapterView.OnItemClickListener listener, final int printerCount, final List<Zone> zoneList) {
        final boolean ticketingEnabled = ApplicationSettings.getTicketingEnabled(this.context);
        final boolean lpnLookUpEnabled = ApplicationSettings.getLpnLookUpEnabled(this.context);
		final boolean globalMonitoringEnabled = ApplicationSettings.getGlobalMonitoringEnabled(this.context);
		final boolean transitEnabled = ApplicationSettings.getTransitEnabled(this.context);
		final boolean nfcSessionEnabled = ApplicationSettings.getNfcSessionEnabled(this.context);
        // Only the string "1" enables officer reports. This line sits outside the try block, so an
        // exception here reaches the caller instead of producing null.
        final boolean officerreportsEnabled = ApplicationSettings.getOfficerReportsEnabled(this.context).equals("1");
        final boolean updateAvailable = PlayStoreUtils.isUpdateAvailable(this.context);
        final boolean chalkingEnabled =  ApplicationSettings.getChalkingEnabled(this.context);
		// When this operator setting is on, the per-zone rows are replaced by a single select-zone
		// entry with id 14.
		final boolean shouldHideSelectedZone = OperatorSetting.getBooleanOperatorSetting(this.context, "omm_enable_filtered_zone_list", false);

        try {
        	ArrayList<MenuItemsHolder> items = new ArrayList<>();

			if (ticketingEnabled) {
                items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_ticketing), 0));
                items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_new_ticket), 1));
                items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_previous_tickets), 2));
				if (chalkingEnabled) {
					items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_chalking), 12));
				}

				if (ApplicationSettings.getLPRSideMenuEnabled(this.context)) {
					// The label's count placeholder is filled with "0" when the menu is built.
					items.add(new MenuItemsHolder(String.format(this.activity.getString(R.string.menu_lpr_violations), "0"), 13));
				}
            }

			items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_zones), 0));

			if (globalMonitoringEnabled) {
				// Global monitoring expects exactly the one zone that loadZoneList creates. Any
				// other size is logged, and no zone row is added.
				if (zoneList.size() == 1) {
					items.add(new MenuItemsHolder(zoneList.get(0)));
				} else {
					PLog.logException(TAG, new RuntimeException("Incorrect size of zone list"));
				}
			} else if (shouldHideSelectedZone) {
                items.add(new MenuItemsHolder(this.activity.getString(R.string.select_zone_menu_item), 14));
            } else {
				for (Zone z : zoneList) {
					items.add(new MenuItemsHolder(z));
				}
			}
            if (officerreportsEnabled) {
                items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_officer_reports_header), 0));
                items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_submit_officer_report), 11));
            }
            if (ticketingEnabled) {
                items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_paired_printers), 10));
                // With no printers, an add-printer row appears instead. It shares id 4 with the
                // change-printer row.
                if (printerCount > 0) {
                    // The change-printer row is omitted on KitKat or later when the N5 print
                    // service is available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                            !N5Information.isServiceAvailable()) {
                        items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_change_printer), 4));
                    }
                    // Use the full printer label, or a generic string if that is null.
                    String printerName = mPrinterPresenter.getFullPrinterLabel();
                    // A null label is logged and replaced with a generic one, so the menu still
                    // shows the printer row with id -2.
                    if (printerName == null) {
                        RuntimeException runtimeException = new RuntimeException("When populating the side menu, a printer is detected but it is null");
                        PLog.e(TAG, runtimeException);
                        printerName = "Printer...";
                    }
                    items.add(new MenuItemsHolder(printerName, -2));
                } else { // no printers have been defined yet
                    items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_add_printer), 4));
                }
            }

			if (transitEnabled) {
				items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_transit), 20));
				items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_transit_monitor), 21));

				if (nfcSessionEnabled) {
					items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_transit_nfc_monitor), 22));
				}
			}

            items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_options), 0));

            if (lpnLookUpEnabled) {
                items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_lpn_lookup), 5));
            }

            // The support row carries an extra update label only when a store update is available;
            // otherwise that label is null.
            final String btnTextUpdate = (updateAvailable)
                    ? this.activity.getString(R.string.activity_support_updates)
                    : null;

		    items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_support), 7, btnTextUpdate));
            items.add(new MenuItemsHolder(this.activity.getString(R.string.menu_logout), 8));

			// The list view is not null-checked. If the view is missing, setOnItemClickListener
			// throws, the catch below logs it, and the method returns null.
			ListView listView = (ListView) this.activity.findViewById(R.id.left_menu_list);
            MenuAdapter<MenuItemsHolder> adapter = new MenuAdapter<>(this.context, R.layout.menu_list_row_view, R.layout.menu_section_row_view, items);

            // Populate the officer's name.
            final String officerName = ApplicationSettings.getOfficerName(this.context);
            final TextView officerNameView = (TextView) this.activity.findViewById(R.id.officerName);
            // The officer name view is optional in the layout, so it is only filled when found.
            if (officerNameView != null) {
                officerNameView.setText(officerName);
            }

            if(ticketingEnabled) {
                // Ensure the menu sync status is correct.
                mPrinterPresenter.updateMenuSyncStatus();
            }
			listView.setOnItemClickListener(listener);
			listView.setAdapter(adapter);
			return adapter;
        } catch (Exception e) {
            PLog.logException(TAG, e);
        }

        return null;
    }

	/**
	 * Starts the {@link com.veldavik.opsmobile.core.services.TicketingService} and the
	 * {@link com.veldavik.opsmobile.core.services.GPSService} if they are not running.
	 */
	public void startServices() {
        PLog.i(TAG, "Starting the services (TicketingService, GPSService)");
		// From Android O, apps started from the background must use startForegroundService. Note
		// the start order differs: GPS starts first on O and later, ticketing first on older
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundServiceSafe(GPSService.class);
            startForegroundServiceSafe(TicketingService.class);
		} else {
			startService(TicketingService.class);
			startService(GPSService.class);
		}
	}

    private void startForegroundServiceSafe(Class clazz) {
        // Services that are already running are skipped, so repeated calls send no second start
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isServiceRunning(clazz)) {
            Intent intent = new Intent(this.context, clazz);
            activity.startForegroundService(intent);
        }
    }
	
	/**
	 * Is called from {@link #startServices()} if needed.
	 */
	protected void startService(Class<?> clazz) {
		// getSimpleName is empty for anonymous classes, so "Unknown" keeps the log line readable.
		String className = clazz.getSimpleName();
		if (className.isEmpty()) {
			className = "Unknown";
		}
		if(isServiceRunning(clazz)) {
            PLog.i(TAG, className + " - is already running");
		} else {
            PLog.i(TAG, className + " - is not running - calling start command");
			Intent intent = new Intent(this.context, clazz);
			this.activity.startService(intent);
		}
	}

	/**
	 * Stop a service.
	 */
	public void stopService(final Class<?> clazz) {
		String className = clazz.getSimpleName();
		if (className.isEmpty()) {
			className = "Unknown";
		}
		// Stopping is skipped when the service is not found running, so only a logged message
		// results.
		if (!isServiceRunning(clazz)) {
            PLog.i(TAG, className + " - is already stopped");
		} else {
            PLog.i(TAG, className + " - is running - calling stop command");
			Intent intent = new Intent(this.context, clazz);
			this.activity.stopService(intent);
		}
	}

	/**
	 * Checks whether the service is running.
	 */
	protected boolean isServiceRunning(final Class<?> clazz) {
		ActivityManager manager = (ActivityManager) this.activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches the fully qualified class name against each running service reported. From
		// Android O this API lists only the calling app's own services, which covers the services
		// started here.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (clazz.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

    @Override
    public void updateMenuSyncStatus(String printerName) {
        // No-op
    }

    @Override
    public void showPrinterNotConnectedDialog(final Runnable callback) {

        String title = this.context.getString(R.string.dialog_not_connected_title);
        String message = this.context.getString(R.string.dialog_not_connected_message);
        String positive = this.context.getString(R.string.connect);

        // Build the alert dialog object.
        final AlertDialog alert = this.createAlertDialog(title, message,
                positive, null, false,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs before the dismiss. The dialog is not cancellable and
                        // has only this button, so pressing Connect is the only way to close it.
                        callback.run();
                        dialog.dismiss();
                    }
                }, null);

        // Display it.
        alert.show();
    }

	public void showPromptForEnablingGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		// Unlike the other dialogs, this text is hard-coded rather than read from resources.
		builder.setMessage("Do you want open GPS setting?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						// Opens the system location settings; this method does not check
						// afterwards whether location was enabled.
						ActivityHelper.this.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						// cancel() also fires any cancel listener, as well as dismissing; none is
						// set on this dialog.
						dialog.cancel();
					}
				});

		final AlertDialog alert = builder.create();
		alert.show();
	}
}
