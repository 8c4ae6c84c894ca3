/*
 * Offers autocomplete over entered VINs by a case-insensitive prefix match. CustomVinFilter scans
 * completeList off the UI thread, then publishResults stores the matches in filteredList and
 * refills the adapter from it. getCount reports filteredList, so the shown count follows the
 * latest filter result.
 */
package com.veldavik.opsmobile.core.adapters;

import android.content.Context;
import android.widget.Filter;

import com.veldavik.opsmobile.core.common.VinEntered;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VinAutocompleteAdapter extends AutocompleteAdapter<VinEntered> {
    private CustomVinFilter filter;

    public VinAutocompleteAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public Filter getFilter() {
        // Created once on first request and reused for every later query.
        if (filter == null)
            filter = new CustomVinFilter();
        return filter;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    public class CustomVinFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Nothing to filter on yields an empty list
            ArrayList<VinEntered> newList = new ArrayList<VinEntered>();

            // A fixed English locale keeps upper-casing the same on every device, whatever the
            // user's language settings.
            Locale locale = new Locale("en");

            // A null constraint skips the scan, so the result is an empty list with count 0.
            if (constraint != null) {
                String capsConstraint = constraint.toString().toUpperCase(locale);

                int count = completeList.size();

                for (int index = 0; index < count; index++) {
                    VinEntered nextString = completeList.get(index);
                    String capsNext = nextString.toString().toUpperCase(locale);

                    // Prefix test on upper-cased text: typing "1hg" matches "1HGCM82633A004352"
                    // but not "X1HG".
                    if (capsNext.startsWith(capsConstraint))
                        newList.add(nextString);
                }
            }
            results.count = newList.size();
            results.values = newList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredList = (ArrayList) results.values;

            // Clears and re-adds every match so the adapter's own contents mirror filteredList
            // before the change is announced.
            clear();
            int count = filteredList.size();

            for (int index = 0; index < count; index++) {
                add(filteredList.get(index));
            }

            notifyDataSetChanged();
        }
    }
}
