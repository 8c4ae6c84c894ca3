/*
 * Enables swipe-to-remove on the LPR violations list. A swipe in either horizontal direction calls
 * the adapter's removeItem, and dragging to reorder is turned off.
 */
package com.veldavik.opsmobile.parking.adapters;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LprViolationsItemTouchHelper extends ItemTouchHelper.Callback {
    private final LprViolationsRecyclerViewAdapter mLprRvAdapter;

    public LprViolationsItemTouchHelper(LprViolationsRecyclerViewAdapter adapter) {
        mLprRvAdapter = adapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only linear layout managers are supported; any other layout manager throws when movement
        // flags are requested.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // No drag flags; items can be swiped away toward either start or end
            return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
        } else {
            throw new RuntimeException("Invalid layoutManager");
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The adapter position of the swiped holder is passed straight to removeItem, which uses
        // it as the list index.
        int position = viewHolder.getAdapterPosition();
        mLprRvAdapter.removeItem(position);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reordering is not supported; returning false declines every move.
        return false;
    }
}
