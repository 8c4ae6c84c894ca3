/*
 * A RecyclerView ListAdapter that shows vehicle captures as rows, each with the plate text, the
 * capture image and a marker for how the parking right was evaluated. While a capture has no
 * evaluatedState, only a progress spinner shows and the plate text is hidden. A valid or invalid
 * result shows its matching icon together with the plate text. Any other state shows the unknown
 * icon and hides the text. The chronometer is hidden in every case. Tapping a row passes the
 * capture to the callback given to the constructor.
 */
package com.veldavik.opsmobile.parking.adapters

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.parking.R
import com.veldavik.opsmobile.parking.utils.InValidParkingRightsState
import com.veldavik.opsmobile.parking.utils.ValidParkingRightsState
import com.veldavik.opsmobile.parking.utils.VehicleCapture

/**
 * selectClickListener receives the capture bound to the row that was tapped.
 */
class CapturesAdapter (private val selectClickListener: (VehicleCapture) -> Unit) : ListAdapter<VehicleCapture, CapturesAdapter.ViewHolder>(
    DiffCallback()
) {
    /**
     * The holder keeps no view references, so each bind looks up its views by id.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.lpr_item_capture, parent, false)
        return ViewHolder(view)
    }

    /**
     * Each branch sets the visibility of every indicator view, because recycled rows keep whatever
     * visibility the previous item left.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = getItem(position)
        holder.itemView.findViewById<TextView>(R.id.capture_text).text = currentItem.lpn
        holder.itemView.findViewById<TextView>(R.id.capture_text).gravity = Gravity.CENTER
        holder.itemView.findViewById<ImageView>(R.id.lpr_capture_image).setImageURI(currentItem.imageUri)
        // A null state means evaluation is still running. Only the progress spinner is shown, and
        // even the plate text is hidden.
        if(currentItem.evaluatedState == null) {
            holder.itemView.findViewById<ProgressBar>(R.id.processing_vehicle_capture).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.valid_parking_right).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.invalid_parking_right).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.unknown_parking_right).visibility = View.GONE
            holder.itemView.findViewById<Chronometer>(R.id.timeLeft).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.capture_text).visibility = View.GONE
        } else {
            holder.itemView.findViewById<ProgressBar>(R.id.processing_vehicle_capture).visibility = View.GONE
            when(currentItem.evaluatedState) {
                is ValidParkingRightsState -> {
                    holder.itemView.findViewById<ImageView>(R.id.valid_parking_right).visibility = View.VISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.invalid_parking_right).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.unknown_parking_right).visibility = View.GONE
                    holder.itemView.findViewById<Chronometer>(R.id.timeLeft).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.capture_text).visibility = View.VISIBLE
                }
                is InValidParkingRightsState -> {
                    holder.itemView.findViewById<ImageView>(R.id.valid_parking_right).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.invalid_parking_right).visibility = View.VISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.unknown_parking_right).visibility = View.GONE
                    holder.itemView.findViewById<Chronometer>(R.id.timeLeft).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.capture_text).visibility = View.VISIBLE
                }
                else -> {
                    // Any state class other than the valid or invalid one counts as unknown. It
                    // shows the unknown icon and hides the plate text.
                    holder.itemView.findViewById<ImageView>(R.id.valid_parking_right).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.invalid_parking_right).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.unknown_parking_right).visibility = View.VISIBLE
                    holder.itemView.findViewById<Chronometer>(R.id.timeLeft).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.capture_text).visibility = View.GONE
               }
            }

        }
        // The listener is set again on every bind so that a recycled row reports its current item,
        // not the one it showed before.
        holder.itemView.setOnClickListener {
            selectClickListener(currentItem)
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<VehicleCapture>() {
        override fun areItemsTheSame(oldItem: VehicleCapture, newItem: VehicleCapture): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: VehicleCapture, newItem: VehicleCapture): Boolean {
            // Only the simple class name of the state is compared. Two states of the same class
            // count as equal even if their fields differ, and null equals null. Moving from null
            // to a valid state counts as a change and causes a rebind. A change of plate or image
            // alone does not cause a rebind.
            return oldItem.evaluatedState?.javaClass?.simpleName == newItem.evaluatedState?.javaClass?.simpleName
        }
    }
}
