package com.veldavik.opsmobile.core.utils.fuzzy_matching.tasks;

import android.os.AsyncTask;

import com.veldavik.opsmobile.core.common.Vehicle;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.FuzzyMatchingUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TrieBulkInsertTask - Task Class for bulk insertion of plate numbers into the fuzzy matching structure
 */

public class TrieBulkInsertTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = TrieBulkInsertTask.class.getSimpleName();
    private List<Vehicle> mVehicleList;
    private FuzzyMatchingUtil<Vehicle> mFuzzyMatchingUtil;

    public TrieBulkInsertTask(List<Vehicle> vehicleList, String jsonMappings) {
        mVehicleList = vehicleList;
        mFuzzyMatchingUtil = FuzzyMatchingUtil.getInstance(jsonMappings);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // If another thread holds the trie lock, clear and bulkInsert wait for it like every
        // other mutation. Clearing first leaves the trie holding exactly this list. Matches made
        // between the clear and the bulk insert see partial or empty results.
        mFuzzyMatchingUtil.clear();
        Map<String, Vehicle> vehicleMap = new HashMap<>();
        for (int i = 0; i < mVehicleList.size(); i++) {
            Vehicle vehicle = mVehicleList.get(i);
            // Hyphens are stripped, so "AB-12" is keyed as "AB12". If two vehicles give the
            // same stripped plate, the later one wins.
            vehicleMap.put(vehicle.getLPN().replace("-", ""), vehicle);
        }
        mFuzzyMatchingUtil.bulkInsert(vehicleMap);
        return null;
    }

}
