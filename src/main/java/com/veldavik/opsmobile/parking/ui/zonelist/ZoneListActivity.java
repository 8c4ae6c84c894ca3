/*
 * Shows a searchable list of zones. Text typed into the filter field is pushed into
 * ZoneListViewModel, whose filtered LiveData refills ZoneListRecyclerViewAdapter. A tapped zone is
 * handed to the inherited menu view model. The filter text is stored in ApplicationSettings when a
 * zone is picked and restored into the field on the next onCreate.
 */
package com.veldavik.opsmobile.parking.ui.zonelist;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.BaseParkingActivity;
import com.veldavik.opsmobile.parking.R;

import org.json.JSONObject;

public class ZoneListActivity extends BaseParkingActivity {
    private static final String LOG_TAG = "ZoneListActivity";

    private String mPreviousFilter;
    private EditText mFilterEditText;
    private ZoneListViewModel mZoneListViewModel;
    private ZoneListRecyclerViewAdapter mZoneRvAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_list);

        ViewUtils.setupUI(findViewById(R.id.parent), this);
        mFilterEditText = findViewById(R.id.filter_edt);

        RecyclerView zoneListRecyclerView = findViewById(R.id.zone_list_recycler_view);
        zoneListRecyclerView.setHasFixedSize(true);
        zoneListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Row clicks in the adapter route to onZoneClick through a method reference.
        mZoneRvAdapter = new ZoneListRecyclerViewAdapter(this::onZoneClick);
        zoneListRecyclerView.setAdapter(mZoneRvAdapter);

        // Text saved at the last zone pick; onZoneClick compares against it to avoid rewriting an
        // unchanged value.
        mPreviousFilter = ApplicationSettings.getZoneListFilter(this);
        mFilterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit, including the programmatic setText at the end of onCreate,
                // re-filters the list in the view model.
                mZoneListViewModel.updateFilter(s.toString());
            }
        });

        // Assigned after the watcher is registered but before setText, which fires
        // afterTextChanged and so needs this field already set.
        mZoneListViewModel = ViewModelProviders.of(this).get(ZoneListViewModel.class);
        mZoneListViewModel.getZoneListLiveData().observe(this, (zoneList) -> {
            // Null values are skipped, so the adapter keeps its last list.
            if (zoneList != null) {
                mZoneRvAdapter.updateZones(zoneList);
            }
        });
        // Restoring the saved filter here applies it to the zone list as soon as the source data
        // arrives.
        mFilterEditText.setText(mPreviousFilter);
    }

    @Override
    public void onBackPressed() {
        // Back calls a base-class toggle instead of the default back handling; the toolbar home
        // button goes through this same path.
        toggle(256);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onZoneClick(final Zone clickedZone) {
        // Saves the filter only when it changed since the last save or restore, then forwards the
        // zone wrapped in a MenuItemsHolder.
        String currentFilter = mFilterEditText.getText().toString();
        if (!currentFilter.equals(mPreviousFilter)) {
            ApplicationSettings.setZoneListFilter(this, currentFilter);
            mPreviousFilter = currentFilter;
        }

        mMenuViewModel.onMenuClicked(new MenuItemsHolder(clickedZone));
    }

    @Override
    public void handleError(Throwable t, String message) {
    }

    @Override
    public void handleResponse(JSONObject response, ServerCalls.CallType type) {
    }
}
