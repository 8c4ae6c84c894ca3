/*
 * Lists photos captured on the device, loading each one from its local URI. Every row has a delete
 * icon that hands its photo to the callback passed to the constructor. DiffUtil matches rows by id
 * and rebinds a row only when its image URI changes.
 */
package com.veldavik.opsmobile.parking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.core.data.ChalkingPhoto

class ChalkingPhotosAdapter(
    private val deleteClickListener: (ChalkingPhoto) -> Unit
) :
    ListAdapter<ChalkingPhoto, ChalkingPhotosAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.chalking_item_capture, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chalkingPhoto = getItem(position)
        holder.itemView.apply {
            findViewById<ImageView>(R.id.chalking_capture_image).also { imageView ->
                imageView.setImageURI(chalkingPhoto.imageUri)
            }
            // The listener is set again on every bind, so a recycled row reports the photo bound
            // to it now, not one it showed before.
            findViewById<ImageView>(R.id.chalking_delete_image).also { imageView ->
                imageView.setOnClickListener {
                    deleteClickListener(chalkingPhoto)
                }
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class DiffCallback : DiffUtil.ItemCallback<ChalkingPhoto>() {
        override fun areItemsTheSame(oldItem: ChalkingPhoto, newItem: ChalkingPhoto): Boolean {
            return oldItem.id == newItem.id
        }

        /**
         * Only the URI is compared, so a photo with the same id and URI counts as unchanged even
         * if its other fields differ.
         */
        override fun areContentsTheSame(oldItem: ChalkingPhoto, newItem: ChalkingPhoto): Boolean {
            return oldItem.imageUri == newItem.imageUri
        }
    }

}
