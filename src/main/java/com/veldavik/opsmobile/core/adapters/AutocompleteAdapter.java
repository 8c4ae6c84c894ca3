package com.veldavik.opsmobile.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.IAutoCompleteItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Used in the AutoCompleteTextView for the autocomplete.
 * Before using this, create a class or interface that extends IAutoCompleteItem
 * 
 *
 * @param <T>
 */
public class AutocompleteAdapter<T extends IAutoCompleteItem> extends ArrayAdapter<T> {
    public static final String TAG = "AutocompleteAdapter";
    public static final String OTHER = "Other";

    private LayoutInflater inflater;
    /**
     * getView reads filteredList; completeList is the fixed set that every filter pass searches.
     */
    protected ArrayList<T> filteredList;
    protected ArrayList<T> completeList;
    private int textViewResId;
    private CustomFilter filter;

    /**
     * Constructor function
     * 
     * @param context
     * @param resourceId The layout for each text item in the list
     * @param objects The original objects for the list
     */
    public AutocompleteAdapter(Context context, int resourceId, List<T> objects) {
        super(context, resourceId, objects);
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        textViewResId = resourceId;
        completeList = new ArrayList<T>();
        filteredList = new ArrayList<T>();
        // publishResults clears and refills the adapter's own list, which is the list passed in
        // here. completeList keeps a separate copy so later filters still see every item.
        completeList.addAll(objects);
        filteredList.addAll(objects);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (inflater == null) {
            inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        if (view == null) {
            view = (TextView) inflater.inflate(textViewResId, null);
        }

        // position must be below filteredList's size; publishResults refills this list and the
        // adapter's items together.
        T item = filteredList.get(position);

        if (item != null) {
            view.setText(item.toString());
        } else {
            view.setText("Null" + position);
        }

        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getFilter()
     */
    @Override
    public Filter getFilter() {
        // Created on first use, then the same instance is reused.
        if (filter == null) filter = new CustomFilter();
        return filter;
    }

    /*
     * Custom filter for autocomplete
     *
     */
    public class CustomFilter extends Filter {

        /*
         * (non-Javadoc)
         * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint gives an empty result, not the full list.
            FilterResults results = new FilterResults();
            ArrayList<T> itemsToDisplay = new ArrayList<T>();
            Locale currentLocale = new Locale("en"); // Just set it to English for now

            if (constraint != null) {
                String constraintString = constraint.toString();
                // Name matching is case-insensitive under English rules, so "bl" matches "Blue".
                // The alternate-name check below uses constraintString with its original case.
                constraint = constraint.toString().toLowerCase(currentLocale);
                int length = completeList.size();
                int i = 0;

                ArrayList<T> itemsContaining = new ArrayList<T>();

                // For the "Other" item
                T other = null;

                while (i < length) {
                    T item = completeList.get(i);

                    String itemName = item.toString().toLowerCase(currentLocale);

                    // Compare item with OTHER and its localized string
                    String lowerCaseItem = item.toString();
                    String lowerCaseOther = getContext().getString(R.string.color_other);

                    boolean doFilterByAlternateColors = true;

                    // Compared case-sensitively against "Other" and its localized string. This
                    // item is never matched by name; it is held back and added after the other
                    // matches. If several items qualify, only the last one is kept.
                    if (lowerCaseItem.equals(OTHER) || lowerCaseItem.equals(lowerCaseOther)) {
                        doFilterByAlternateColors = false;
                        other = item;
                    } else {
                        // If filtered by name, add to list
                        if (itemName.startsWith(constraint.toString())) {
                            itemsToDisplay.add(item);
                            doFilterByAlternateColors = false;
                        }
                    }

                    // Filter by alternate colors (unless we already filtered by color)
                    if (doFilterByAlternateColors) {
                        // Filter by alternate names
                        if (item.getAlternateNames() != null) {
                            for (int j = 0; j < item.getAlternateNames().size(); j++) {
                                String name = item.getAlternateNames().get(j).toString();
                                // A case-sensitive substring test on each alternate name; the
                                // first hit adds the item once and ends the loop.
                                if (name.contains(constraintString)) {
                                    itemsToDisplay.add(item);
                                    doFilterByAlternateColors = false;
                                    break;
                                }
                            }
                        }
                    }

                    // Items not matched so far are listed afterwards if they contain the search string
                    if (doFilterByAlternateColors && itemName.contains(constraint.toString())) itemsContaining.add(item);

                    i++;
                }

                // Result order is prefix and alternate-name matches in source order, then the
                // "Other" item, then substring matches. Example: "re" over [Green, Red, Other]
                // gives [Red, Other, Green].
                if (other != null) {
                    itemsToDisplay.add(other);
                }

                itemsToDisplay.addAll(itemsContaining);
            }

            results.count = itemsToDisplay.size();
            results.values = itemsToDisplay;
            return results;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The adapter's items are replaced by the result list, and getView indexes
            // filteredList, so the two stay the same length.
            filteredList = (ArrayList<T>) results.values;
            clear();

            if (filteredList != null) {
                int count = filteredList.size();
                for (int i = 0; i < count; i++) {
                    add(filteredList.get(i));
                }
            }

            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

    }

    /**
     * Call this when the adapter is no longer needed. This just nulls out variables so they will be garbage collected. This does
     * not reach out to play with other objects.
     */
    public void destroy() {
        // The adapter must not be used after this; getView and filtering dereference these fields.
        completeList = null;
        filteredList = null;
        inflater = null;
        filter = null;
    }
}
