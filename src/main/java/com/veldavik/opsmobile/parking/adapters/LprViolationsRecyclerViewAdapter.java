/*
 * Shows LPR violations in a RecyclerView, one row per violation with zone name, timestamp and
 * plate, backed directly by the list passed in. Row clicks reach the callback listener through
 * each ViewHolder. Swipe removals arrive through removeItem, which remembers the last removed item
 * so restoreLastRemovedItem can put it back. removeById drops an entry by its local id.
 */
package com.veldavik.opsmobile.parking.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.opsmobile.core.common.LPRViolation;
import com.veldavik.opsmobile.parking.R;

import java.util.List;

public class LprViolationsRecyclerViewAdapter extends RecyclerView.Adapter<LprViolationsRecyclerViewAdapter.ViewHolder> {
    /**
     * Single-slot undo memory: only the most recent removal can be restored. A null item and -1
     * mean there is nothing to restore.
     */
    private LPRViolation mRemovedItem = null;
    private int mRemovedPosition = -1;

    public interface IViolationCallbackListener {
        void onItemClicked(LPRViolation mItem);
        void onItemRemoved(LPRViolation mItem);
    }

    private final List<LPRViolation> mViolationList;
    private final IViolationCallbackListener mViolationClickListener;

    public LprViolationsRecyclerViewAdapter(List<LPRViolation> mValues, IViolationCallbackListener callbackListener) {
        // The list reference is kept as passed, so changes made here show in the caller's list and
        // the other way round.
        mViolationList = mValues;
        mViolationClickListener = callbackListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lpr_violation_list_row, parent, false);
        return new ViewHolder(view, mViolationClickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final LPRViolation violation = mViolationList.get(position);

        // A field may hold the literal text "null" as well as a real null, and both get a fallback
        // label.
        final String zoneNameText = (violation.zoneName == null || violation.zoneName.equals("null")) ?
                "Zone Name Not Provided" : violation.zoneName;
        final String dateTimeText = (violation.lprCreated == null || violation.lprCreated.equals("null")) ?
                "Date/Time Not Provided" : violation.lprCreated;

        String stateLpnText = null;
        if (violation.lpn != null && !violation.lpn.equals("null")) {
            // Append State Abbreviation to LPN
            final StringBuilder stringBuilder = new StringBuilder();
            // For example, state "MN" with plate "ABC123" gives "(MN) ABC123"; without a state,
            // only the plate shows.
            if (violation.stateAbbr != null && !violation.stateAbbr.equals("null")) {
                stringBuilder.append("(");
                stringBuilder.append(violation.stateAbbr);
                stringBuilder.append(") ");
            }
            stringBuilder.append(violation.lpn);

            stateLpnText = stringBuilder.toString();
        } else {
            stateLpnText = "LPN Information Not Provided";
        }

        holder.zoneNameTextView.setText(zoneNameText);
        holder.dateTimeTextView.setText(dateTimeText);
        holder.lpnTextView.setText(stateLpnText);

        // The holder keeps the bound violation so that its click listener reports the item
        // currently shown.
        holder.violation = violation;
    }

    @Override
    public int getItemCount() {
        return mViolationList.size();
    }

    /**
     * The removed item and its index are stored before the listener hears of the removal, so the
     * listener can offer an undo through restoreLastRemovedItem.
     */
    void removeItem(int position) {
        mRemovedItem = mViolationList.remove(position);
        mRemovedPosition = position;
        notifyItemRemoved(position);

        mViolationClickListener.onItemRemoved(mRemovedItem);
    }

    public void restoreLastRemovedItem() {
        if (mRemovedItem != null) {
            // The position is clamped to the current size in case the list has shrunk. For
            // example, an item removed at index 5 with 3 items left is reinserted at index 3.
            final int position = Math.min(mRemovedPosition, mViolationList.size());
            mViolationList.add(position, mRemovedItem);
            notifyItemInserted(position);
            // Clearing the slot makes a second restore call do nothing.
            mRemovedPosition = -1;
            mRemovedItem = null;
        }
    }

    /**
     * Remove an item from the Recycler View
     *
     * @param lprId local lpr ID for item to be removed from the Recycler View
     */
    public void removeById(int lprId) {
        // Removes only the first matching violation and stops; with no match, the list is
        // unchanged.
        for (LPRViolation violation : mViolationList) {
            if (violation.id == lprId) {
                mViolationList.remove(violation);
                // Triggers a full refresh, unlike the single-item notification in removeItem.
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The click listener is set once per holder, so it reads the violation field assigned at bind
     * time rather than a captured item.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView zoneNameTextView;
        private TextView dateTimeTextView;
        private TextView lpnTextView;

        private IViolationCallbackListener mViolationClickListener;

        private LPRViolation violation;

        ViewHolder(View itemView, IViolationCallbackListener callbackListener) {
            super(itemView);

            zoneNameTextView = (TextView) itemView.findViewById(R.id.zone_name);
            dateTimeTextView = (TextView) itemView.findViewById(R.id.date_time);
            lpnTextView = (TextView) itemView.findViewById(R.id.lpn_text);

            mViolationClickListener = callbackListener;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // violation is null until the holder is bound for the first time.
                    mViolationClickListener.onItemClicked(violation);
                }
            });
        }
    }
}
