/*
 * Backs a list of parked vehicles and permits for one zone by keeping an unfiltered master list
 * beside the rows the adapter actually shows. Adding to or replacing the master list re-runs a
 * Filter, whose published results replace the shown rows and are reported to registered listeners
 * with the new count. The filter is chosen once, from an operator setting: either a simple fuzzy
 * filter over the master list, or an LPN filter that merges master-list matches with permits from
 * the local database or returns fuzzy-matcher results. getView colors each row by expiry and, when
 * permit marking or vehicle sightings are enabled, shows a marking icon whose listeners send mark,
 * unmark or sighting calls through ServerCalls. A sighting call is held back until a three-second
 * fade ends, so a second tap within that time keeps it from being sent.
 */
package com.veldavik.opsmobile.parking.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.veldavik.opsmobile.core.common.GPSCoord;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.common.Permit;
import com.veldavik.opsmobile.core.common.Vehicle;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.GPSCoordinateUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPStringUtils;
import com.veldavik.opsmobile.core.utils.VehicleUtils;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.FuzzyMatchingUtil;
import com.veldavik.opsmobile.parking.R;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Holds two lists: allVehicleListArray, the unfiltered master that every filter reads, and the
 * ArrayAdapter's own list, which holds only what the last filter run published.
 */
public class VehicleListAdapter extends ArrayAdapter<Vehicle> {
    private static final String LOG_TAG = "OMM:" + "VehicleListAdapter";
    private LayoutInflater inflater;
    /**
     * A CopyOnWriteArrayList, so performFiltering on the Filter's worker thread iterates a
     * snapshot while the UI thread adds or replaces entries.
     */
    private CopyOnWriteArrayList<Vehicle> allVehicleListArray;
    private final boolean isVehicleSightingsEnabled;
    private final int zoneId;

    private final ServerCalls apiCall;
    private Filter filter;
    /**
     * Last query seen by performFiltering, and null until the first filter run;
     * addToUnfilteredList and updateList re-run it so new data shows up under the current search.
     */
    private String currentFilter;
    private ArrayList<VehicleListAdapterListener> listeners;

    /**
     * The text (foreground) color for a vehicle above 15 minutes.
     */
    private int COLOR_ACTIVE;

    /**
     * The text (foreground) color for a vehicle below 15 minutes.
     */
    private int COLOR_NEAR_EXPIRY;

    /**
     * The text (foreground) color for an expired vehicle.
     */
    private int COLOR_EXPIRED;

    /**
     * Toggles the vehicle's pending-sighting flag. Turning it on starts the fade whose end sends
     * the sighting. Turning it off restores the plain icon, and the running fade then cancels
     * itself on its next frame, so no call is sent.
     */
    View.OnClickListener vehicleSightingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final ImageView icon = (ImageView) v;
            Vehicle vehicle = (Vehicle) icon.getTag();
            if (!vehicle.shouldSendSightingCall()) {
                vehicle.setSendSightingCall(true);
                startPermitMarkedIconAnimation(icon);
            } else {
                icon.setImageResource(R.drawable.ic_mark_permit_icon_dark);
                // A theme value of -1 swaps in the light icon over the dark one set just above.
                if (ApplicationSettings.getTheme(getContext()) == -1) {
                    icon.setImageResource(R.drawable.ic_mark_permit_icon_light);
                }
                vehicle.setSendSightingCall(false);
            }
        }

    };


    /**
     * Listener which marks the permit upon clicking the marking icon
     */
    View.OnClickListener markPermitClickListener = new View.OnClickListener() {

        // Sends the mark call at once and then plays the fade as feedback. The tag is a Permit
        // here because showVehicleMarkingIcon attaches this listener only when sightings are
        // disabled, and getView then shows the icon only for permits.
        @Override
        public void onClick(View v) {
            final ImageView icon = (ImageView) v;
            final Permit p = (Permit) icon.getTag();
            Context context = getContext();
            Map<String, String> params = new HashMap<>();
            String operatorUserId = ApplicationSettings.getOperatorUserId(context);

            params.put("operatoruser_id", operatorUserId);
            params.put("permit_id", "" + p.getId());
            params.put("zone_id", "" + zoneId);
            params.put("vehicle_id", "" + p.getVehicleId());
            // lat and lng stay "0" unless stored coordinates exist and are not the empty JSON
            // object "{}".
            params.put("lat", "0");
            params.put("lng", "0");
            params.put("status", "1");
            PLog.i(LOG_TAG,
                    "Mark Permit | p.id = " + p.getId() + " | z.id = " + zoneId + " | v.id = " + p.getVehicleId());
            String coordinates = ApplicationSettings.getLastCoordinates(context);
            if (!TextUtils.isEmpty(coordinates) && !coordinates.equals("{}")) {
                GPSCoord gpsCoord = GPSCoordinateUtils.stringToCoordinate(context, coordinates);
                params.put("lat", "" + gpsCoord.getLatitude());
                params.put("lng", "" + gpsCoord.getLongitude());
            }
            apiCall.markPermit(ApplicationSettings.getSessionKey(context), params);
            startPermitMarkedIconAnimation(icon);
        }
    };

    /**
     * Listener which handles the undo of any recent permit marks
     */
    private View.OnLongClickListener unmarkPermitClickListener
            = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Asks for confirmation before sending the unmark call; unlike the mark call, the Yes
            // request carries no coordinates or operator user id.
            ImageView icon = (ImageView) v;
            final Permit p = (Permit) icon.getTag();

            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            // 2. Chain together various setter methods to set the dialog characteristics
            String message = "Undo recent marks for the permit";
            // The LPN is added to the prompt only when it has non-blank text.
            if (p.getLPN() != null && !p.getLPN().trim().isEmpty()) {
                message += " with the LPN " + p.getLPN().trim();
            }

            builder.setMessage(message + "?").setCancelable(true);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("permit_id", "" + p.getId());
                    params.put("zone_id", "" + VehicleListAdapter.this.zoneId);
                    params.put("vehicle_id", "" + p.getVehicleId());
                    params.put("status", "1");
                    apiCall.unmarkPermit(ApplicationSettings.getSessionKey(getContext()), params);

                    dialog.cancel();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //  Action for 'No' Button
                    dialog.cancel();
                }
            });

            // 3. Get the AlertDialog from create()
            AlertDialog dialog = builder.create();
            dialog.show();

            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire and mark the permit again.
            return true;
        }
    };

    private boolean strictLeftSearch;

    /**
     * Passes no objects to super, then fills both the master list and the shown list from objects,
     * so the first render shows every item unfiltered. initArrays has to run before
     * allVehicleListArray is touched.
     */
    public VehicleListAdapter(Context context, ServerCalls apiCall,
                              int zone_id, int textViewResourceId, List<Vehicle> objects,
                              boolean isVehicleSightingsEnabled) {
        super(context, textViewResourceId);
        strictLeftSearch = OperatorSetting.useStrictLeftSearch(context);
        initArrays();
        allVehicleListArray.addAll(objects);
        addAll(objects);
        this.apiCall = apiCall;
        this.isVehicleSightingsEnabled = isVehicleSightingsEnabled;
        zoneId = zone_id;
        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A theme value of -1 picks active_dark together with the light near-expiry and expired
        // colors; any other value picks the opposite set.
        if (ApplicationSettings.getTheme(context) == -1) {
            this.COLOR_ACTIVE = context.getResources().getColor(
                    R.color.active_dark);
            this.COLOR_NEAR_EXPIRY = context.getResources().getColor(
                    R.color.near_expiry_light);
            this.COLOR_EXPIRED = context.getResources().getColor(
                    R.color.expired_light);
        } else {
            this.COLOR_ACTIVE = context.getResources().getColor(
                    R.color.active_light);

            this.COLOR_NEAR_EXPIRY = context.getResources().getColor(
                    R.color.near_expiry_dark);

            this.COLOR_EXPIRED = context.getResources().getColor(
                    R.color.expired_dark);
        }
    }// end vehicle list adapter

    /**
     * allVehicleListArray MUST have this method called on it
     * or risk NullPointers across the app
     */
    private void initArrays() {
        allVehicleListArray = new CopyOnWriteArrayList<>();
        listeners = new ArrayList<>();
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        Vehicle v = getItem(position);
        // Dereferences the item so that a null entry throws NullPointerException here, before any
        // row work.
        v.getClass();

        // Rows are recycled, so each optional icon is reset to GONE below and shown again only if
        // this vehicle needs it.
        if (converView == null) {
            converView = inflater.inflate(R.layout.list_vehicle_row, null);
        }
        TextView tv = (TextView) converView
                .findViewById(R.id.row_text);
        ImageView scofflawIcon = (ImageView) converView
                .findViewById(R.id.row_scofflaw_icon);
        ImageView isMarkedSpot = (ImageView) converView.findViewById(R.id.mark_permit);
        ImageView expiredPermitIcon = (ImageView) converView.findViewById(R.id.row_expired_permit_icon);

        tv.setText(v.toString().toUpperCase(Locale.ENGLISH));
        scofflawIcon.setVisibility(View.GONE);
        isMarkedSpot.setVisibility(View.GONE);
        expiredPermitIcon.setVisibility(View.GONE);
        if (v.isPermit()) {
            if (!((Permit) v).isExpired()) {
                tv.setTextColor(COLOR_ACTIVE);
                expiredPermitIcon.setVisibility(View.GONE);
            } else {
                tv.setTextColor(COLOR_EXPIRED);
                // Place the text to the right of the expired permit icon
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Passing 0 as the rule value removes ALIGN_PARENT_LEFT, leaving the text anchored
                // to the right of the expired icon instead of overlapping it.
                params.addRule(RelativeLayout.RIGHT_OF, R.id.row_expired_permit_icon);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                tv.setLayoutParams(params);
                expiredPermitIcon.setVisibility(View.VISIBLE);
            }

            // Permits get the marking icon only when permit marking is enabled in settings.
            if (ApplicationSettings.getPermitMarking(getContext())) {
                showVehicleMarkingIcon(isMarkedSpot, v);
            }

        } else {
            // Non-permits use the active color when getExpirationTime is above 900, the same
            // threshold as 15 * 60 in the near-expiry filter: 901 shows as active, 900 as near
            // expiry.
            if (v.getExpirationTime() > 900) {
                tv.setTextColor(COLOR_ACTIVE);
            } else {
                tv.setTextColor(COLOR_NEAR_EXPIRY);
            }

            if (isVehicleSightingsEnabled) {
                showVehicleMarkingIcon(isMarkedSpot, v);
            }
        }
        // An expanded vehicle replaces the short text set above with its expanded string.
        if (v.isExpanded) {
            tv.setText(v.expandedString().toUpperCase(Locale.ENGLISH));
        }

        if (v.isScofflawHit()) {
            scofflawIcon.setVisibility(View.VISIBLE);
        }

        return converView;
    }

    /**
     * Copies the timing fields from v onto the first non-permit master entry with the same id and
     * marks that entry active; permits sharing the id are skipped. The shown rows are redrawn
     * without re-filtering, which reflects the change when those rows are the same objects taken
     * from the master list. When nothing matches, nothing is notified.
     */
    public void updateVehicle(Vehicle v, boolean updateRate) {
        boolean success = false;
        for (int i = 0; i < allVehicleListArray.size(); i++) {
            if (v.getId() == allVehicleListArray.get(i).getId()) {
                if (!allVehicleListArray.get(i).isPermit()) {
                    Vehicle df = allVehicleListArray.get(i);
                    df.setExpirationTime("" + v.getExpirationTime());
                    if (updateRate) {
                        df.rateName = "" + v.rateName;
                    }
                    df.exittime = v.exittime;
                    df.entrytime = v.entrytime;
                    df.isActive = true;
                    success = true;
                    break;
                }
            }
        }
        if (success) {
            //reset the adapter
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the vehicle marking icon (spotting as well as marking)
     *
     * @param isMarkedSpot
     * @param v
     */
    private void showVehicleMarkingIcon(final ImageView isMarkedSpot, final Vehicle v) {
        isMarkedSpot.setVisibility(View.VISIBLE);
        // The tag carries the vehicle to the shared listeners, which read it back with getTag.
        isMarkedSpot.setTag(v);
        // With sightings enabled, every icon, including a permit's, gets the sighting toggle;
        // otherwise a tap marks the permit and a long press offers an undo.
        if (isVehicleSightingsEnabled) {
            isMarkedSpot.setOnClickListener(vehicleSightingClickListener);
        } else {
            isMarkedSpot.setOnClickListener(markPermitClickListener);
            isMarkedSpot.setOnLongClickListener(unmarkPermitClickListener);
        }
    }

    /**
     * Add a vehicle to the unfiltered list of vehicles.
     *
     * @param vehicle - vehicle to add.
     */
    public void addToUnfilteredList(Vehicle vehicle) {
        // The shown list changes only through a re-filter, which also runs for an empty filter.
        allVehicleListArray.add(vehicle);
        getFilter().filter(currentFilter);
    }

    /**
     * The allVehicleListArray will be cleared and updated with the passed in values in the list.
     *
     * @param vehicles - list of vehicles that will replace the current vehicles.
     */
    public void updateList(List<Vehicle> vehicles) {
        // Clears and refills the master list, then re-runs the current query; the shown rows
        // change only when publishResults runs.
        allVehicleListArray.clear();
        allVehicleListArray.addAll(vehicles);
        getFilter().filter(currentFilter);
    }

    @Override
    public Filter getFilter() {
        // The filter is created once per adapter, so a later change to the fuzzy-matching operator
        // setting does not swap it.
        if (filter == null) {
            if (OperatorSetting.getBooleanOperatorSetting(getContext(), "omm_enable_simple_fuzzy_matching", false)) {
                filter = new SimpleFuzzyFilter();
            } else {
                filter = new LPNFilter();
            }
        }
        return filter;
    }

    /**
     * Receives the shown-row count after each published filter result.
     */
    public interface VehicleListAdapterListener {
        void onListUpdate(int listSize);
    }

    public class LPNFilter extends Filter {
        public static final String NEAR_EXPIRY = "NE";

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            PLog.d(LOG_TAG, "performFiltering(" + prefix + ") fired");
            Context context = getContext();
            FilterResults results = new FilterResults();

            // A null query is treated as empty. currentFilter is written here on the worker thread
            // that Filter runs this method on.
            if (prefix != null) {
                currentFilter = prefix.toString();
            } else {
                currentFilter = "";
                prefix = "";
            }
            List<Vehicle> filteredItems = new ArrayList<>();
            // Definite fuzzy-matched results

            if (!prefix.toString().isEmpty() && ParkingApplicationSettings.isFuzzyMatchingEnabled(context)) {
                // Fuzzy results come from the matcher rather than from allVehicleListArray, and
                // this branch is taken only for a non-empty query.
                FuzzyMatchingUtil fuzzyMatchingUtil = FuzzyMatchingUtil.getInstance(ParkingApplicationSettings.getFuzzyCharacterMappings(context));
                List<Vehicle> fmResults = fuzzyMatchingUtil.match(prefix.toString());
                results.count = fmResults.size();
                results.values = fmResults;
                // With fuzzy matching enabled, only the fuzzy-matched results are returned (no Permits)
                return results;
            } else {
                // The database is opened for the permit search and closed right after it, before
                // the master list is scanned.
                PPDatabaseManager dbManager = new PPDatabaseManager(context);
                // Permit results
                String operatorId = ApplicationSettings.getOperatorId(getContext());
                ArrayList<Permit> filteredPermits;
                if (ApplicationSettings.getPermittingEnabled(context)) {
                    if (ApplicationSettings.getGlobalPermittingCheck(context)) {
                        // "0" as the zone id here to check globally.
                        filteredPermits = dbManager.searchPermits(prefix.toString(), 0, operatorId);
                    } else {
                        filteredPermits = dbManager.searchPermits(prefix.toString(), zoneId, operatorId);
                    }
                } else {
                    // Do nothing - not applicable
                    filteredPermits = new ArrayList<>();
                }
                dbManager.close();
                // Only one word of the query is matched: normally the first, but a two-letter
                // first word followed by another word is skipped. So "abc 12" matches on "abc" and
                // "ny abc" on "abc", while "ne" stays "ne" and so also triggers the near-expiry
                // list.
                CharSequence firstFilterInput = prefix.toString().toLowerCase();
                String[] prefixWords = firstFilterInput.toString().toLowerCase().split(" ");
                if ((prefixWords.length > 0) && (prefixWords[0].length() > 0)) {
                    firstFilterInput = prefixWords[0];
                }
                if ((prefixWords.length > 1) && (prefixWords[0].length() == 2)) {
                    firstFilterInput = prefixWords[1];
                }
                if (firstFilterInput.length() > 0) {
                    for (Vehicle vehicle : allVehicleListArray) {
                        if (!vehicle.isPermit()) {
                            // Permits in the master list are skipped here, since permit matches
                            // come from the database search. LPNs are normalized with
                            // PPStringUtils before being compared.
                            String lpnFromVehicle = PPStringUtils.normalizeLPN(vehicle.getLPN().toLowerCase());
                            // Strict left search requires the LPN to start with the chosen word,
                            // and any second or third query word must appear somewhere in it. For
                            // example, "abc 12" keeps ABC123 but drops XABC12. Non-strict mode
                            // only needs the LPN to contain the chosen word.
                            if (strictLeftSearch) {
                                if ((lpnFromVehicle.startsWith(firstFilterInput.toString())
                                        && (prefixWords.length == 1)) || // if we only have first filter input
                                        ((prefixWords.length > 1) && lpnFromVehicle.startsWith(firstFilterInput.toString())
                                                && lpnFromVehicle.contains(prefixWords[1])) // If we have first AND second filter input
                                        || ((prefixWords.length > 2) && lpnFromVehicle.startsWith(firstFilterInput.toString())
                                        && lpnFromVehicle.contains(prefixWords[1])) && lpnFromVehicle.contains(prefixWords[2])) { // If we have first AND second AND third  filter input.
                                    filteredItems.add(vehicle);
                                }
                            } else if (lpnFromVehicle.contains(firstFilterInput)) {
                                filteredItems.add(vehicle);
                            }
                        }
                    }
                    // Add vehicles that are "near-expiry"
                    if (firstFilterInput.toString().equalsIgnoreCase(NEAR_EXPIRY)) {
                        for (Vehicle vehicle : allVehicleListArray) {
                            if (!vehicle.isPermit()) {
                                if (vehicle.getExpirationTime() <= 15 * 60) {
                                    filteredItems.add(vehicle);
                                }
                            }
                        }
                    }
                    // Database permits are added after all vehicle matches.
                    boolean hasPermits = filteredPermits.size() > 0;
                    if (hasPermits) {
                        filteredItems.addAll(filteredPermits);
                    }
                } else {
                    // There is nothing to filter on, so presume all records should be returned
                    filteredItems.clear();
                    filteredItems.addAll(allVehicleListArray);
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            }
            return results;
        }


        /**
         * Publishes the results of the LPN search parameter
         */

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Notifications are off during clear() so the list is not redrawn empty; addAll then
            // runs with notifications back on and triggers a single redraw with the new rows.
            setNotifyOnChange(false);
            clear();
            setNotifyOnChange(true);
            // Now assign the values and count resulting from the filter
            addAll((ArrayList<Vehicle>) results.values);
            // Listeners are alerted only after the new rows are in place, so getCount reflects
            // them.
            alertListenersOfListUpdate();
        }
    }

    public class SimpleFuzzyFilter extends Filter {
        private SimpleFuzzyFilterUtil simpleFuzzyFilterUtil = new SimpleFuzzyFilterUtil();

        @Override
        protected FilterResults performFiltering(CharSequence lpn) {
            PLog.d(LOG_TAG, "performFiltering(" + lpn + ") fired");
            if (lpn != null) {
                currentFilter = lpn.toString();
            } else {
                currentFilter = "";
                lpn = "";
            }
            FilterResults results = new FilterResults();
            // Filters the master list with the same null-to-empty handling as LPNFilter; no
            // database permits are added.
            List<Vehicle> simpleFuzzyResults = simpleFuzzyFilterUtil.filterVehicles(lpn, allVehicleListArray);
            results.count = simpleFuzzyResults.size();
            results.values = simpleFuzzyResults;
            return results;
        }

        @Override
        protected void publishResults(CharSequence lpn, FilterResults results) {
            setNotifyOnChange(false);
            clear();
            setNotifyOnChange(true);
            // Any exception while adding is logged and the list is left empty, and listeners are
            // still alerted, with a count of 0.
            try {
                addAll((ArrayList<Vehicle>) results.values);
            } catch (Exception e) {
                PLog.e(LOG_TAG, e);
                addAll(new ArrayList<Vehicle>());
            }
            alertListenersOfListUpdate();
        }

    }

    public void addListener(VehicleListAdapterListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VehicleListAdapterListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the UI thread from publishResults; each listener receives getCount(), the number of
     * shown rows, not the size of the master list.
     */
    private void alertListenersOfListUpdate() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onListUpdate(getCount());
        }
    }

    /**
     * Starts underlay color fade animation of green
     *
     * @param isMarkedSpot
     */
    private void startPermitMarkedIconAnimation(final ImageView isMarkedSpot) {

        // The icon's tag must already hold the vehicle, set by showVehicleMarkingIcon, because the
        // animator is stored on that vehicle so the update listener can cancel it.
        final Vehicle vehicle = (Vehicle) isMarkedSpot.getTag();
        final Context context = getContext();

        if (isVehicleSightingsEnabled) {
            isMarkedSpot.setImageResource(R.drawable.ic_mark_permit_icon_cancel_dark);
            if (ApplicationSettings.getTheme(context) == -1) {
                isMarkedSpot.setImageResource(R.drawable.ic_mark_permit_icon_cancel_light);
            }
        }
        isMarkedSpot.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);


        // Fades the multiply tint from green toward white. Green is HSV (120, 1, 1), and the
        // transparent white gives (0, 0, 1) because colorToHSV ignores alpha. Hue stays 120,
        // saturation falls from 1 to 0 and value stays 1. At fraction 0.5 the tint is HSV (120,
        // 0.5, 1), a pale green; at 1 it is white, which leaves the icon unchanged under MULTIPLY.
        final float[] from = new float[3], to = new float[3], transition = new float[3];
        Color.colorToHSV(Color.GREEN, from);
        Color.colorToHSV(Color.parseColor("#00FFFFFF"), to);

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        vehicle.setSightingAnimatior(anim);

        anim.setDuration(3000);

        // Animator listeners also get onAnimationEnd after a cancel, so the sighting is sent only
        // if the flag is still set. Latitude and longitude stay "0" when the stored coordinates
        // fail to parse or lack those keys. In marking mode the end only clears the tint.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isMarkedSpot.clearColorFilter();
                if (isVehicleSightingsEnabled) {
                    String lat = "0";
                    String lng = "0";
                    if (vehicle.shouldSendSightingCall()) {
                        isMarkedSpot.setImageResource(R.drawable.ic_mark_permit_icon_dark);
                        if (ApplicationSettings.getTheme(context) == -1) {
                            isMarkedSpot.setImageResource(R.drawable.ic_mark_permit_icon_light);
                        }
                        try {
                            JSONObject coord = new JSONObject((ApplicationSettings.getLastCoordinates(context)));
                            lat = "" + coord.getString("latitude");
                            lng = "" + coord.getString("longitude");
                        } catch (Exception e) {
                            PLog.e(LOG_TAG, e);
                        }
                        RequestParams params = new RequestParams();
                        params.put("lat", lat);
                        params.put("lng", lng);
                        params.put("lpn", vehicle.getLPN());
                        params.put("zone_id", vehicle.getZoneId());
                        params.put("transaction_id", vehicle.getParkerEntryId());
                        apiCall.markvehiclesighting(params, ApplicationSettings.getSessionKey(context));
                    }
                }
            }

        });

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Checked on every frame: in sighting mode, once a second tap clears the flag, the
                // stored animator is cancelled and the fade ends early.
                if (!vehicle.shouldSendSightingCall() && isVehicleSightingsEnabled) {
                    vehicle.getSightingAnimatior().cancel();
                } else {
                    transition[0] = from[0];
                    transition[1] = from[1] + (to[1] - from[1]) * animation.getAnimatedFraction();
                    transition[2] = from[2] + (to[2] - from[2]) * animation.getAnimatedFraction();
                    isMarkedSpot.setColorFilter(Color.HSVToColor(transition),
                            PorterDuff.Mode.MULTIPLY);
                }
            }
        });

        anim.start();
    }

    /**
     * Searches the unfiltered master list, not the shown rows, so vehicles hidden by the current
     * query can still be found.
     */
    public Vehicle findVehicleByEntryIdOrLPN(String entryId,
                                             String lpn,
                                             String state) {
        return VehicleUtils.findVehicleByEntryIdOrLPN(allVehicleListArray,
                entryId,
                lpn,
                state);
    }


    /**
     * Drops every registered listener, so later filter results are reported to no one.
     */
    public void clearListeners() {
        listeners.clear();
    }
}
