/*
 * A RecyclerView ListAdapter that shows officer report image thumbnails and passes the tapped
 * Image to the callback given to the constructor. Row identity uses Image equality, and contents
 * are compared only by thumbnail URI.
 */
package com.veldavik.opsmobile.parking.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.parking.R
import com.veldavik.opsmobile.parking.viewmodels.OfficerReportViewModel.Image

class OfficerReportImagesAdapter(private val selectClickListener: (Image) -> Unit) : ListAdapter<Image,
        OfficerReportImagesAdapter.ViewHolder>(DiffCallback()) {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_officer_report_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val image = getItem(position)
        holder.itemView.findViewById<ImageView>(R.id.officer_report_image_thumbnail)
            .setImageURI(image.thumbnailUri)
        holder.itemView.setOnClickListener {
            selectClickListener(image)
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<Image>() {
        /**
         * Identity uses Image's own equals, so what counts as the same item depends on how Image
         * defines equality.
         */
        override fun areItemsTheSame(oldItem: Image, newItem: Image) = oldItem == newItem
        /**
         * Contents are compared only by thumbnailUri, so a change to any other Image field does
         * not cause a rebind.
         */
        override fun areContentsTheSame(oldItem: Image, newItem: Image)
        = oldItem.thumbnailUri == newItem.thumbnailUri
    }
}
