/*
 * Lists uploaded chalking photos, loading each one from its remote s3Link with Picasso.
 * ChalkingPhotoViewActivity uses it for its horizontal photo viewer. Each row has a progress bar
 * that is hidden once its image has loaded. Rows are matched by documentId and rebound only when
 * the link changes.
 */
package com.veldavik.opsmobile.parking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.core.data.UploadedChalkingPhoto
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ChalkingPhotosViewerAdapter :
    ListAdapter<UploadedChalkingPhoto, ChalkingPhotosViewerAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.chalking_photo, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val chalkingPhoto = getItem(position)
        holder.itemView.apply {
            findViewById<ImageView>(R.id.chalking_capture_image).also { imageView ->
                val progressBar = findViewById<ProgressBar>(R.id.loading)
                // fit() waits until the ImageView has been measured and scales the image to its
                // bounds; centerInside keeps the whole picture visible instead of cropping it.
                Picasso.get()
                    .load(chalkingPhoto.s3Link)
                    .fit()
                    .centerInside()
                    .into(imageView, object : Callback {
                        // The bar captured for this row is hidden only after the image has loaded
                        // into the view.
                        override fun onSuccess() {
                            progressBar.visibility = View.GONE
                        }

                        // Nothing is done on failure, so the progress bar stays visible.
                        override fun onError(e: Exception?) {
                        }
                    })

            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class DiffCallback : DiffUtil.ItemCallback<UploadedChalkingPhoto>() {
        override fun areItemsTheSame(
            oldItem: UploadedChalkingPhoto,
            newItem: UploadedChalkingPhoto
        ): Boolean {
            return oldItem.documentId == newItem.documentId
        }

        override fun areContentsTheSame(
            oldItem: UploadedChalkingPhoto,
            newItem: UploadedChalkingPhoto
        ): Boolean {
            // A changed link for the same documentId makes DiffUtil rebind the row, which starts a
            // new Picasso load.
            return oldItem.s3Link == newItem.s3Link
        }
    }

}
