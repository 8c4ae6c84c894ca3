/*
 * Adapts Country items for a spinner-style control, drawing both the closed view and the drop-down
 * rows with one layout that pairs an icon with a name. getView and getDropDownView both delegate
 * to getCustomView. getCustomView reads from a copy of the list made in the constructor.
 */
package com.veldavik.opsmobile.parking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.opsmobile.parking.R;
import com.veldavik.opsmobile.parking.common.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {
	private LayoutInflater inflater;
	private ArrayList<Country> lpnList = new ArrayList<Country>();
	
	public static final String TAG = "CountryAdapter";
	
	public CountryAdapter(Context context, int resource, List<Country> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lpnList.addAll(objects);
	}

    @Override
    public View getDropDownView(int position, View convertView,
            ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
     
    /**
     * Reuses a recycled view when one is given. The icon comes from the drawable resource id that
     * the country returns, and the text is the country's name.
     */
    public View getCustomView(int position, View view, ViewGroup parent) {
        Country c = lpnList.get(position);

        if(view == null){
            view = inflater.inflate(R.layout.image_spinner_row, null);
        }
         
        TextView lpn_text = (TextView) view.findViewById(R.id.country);
        ImageView cols_img = (ImageView) view.findViewById(R.id.icon);
        cols_img.setImageDrawable(getContext().getResources().getDrawable(c.getIcon()));
        
        lpn_text.setText(c.getName());
         
        return view;
    }
}
