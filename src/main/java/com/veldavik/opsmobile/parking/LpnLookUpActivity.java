/*
 * Lets an operator search active license-plate sessions from the action bar and shows the results
 * in a list. A submitted query goes to ServerCalls.lpnLookUp under a loading dialog. The reply
 * comes back later through handleResponse or handleError, which close the dialog and either fill
 * the ListView or show the no-sessions text. Both handlers use the views and list set up by
 * initComponents in onCreate.
 */
package com.veldavik.opsmobile.parking;

import android.app.SearchManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.veldavik.opsmobile.core.common.ActiveLpn;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.adapters.ActiveLpnListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LpnLookUpActivity extends BaseParkingActivity
{
    public static final String TAG = "LpnLookUpActivity";

    private ListView lpnListView;
    private TextView noSessionsText;
    private ActiveLpnListAdapter listAdapter;
    private ArrayList<ActiveLpn> lpnList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lpn_lookup);

        setTitle(getString(R.string.title_activity_lpn_look_up));

        initComponents();
        
        // Set up touch listener for non-text box views to hide keyboard.
        ViewUtils.setupUI(findViewById(R.id.parent), this);
    }

    @Override
    public void onStart() 
    {
        super.onStart();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void initComponents()
    {
        // This one list is reused for every search and cleared on each 200 reply.
        lpnList = new ArrayList<>();

        noSessionsText = (TextView) findViewById(R.id.no_active_sessions);
        
        lpnListView = (ListView) findViewById(R.id.lpn_list);
        // A transparent selector stops tapped rows from showing a highlight.
        lpnListView.setSelector(android.R.color.transparent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lpn_lookup, menu);
        MenuItem menuItem = menu.findItem(R.id.lpn_search);
        SearchView searchView =  (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint(getString(R.string.activity_lpn_lookup_lpn));

        // Theme -2 gets the plain search icon; -1 and every other value get the inverse icon.
        int currentTheme = ApplicationSettings.getTheme(this);
        int drawable;
        
        switch(currentTheme) {

            case -1:
                drawable = R.drawable.ic_action_search_inverse;
                break;
            case -2:
                drawable = R.drawable.ic_action_search;
                break;
            default:
                drawable = R.drawable.ic_action_search_inverse;
        }
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        if(searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Turning off iconified-by-default keeps the search field expanded instead of
            // collapsed to an icon.
            searchView.setIconifiedByDefault(false);
        }
        searchView.setOnQueryTextListener(queryTextListener);
        menu.findItem(R.id.lpn_search).setIcon(drawable);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only a submitted query triggers a lookup. Returning false on text change leaves SearchView
     * to do its default work, such as showing suggestions.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            lpnLookUp(s);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }
    };

    public void lpnLookUp(String stateLpn)
    {
        showLoadingDialog(getString(R.string.loading_vehicles));
        String userId = ApplicationSettings.getOperatorUserId(getApplicationContext());
        // A non-empty query is sent with the operator user id and session key from settings.
        if (stateLpn.length() > 0)
            ServerCalls.makeCommonInstance(this).lpnLookUp(userId, stateLpn, ApplicationSettings.getSessionKey(this));
    }

    @Override
    public void handleResponse(JSONObject response, ServerCalls.CallType callType)
    {
        dismissLoadingDialog();

        try
        {
            PLog.i(TAG, "LPNLookUp Response - "+response.toString());
            // The status is read from the JSON body, not the HTTP layer. With status 200 and a
            // non-empty "data" array, each row becomes an ActiveLpn and a fresh adapter is set.
            // With an empty array, the no-sessions text is shown instead.
            if(response.getInt("status") == 200) {
                JSONArray jsonForActiveLpn = response.getJSONArray("data");
                // The list is cleared before the length check, so an empty reply never leaves the
                // previous search's rows in the list.
                lpnList.clear();

                if(jsonForActiveLpn.length() > 0) {
                    lpnListView.setVisibility(View.VISIBLE);
                    noSessionsText.setVisibility(View.GONE);

                    for (int i = 0; i < jsonForActiveLpn.length(); ++i) {
                        JSONObject currentRow = jsonForActiveLpn.getJSONObject(i);
                        ActiveLpn currentActiveLpn = new ActiveLpn(currentRow);
                        lpnList.add(currentActiveLpn);
                    }

                    listAdapter = new ActiveLpnListAdapter(this,
                            R.layout.active_lpn_row, lpnList);
                    lpnListView.setAdapter(listAdapter);
                } else {
                    PLog.i(TAG, "No data from the LPNLookUp response");

                    showNoSessionsText();
                }
            } else if (response.getInt("status") == 404) {
                // A 404 is logged and shows the no-sessions message in place of the list. Statuses
                // other than 200 and 404 are ignored.
                PLog.e(TAG, "LPNLookUp returned a 404");
                showNoSessionsText();
            }
        }
        catch(Exception e)
        {
            // Any failure while reading the reply, such as a missing "status" or "data" key, is
            // logged and shown to the user as an alert rather than crashing the screen.
            PLog.logException(TAG, e);

            ViewUtils.alert(this, "Error", "Error while reading the response from server. Please try again.");
        }
    }

    public void showNoSessionsText()
    {
        noSessionsText.setVisibility(View.VISIBLE);
        lpnListView.setVisibility(View.GONE);
    }
    
    @Override
    public void handleError(Throwable e, String responseString)
    {
        dismissLoadingDialog();

        // A failed request shows the same no-sessions text as an empty result.
        showNoSessionsText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The Up/home button closes this screen and returns to the previous one.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
