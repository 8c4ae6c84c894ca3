/*
 * Adapts a list of ActiveLpn records to rows showing the plate, a zone or rate label and an
 * entry-to-exit time span. The constructor keeps its own copy of the list. getView reads rows from
 * that copy and reuses a recycled row view when one is passed in.
 */
package com.veldavik.opsmobile.parking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.opsmobile.core.common.ActiveLpn;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.R;

import java.util.ArrayList;
import java.util.List;

public class ActiveLpnListAdapter extends ArrayAdapter<ActiveLpn> {
	private LayoutInflater inflater;
	/**
	 * getView reads from this copy, filled once in the constructor, not from the list held by
	 * ArrayAdapter.
	 */
	private ArrayList<ActiveLpn> lpnList = new ArrayList<ActiveLpn>();
	
	public static final String TAG = "ActiveLpnListAdapter"; 
	
	public ActiveLpnListAdapter(Context context, int resource, List<ActiveLpn> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lpnList.addAll(objects);
		
		PLog.i(TAG, "ActiveLpnListAdapter created with a size of " + lpnList.size());
	}
	
	@Override
    public View getView(int position, View view, ViewGroup parent) {
		// A new row is inflated only when no recycled view is passed in.
		if(view == null){
			view = inflater.inflate(R.layout.active_lpn_row, null);
		}

		ActiveLpn al = lpnList.get(position);

		TextView lpn_text = (TextView) view.findViewById(R.id.lpnText);
		TextView zone_text = (TextView) view.findViewById(R.id.zoneText);
		TextView time_text = (TextView) view.findViewById(R.id.timeText);
		
		// Parse our dates in to displayable form!	
		String full_time_text = String.format(getContext().getString(R.string.activity_lpn_lookup_time), ViewUtils.getDateFromMysqlDateTime(al.getEntryTime()), ViewUtils.getDateFromMysqlDateTime(al.getExitTime()));
		
		// Now set all our views!
		lpn_text.setText(al.getLpn());
		// With global monitoring enabled, the row shows the rate name; otherwise it shows the
		// zone.
		if(ApplicationSettings.getGlobalMonitoringEnabled(getContext())) {
			zone_text.setText(al.getRateName());
		}else {
			zone_text.setText(al.getZone());
		}
		time_text.setText(full_time_text);
         
		return view;
    }
}
