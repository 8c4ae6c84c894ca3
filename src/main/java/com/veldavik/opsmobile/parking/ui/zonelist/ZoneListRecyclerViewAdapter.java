/*
 * Displays zones as single-text rows and reports taps through IZoneClickListener. The adapter owns
 * its own list, which updateZones replaces as a whole. Each ViewHolder remembers the zone last
 * bound to it, so a click reports that zone.
 */
package com.veldavik.opsmobile.parking.ui.zonelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.opsmobile.core.common.Zone;
import com.veldavik.opsmobile.parking.R;

import java.util.ArrayList;
import java.util.List;

public class ZoneListRecyclerViewAdapter extends RecyclerView.Adapter<ZoneListRecyclerViewAdapter.ViewHolder> {

    public interface IZoneClickListener {
        void onItemClicked(Zone zone);
    }

    private final IZoneClickListener mZoneClickListener;
    /**
     * Private copy: updateZones copies the given list's elements, so later changes to the caller's
     * list don't show here until the next update.
     */
    private final List<Zone> mZoneList = new ArrayList<>();

    ZoneListRecyclerViewAdapter(IZoneClickListener zoneClickListener) {
        mZoneClickListener = zoneClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_zone_row, parent, false);
        return new ViewHolder(rootView, mZoneClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows show getPrintName, while the view model filters on toString.
        final Zone currentZone = mZoneList.get(position);
        holder.zoneName.setText(currentZone.getPrintName());
        // Rebinding swaps the zone that the click listener, created once in the constructor, will
        // report.
        holder.zone = currentZone;
    }

    @Override
    public int getItemCount() {
        return mZoneList.size();
    }

    void updateZones(final List<Zone> zoneList) {
        mZoneList.clear();
        mZoneList.addAll(zoneList);
        // Redraws all rows because the contents are replaced wholesale.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView zoneName;
        private final IZoneClickListener mZoneClickListener;

        /**
         * Null until the first bind; updated each time the holder is bound to another position.
         */
        private Zone zone;

        ViewHolder(final View rootView, final IZoneClickListener zoneClickListener) {
            super(rootView);

            mZoneClickListener = zoneClickListener;
            zoneName = rootView.findViewById(R.id.zone_name_txt);

            rootView.setClickable(true);
            // Reads zone at click time, not at construction.
            rootView.setOnClickListener(v -> mZoneClickListener.onItemClicked(zone));
        }
    }
}
