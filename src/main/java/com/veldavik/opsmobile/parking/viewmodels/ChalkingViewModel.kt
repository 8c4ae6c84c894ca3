/*
 * Turns camera frames into timestamped chalking photos and tracks chalk-mark photos and previous
 * chalk marks for the current session. A capture decodes the frame, rotates it, draws the time
 * across the top and compresses it to JPEG. It then saves the file under the app's files directory
 * and records the photo in both the session's ChalkingRepository list and the _chalkingPhotos
 * LiveData. Capture and delete update both of these copies, while getChalkMarkPhotos and
 * clearChalkMarkPhotos touch only the repository list. Uploaded photo links and previous chalk
 * marks are fetched on IO coroutines into session-scoped repositories, which callers then read
 * back.
 */
package com.veldavik.opsmobile.parking.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldavik.opsmobile.core.data.ChalkingPhoto
import com.veldavik.opsmobile.core.data.UploadedChalkingPhoto
import com.veldavik.opsmobile.core.http.GetChalkingPhotosService
import com.veldavik.opsmobile.core.repositories.ChalkingRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import com.veldavik.opsmobile.parking.R
import com.veldavik.opsmobile.parking.common.PreviousChalkMark
import com.veldavik.opsmobile.parking.repositories.PreviousChalkMarksRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

class ChalkingViewModel(
    private val context: Context,
    private val sessionRepository: SessionRepository,
    private val chalkingPhotosService: GetChalkingPhotosService,
) : ViewModel() {

    /**
     * Resolved from the session scope, so it belongs to the current session rather than to this
     * ViewModel. The initializer of _chalkingPhotos reads it during construction, so resolution
     * happens then and not on first use.
     */
    private val chalkingRepository: ChalkingRepository by lazy(LazyThreadSafetyMode.NONE) {
        sessionRepository.sessionScope.get()
    }

    private val previousChalkMarksRepository: PreviousChalkMarksRepository by lazy(LazyThreadSafetyMode.NONE) {
        sessionRepository.sessionScope.get()
    }

    private val _chalkingPhotos = MutableLiveData<List<ChalkingPhoto>>(chalkingRepository.chalkingPhotos)
    val chalkingPhotos: LiveData<List<ChalkingPhoto>> = _chalkingPhotos

    /**
     * Exposes the repository's own LiveData, so results from getPreviousChalkMarks reach observers
     * without going through this class.
     */
    val previousChalkMarks: LiveData<List<PreviousChalkMark>> = previousChalkMarksRepository.previousChalkMarks

    fun captureChalkingPhoto(image: ImageProxy) {
        // Reads the first plane's bytes as one complete encoded image for BitmapFactory to decode.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val matrix = Matrix().apply { postRotate(90F) }
        // The rotated copy replaces the decoded bitmap and is the one the timestamp is drawn on
        // and saved.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

        val textSize = context.resources.getDimensionPixelOffset(R.dimen.chalking_photo_timestamp_font)
        // Uses a 12-hour clock with an AM/PM marker, in US locale so the marker text does not
        // depend on device language.
        val timestamp = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US).format(Calendar.getInstance().time)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            color = Color.RED
            this.textSize = textSize.toFloat()
            style = Paint.Style.FILL
        }

        val bound = Rect()
        paint.getTextBounds(timestamp, 0, timestamp.length, bound)

        // Scale the timestamp so it spans the photo width
        paint.textSize = (textSize * (canvas.width - 50 ) / bound.width()).toFloat()
        // Offsets the baseline by the measured width of "yY" at the scaled size, so the text sits
        // below the top edge.
        canvas.drawText(timestamp, 20f, 15f + paint.measureText("yY"), paint)

        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream)
        val data: ByteArray = byteArrayOutputStream.toByteArray()

        // The same UUID becomes the photo id and the file name, which keeps the two matched.
        val id = UUID.randomUUID()
        val fileName = "$id.jpg"

        context.filesDir.let { filesDir ->
            File(filesDir, "/chalkingPhotos").mkdir()
            val picDir = File(context.filesDir, "/chalkingPhotos")
            picDir.mkdirs()
            val file = File(picDir, fileName)

            FileOutputStream(file).use { stream ->
                stream.write(data)
            }

            val uri = Uri.fromFile(file)
            val chalkingPhoto = ChalkingPhoto(id, uri)
            // Stays null if the LiveData has no value. The repository list is still appended
            // either way.
            val newPhotos = _chalkingPhotos.value?.plus(chalkingPhoto)
            chalkingRepository.chalkingPhotos.add(chalkingPhoto)
            _chalkingPhotos.postValue(newPhotos)
        }
    }

    fun deleteChalkingPhoto(chalkingPhoto: ChalkingPhoto) {
        // Removes the first element equal to the given photo.
        val newPhotos = _chalkingPhotos.value?.minus(chalkingPhoto)
        chalkingRepository.chalkingPhotos.remove(chalkingPhoto)
        _chalkingPhotos.postValue(newPhotos)
        viewModelScope.launch {
            // Runs on viewModelScope's default dispatcher. A URI without a path skips deletion.
            chalkingPhoto.imageUri.path?.let { File(it).delete() }
        }
    }

    fun getLinksToUploadedChalkingPhotos(chalkMarkId: Int) {
        // Skips the network call if any uploaded photo for this mark is already cached.
        val hasUploadedChalkingPhotos = chalkingRepository.uploadedChalkingPhotos.find { it.markId == chalkMarkId } != null
        if (!hasUploadedChalkingPhotos) {
            viewModelScope.launch(Dispatchers.IO) {
                val photos = chalkingPhotosService.getChalkingPhotos(sessionRepository.sessionScope.id, chalkMarkId)
                // Results go only to the repository, where chalkMarkHasPhotos and
                // getUploadedChalkingPhotos read them later.
                chalkingRepository.uploadedChalkingPhotos.addAll(photos)
            }
        }
    }

    fun chalkMarkHasPhotos(chalkMarkId: Int): Boolean {
        return chalkingRepository.uploadedChalkingPhotos.find { it.markId == chalkMarkId } != null
    }

    fun getUploadedChalkingPhotos(chalkMarkId: Int): List<UploadedChalkingPhoto> {
        return chalkingRepository.uploadedChalkingPhotos.filter { it.markId == chalkMarkId }
    }

    fun getPreferredCameraFlashMode(): Int {
        return sessionRepository.getPreferredCameraFlashMode(context)
    }

    fun savePreferredCameraFlashMode(flashMode: Int) {
        sessionRepository.savePreferredCameraFlashMode(context, flashMode)
    }

    fun getPreviousChalkMarks() {
        // Clears old marks before the fetch so observers don't see the previous list meanwhile.
        previousChalkMarksRepository.resetPreviousChalkMarks()
        viewModelScope.launch(Dispatchers.IO) {
            val userId = ApplicationSettings.getOperatorUserId(context)
            previousChalkMarksRepository.getPreviousChalkMarks(sessionRepository.sessionScope.id, userId)
        }
    }

    /**
     * Returns the repository's own mutable list, not a copy. Changes made through it do not update
     * chalkingPhotos.
     */
    fun getChalkMarkPhotos() : MutableList<ChalkingPhoto>{
        return chalkingRepository.chalkingPhotos
    }

    fun clearChalkMarkPhotos(){
        // Empties only the repository list, leaving the chalkingPhotos LiveData value as it was.
        return chalkingRepository.chalkingPhotos.clear()
    }
}
