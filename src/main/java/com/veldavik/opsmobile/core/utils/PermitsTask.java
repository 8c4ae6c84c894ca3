/*
 * Downloads the operator's permits from the server page by page and mirrors them in the local
 * permit database. run starts getPermitUpdates, which may first wipe the local permits, then asks
 * for a page; its success callback stores that page, reports progress and asks for the next page
 * until an empty page arrives. After that, a normal update fetches the inactive permits and
 * deletes them locally, while a first load skips that step and saves the server's timestamp at
 * once. The page counter, the pending timestamp and one database manager are shared across these
 * asynchronous callbacks, and destroy ends every path started by a request.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;

import com.veldavik.opsmobile.core.common.InactivePermit;
import com.veldavik.opsmobile.core.common.Permit;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.PJsonHttpResponseHandler;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.http.fakeapachehttp.Header;
import com.veldavik.opsmobile.core.http.fakeapachehttp.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****************************************************************
 * This utility gets and stores permits into the local database.
 *
 * It pages through the active permits returned by the server and
 * inserts or updates them locally. When no more active permits are
 * returned (and this is not a first load), the inactive permits are
 * requested and removed from the local database.
 *
 * In the background the pages are requested with a short delay
 * between calls; with a loader callback they are requested directly
 * and progress is reported to the callback.
 */
public class PermitsTask implements Runnable {

    public static final String TAG="PermitsTask";

    /**
     * Only set through init; while operatorId stays null, run does nothing.
     */
    private Context          context;
    private String           operatorId;
    private PPDatabaseManager dbManager;
    /**
     * Cleared after the first wipe so that later page requests, which re-enter getPermitUpdates,
     * do not drop the permits just stored.
     */
    private boolean          deletePrevious;
    /**
     * Zero-based page index sent with each request; it grows by one after every non-empty page.
     */
    private int              page = 0;
    /**
     * Stays true for the whole run when it began with a wipe; it makes the run skip the
     * inactive-permit request.
     */
    private boolean          firstLoad = false;
    /**
     * Sent unchanged with every page request and with the inactive request, so every page is
     * fetched against the same starting point.
     */
    private String           lastUpdated = "";
    /**
     * Holds the server's "lastupdated" value from page 0; it is written to settings only when a
     * run reaches its end, and the empty string means nothing is pending.
     */
    private String           pendingSetLastUpdated = "";
    private PermitLoaderCallback loaderCallback = null;
    /**
     * False only when the callback constructor is used; it chooses between delayed and direct
     * paging and adds the "background" request flag.
     */
    private boolean          isBackground = true;
    
    /**
     * onUpdateProgress is called once per page with that page's permit count and the server's
     * "totalupdates" text, which is empty when the key is absent; onDismiss is called from
     * destroy.
     */
    public interface PermitLoaderCallback {
        public void onUpdateProgress(int totalUpdates, String totalInsert);
        public void onDismiss();
    }
    
    /**
     * Sets only the context, so run on an instance built this way makes no request and never
     * reaches destroy.
     */
    public PermitsTask(Context context) {
        this.context = context;
        PLog.i(TAG, "Creating permittask");
    }
    
    public PermitsTask(Context context, String operatorId, boolean deletePrevious, String lastUpdated) {
       init(context, operatorId, deletePrevious, lastUpdated);
    }

    /**
     * Foreground variant: progress and the final dismissal go to the callback, and pages are
     * requested without a delay.
     */
    public PermitsTask(Context context, String operatorId, boolean deletePrevious, String lastUpdated, PermitLoaderCallback cb) {
        init(context, operatorId, deletePrevious, lastUpdated);
        this.loaderCallback =  cb;
        this.isBackground = false;
     }

    /**
     * firstLoad is only ever set to true here; without a wipe it keeps its default of false.
     */
    private void init(Context context, String operatorId, boolean deletePrevious, String lastUpdated) {
        this.context        = context;
        this.operatorId     = operatorId;
        this.deletePrevious = deletePrevious;
        this.page           = 0;
        this.lastUpdated    = lastUpdated;
        if (deletePrevious) {
            this.firstLoad = true;
        }
     }

    public void run() {
        if (this.operatorId != null) {
            getPermitUpdates();
        }
    }

    /**
     * Called once per page, first from run and then from its own success callback, so the page
     * count in the fields decides which page is asked for.
     */
    private void getPermitUpdates() {

        // The wipe runs before the first request; errors inside dropAll are logged and paging
        // still goes ahead.
        if(this.deletePrevious) {
            dropAll();
            this.deletePrevious = false;
        }
        
        final Context appContext = this.context;

        PJsonHttpResponseHandler handler = new PJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // This is the status inside the JSON body, checked apart from the HTTP status
                    // code.
                    int status = response.getInt("status");
                    if (status == 200) {
                        // The "data" member is read as a string and parsed again as its own JSON
                        // object.
                        JSONObject jsonData = new JSONObject(response.getString("data"));
                        List<Permit>  permits;
                        //Handle active permits
                        JSONArray jsonPermitArray = jsonData.getJSONArray("active");
                        permits = getPermitFromJSON(jsonPermitArray);
                        PLog.i(TAG, "Inserting/updating " + permits.size() + " permits");
                        // insertOrUpdate rethrows database errors as RuntimeException, which the
                        // catch below turns into a logged error and destroy, so paging stops.
                        insertOrUpdate(permits);                        
                        if (loaderCallback != null) {
                            loaderCallback.onUpdateProgress(permits.size(), jsonData.optString("totalupdates"));
                        }

                        // Only the first page's timestamp is kept: with pages 0, 1 and 2, the
                        // value from page 0 is saved and the others are ignored.
                        if(page == 0 && "".equals(pendingSetLastUpdated)) {
                            pendingSetLastUpdated = jsonData.getString("lastupdated");
                        }

                        //An empty page means all active permits have been received
                        if (permits.size() > 0) {
                            // Advanced before the next request, so after page 0 the next call asks
                            // for page 1.
                            page++;
                            
                            if (isBackground) {
                                //This gives it a little breathing space between 
                                //automated calls in the background
                                Handler handler = new Handler();
                                // Runs getPermitUpdates again 200 ms later through a Handler on
                                // the current thread's Looper.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        getPermitUpdates();
                                    }
                                }, 200);

                            } else {
                                getPermitUpdates();
                            }
                            
                        } else {
                            //As there are no active permits here we will check to see if there are
                            // any inactive permits
                            if (!firstLoad) {
                                // Cleanup and the timestamp save for this path happen in
                                // deletePermits' own callback, so destroy is not called here.
                                deletePermits();
                            } else {
                                // A run that began with a wipe has nothing stale locally, so the
                                // timestamp is saved without asking for inactive permits.
                                if (!"".equals(pendingSetLastUpdated)) {
                                    PLog.i(TAG, "permits: setting last updated date/time");
                                    ApplicationSettings.setLastPermitUpdate(appContext, pendingSetLastUpdated);
                                }
                                destroy();                                
                            }
                        }
                    } else {
                        // Ends without saving the timestamp, so the next run asks again from the
                        // old lastUpdated.
                        PLog.e(TAG, new IOException("Get permit updates response error code  = " + response.getInt("status")));
                        destroy();
                    }
                } catch (Exception e) {
                    // Also covers missing keys or wrong types in the response, which abort the
                    // whole run.
                    PLog.logException(TAG, e);
                    destroy();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // Any transport failure ends the run with nothing saved to settings.
                PLog.e(TAG, "Get permit updates response error - " + throwable.getMessage() + response, throwable);
                destroy();
            }
        };

        ServerCalls serverCalls = new ServerCalls(handler);
        RequestParams params = new RequestParams();
        params.put("operatorid", this.operatorId);
        // The page number is sent as text, for example "0" for the first call.
        params.put("page", "" + this.page);
        params.put("lastupdated", this.lastUpdated);
        if (isBackground) {
            params.put("background", "1");
        }
        serverCalls.getPermitUpdates(params, ApplicationSettings.getSessionKey(this.context));
    }
    
    
    /**
     * Builds one Permit per array element; every key except grace_time is required, so a single
     * missing key throws and the caller drops the whole page. An empty array gives an empty list,
     * which the caller reads as the last page.
     */
    private List<Permit> getPermitFromJSON(JSONArray jsonPermitArray) throws JSONException {
        
        List<Permit> permits  = new ArrayList<Permit>();
        
        for (int i = 0; i < jsonPermitArray.length(); i++) {
            Permit permit = new Permit();
            JSONObject jsonPermit = jsonPermitArray.getJSONObject(i);
            permit.setZoneId(jsonPermit.getInt("zone_id"));
            permit.setStartDate(jsonPermit.getString("start_date"));
            permit.setEndDate(jsonPermit.getString("end_date"));
            permit.setVehicleId(jsonPermit.getInt("vehicle_id"));
            permit.setDisplayString(jsonPermit.getString("display"));
            permit.setSearchString(jsonPermit.getString("search"));
            permit.setLPN(jsonPermit.getString("licenseplatenumber"));
            permit.setId(jsonPermit.getInt("id")); // permit id            
            permit.setOperatorId(jsonPermit.getString("operator_id"));
            // Permits without grace_time get 0.
            permit.setGraceTime(jsonPermit.optInt("grace_time", 0));
            permits.add(permit);            
        }

        return permits;
    }

    /**
     * Makes one request with inactive set to "1" and no page number; its callback deletes the
     * listed permits locally, saves the pending timestamp and calls destroy.
     */
    private void deletePermits() {

        final Context appContext = this.context;

        PJsonHttpResponseHandler handler = new PJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int status = response.getInt("status");

                    if (status == 200) {
                        JSONObject jsonData = new JSONObject(response.getString("data"));
                        List<InactivePermit> inactivePermits = new ArrayList<InactivePermit>();
                        JSONArray jsonPermitArray = jsonData.getJSONArray("permits");

                        for (int i = 0; i < jsonPermitArray.length(); i++) {
                            JSONObject jsonPermit = jsonPermitArray.getJSONObject(i);
                            int permitId = jsonPermit.getInt("permit_id");
                            int vehicleId = jsonPermit.getInt("vehicle_id");
                            int zoneId = jsonPermit.getInt("zone_id");
                            // The constructor takes vehicle id, permit id and zone id in that
                            // order, which differs from the order the keys are read.
                            InactivePermit permit = new InactivePermit(vehicleId, permitId, zoneId);
                            inactivePermits.add(permit);
                        }

                        PLog.i(TAG, "Deleting " + inactivePermits.size() + " permits");
                        // The timestamp below is saved even when the server lists no inactive
                        // permits.
                        prune(inactivePermits);
                        
                        if (!"".equals(pendingSetLastUpdated)) {
                            PLog.i(TAG, "permits: setting last updated date/time");
                            ApplicationSettings.setLastPermitUpdate(appContext, pendingSetLastUpdated);
                        }
                        destroy();
                        
                    } else {
                        PLog.e(TAG, new IOException("Get permit updates response error code  = " + response.getInt("status")));
                        destroy();
                    }
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                    destroy();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                PLog.e(TAG, "Get permit updates response error - " + throwable.getMessage() + response, throwable);
                destroy();
            }
        };

        ServerCalls serverCalls = new ServerCalls(handler);
        RequestParams params = new RequestParams();
        params.put("operatorid", this.operatorId);
        params.put("inactive", "1");
        params.put("lastupdated", this.lastUpdated);
        serverCalls.getPermitUpdates(params, ApplicationSettings.getSessionKey(this.context));
        
    }

    /*****************
     * Prune the permits that are local but are on the
     * inactive list.
     * 
     * @param inactivePermits permits reported inactive by the server
     */
    private void prune(List<InactivePermit> inactivePermits) {

        // Closes and clears the shared manager itself, so the later destroy finds it already null.
        createPPDatabaseManager();
        // Now remove the local permits
        if (inactivePermits.size() > 0) {
            deletePermits(inactivePermits);
        }

        dbManager.close();
        dbManager = null;
    }

    /**
     * Errors are logged and swallowed, unlike insertOrUpdate, so a failed wipe does not stop the
     * download.
     */
    private void dropAll() {
        try {
            createPPDatabaseManager();
            if(dbManager != null) {
                dbManager.dropAllPermits();                
            }
        } catch(Exception e) {
                PLog.logException(TAG, e);
        }
    }

    
    /**
     * Rethrows as RuntimeException so the response handler can end paging; if no manager could be
     * opened, the page is skipped without an error.
     */
    public void insertOrUpdate(List<Permit> permits){
        try{
            createPPDatabaseManager();
            if(dbManager != null) {
                dbManager.insertPermits(permits);
            }
        }catch (Exception e){
            PLog.logException(TAG, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the list parsed from the inactive response; errors are only logged, so the run still
     * saves its timestamp afterwards.
     */
    public void deletePermits(List<InactivePermit> inactivePermits){
        try{
            createPPDatabaseManager();
            if(dbManager != null){
                dbManager.deletePermits(inactivePermits);
            }
        }catch (Exception e){
            PLog.logException(TAG, e);
        }
    }

    /**
     * Creates the manager lazily and reuses it for every page until prune or destroy closes it; if
     * opening fails it stays null, and callers check for that.
     */
    private void createPPDatabaseManager() {
        try {
            if (dbManager == null) {
                dbManager = new PPDatabaseManager(this.context);
            }
        } catch (SQLiteException ex) {
            PLog.logException(TAG, ex);
        }

    }

    /**
     * Called at the end of every path that begins with a server request; it tells the callback to
     * dismiss and releases the database manager.
     */
    public void destroy() {
        PLog.i(TAG, "Destroying and cleaning up permittask");
        if (loaderCallback != null) {
            loaderCallback.onDismiss();
        }
        if (dbManager != null) {
            dbManager.close();    
        }
        dbManager = null;
    }
}
