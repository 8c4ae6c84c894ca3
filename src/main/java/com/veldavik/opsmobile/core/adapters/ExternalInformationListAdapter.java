/*
 * Renders a list of JSON objects in a recycled row layout. Each row shows up to three strings
 * taken from the object's "labels" array.
 */
package com.veldavik.opsmobile.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalInformationListAdapter extends ArrayAdapter<JSONObject> {

    public static final String TAG = "ExternalInformationListAdapter"; //$NON-NLS-1$
    /**
     * Same list reference that was handed to the superclass, so getView reads from the list the
     * adapter was constructed with.
     */
    private ArrayList<JSONObject> data;
    private LayoutInflater inflater;

    public ExternalInformationListAdapter(Context context, int rowViewID, ArrayList<JSONObject> data) {
        super(context, rowViewID, data);
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject row = data.get(position);
        JSONArray labels;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.external_information_list_row, null);
        }

        TextView t1 = (TextView) view.findViewById(R.id.label1);
        TextView t2 = (TextView) view.findViewById(R.id.label2);
        TextView t3 = (TextView) view.findViewById(R.id.label3);

        // Cleared first because a recycled view still holds the previous row's text. A row with
        // fewer than three labels leaves the remaining ones blank.
        t1.setText("");
        t2.setText("");
        t3.setText("");

        // If "labels" is missing or an entry is not a String, the exception is logged and the view
        // is returned with only the labels set before the failure.
        try {
            labels = row.getJSONArray("labels");
            for (int i = 0; i < labels.length(); i++) {
                // The cast requires each entry to be a JSON string. A number, for example, throws
                // ClassCastException into the catch below.
                String string = (String) labels.get(i);

                if (i == 0) {
                    t1.setText(string);
                } else if (i == 1) {
                    t2.setText(string);
                } else if (i == 2) {
                    t3.setText(string);
                } else {
                    // A fourth or later label ends the method here, so only the first three are
                    // ever shown.
                    return view;
                }
            }

        } catch (Exception e) {
            PLog.logException(TAG, e);
        }

        return view;
    }
}
