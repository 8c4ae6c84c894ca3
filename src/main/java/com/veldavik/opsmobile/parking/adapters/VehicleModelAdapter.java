/*
 * Autocomplete adapter that narrows the base prefix filter's results to the models of the make set
 * through setMakeId, which stays -1 until set. Entries whose text is "Other" are held back, and
 * the last one seen is appended at the end. If no base result belongs to the make, completeList is
 * scanned for models of that make whose lowercased text contains the query. destroy drops the
 * cached filter so that the next getFilter builds a new one.
 */
package com.veldavik.opsmobile.parking.adapters;

import android.content.Context;
import android.widget.Filter;

import com.veldavik.opsmobile.core.adapters.AutocompleteAdapter;
import com.veldavik.opsmobile.core.common.VehicleModel;
import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Autocomplete adapter for vehicle models, filtered by the selected make id.
 */
public class VehicleModelAdapter extends AutocompleteAdapter<VehicleModel> {
    public static final String TAG = "VehicleModelAdapter";
    private CustomModelFilter filter;
    private int makeId = -1;

    public VehicleModelAdapter(Context context, int viewResourceId, List<VehicleModel> objects) {
        super(context, viewResourceId, objects);
    }

    public void setMakeId(int makeId) {
        this.makeId = makeId;
    }

    public int getMakeId() {
        return makeId;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CustomModelFilter();
        }
        return filter;
    }

    @Override
    public void destroy() {
        super.destroy();
        filter = null;
    }

    private class CustomModelFilter extends CustomFilter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Starts from the base filter's prefix results and narrows them by make id below.
            FilterResults results = super.performFiltering(prefix);
            Locale locale = new Locale("en");
            ArrayList<VehicleModel> modelList = new ArrayList<VehicleModel>();
            ArrayList<VehicleModel> resultedList = (ArrayList<VehicleModel>) results.values;
            PLog.i(TAG, "VehicleModelAdapter - the list size is " + resultedList.size() + " and the result size is " + results.count);

            if (prefix == null) {
                //Typed Letter is empty. Set prefix to empty string to prevent exception in public method filter
                prefix = "";
            }

            String prefixString = prefix.toString().toLowerCase(locale);
            VehicleModel other = null;
            for (int i = 0; i < results.count; i++) {
                VehicleModel model = resultedList.get(i);

                if (model == null) {
                    PLog.e(TAG, new RuntimeException("VehicleModel is null in VehicleModelAdapter"));
                    continue;
                }

                // For example, with makeId 5 and base results Civic (make 5), Cirrus (make 7) and
                // Other, modelList becomes Civic and then Other.
                if (model.getMakeId() == makeId && !model.toString().equals("Other")) {
                    modelList.add(model);
                } else if (model.toString().equals("Other")) {
                    other = model;
                }
            }

            // If no filtered model matched the make id, search the complete list of models
            // for ones matching both the prefix and the make id.
            if (modelList.size() == 0) {
                for (int i = 0, n = completeList.size(); i < n; i++) {
                    VehicleModel model = completeList.get(i);
                    if (model.toString().toLowerCase(locale).contains(prefixString)
                            && model.getMakeId() == makeId
                            && !model.toString().equals("Other")) {
                        modelList.add(model);
                    }
                }
            }
            // Appended only when an "Other" entry was seen.
            if (other != null) {
                modelList.add(other);
            }
            results.values = modelList;
            results.count = modelList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Stores the result in the inherited filteredList and re-adds the rows one by one; a
            // null result leaves the adapter empty.
            filteredList = (ArrayList<VehicleModel>) results.values;
            clear();
            if (filteredList != null) {
                for (int i = 0; i < filteredList.size(); i++) {
                    add(filteredList.get(i));
                }
            }
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }
    }
}
