package com.veldavik.opsmobile.core.repositories

import android.content.Context
import androidx.work.WorkManager
import com.veldavik.opsmobile.core.data.ChalkingPhoto
import com.veldavik.opsmobile.core.data.UploadedChalkingPhoto
import com.veldavik.opsmobile.core.work.ChalkingPhotoUploadWorker

class ChalkingRepository(private val appContext: Context) {

    @JvmField
    val uploadedChalkingPhotos: MutableList<UploadedChalkingPhoto> = mutableListOf()
    val chalkingPhotos: MutableList<ChalkingPhoto> = mutableListOf()


    fun uploadChalkingPhotos(sessionKey: String, chalkMarkId: Int) {
        // Loop through the chalking photos and enqueue an upload of each photo to the server
        for (curPhoto in chalkingPhotos) {
            val uriString = curPhoto.imageUri.toString()
            val uploadRequest = ChalkingPhotoUploadWorker.create(sessionKey, chalkMarkId, uriString)
            WorkManager.getInstance(appContext).enqueue(uploadRequest)
        }

        // Empty the local "upload" list since we've enqueued them all
        chalkingPhotos.clear()
    }
}
