/*
 * Turns camera frames into stored JPEG captures and tracks the capture screen's state for the UI
 * through LiveData. extractVehicleData decodes, rotates and compresses the frame, writes it under
 * a per-operator, per-user folder, and builds a VehicleCapture with empty recognition fields. It
 * then hands the capture to the repository to save and evaluate. The screen starts in TakingPhoto,
 * moves to ProcessingPhoto or RecalledPhoto through the setters, and returns to TakingPhoto on
 * reset or delete. The history it exposes is the repository's capture list, filtered to the
 * current zone.
 */
package com.veldavik.opsmobile.parking.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.parking.repositories.CapturesRepository
import com.veldavik.opsmobile.parking.utils.CaptureState
import com.veldavik.opsmobile.parking.utils.ProcessingPhoto
import com.veldavik.opsmobile.parking.utils.RecalledPhoto
import com.veldavik.opsmobile.parking.utils.TakingPhoto
import com.veldavik.opsmobile.parking.utils.VehicleCapture
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class CameraViewModel(private val context: Context, private val sessionRepository: SessionRepository) : ViewModel() {
    companion object {
        const val CONFIDENCE_LEVEL_THRESHOLD = 60
    }

    // Take Photo state
    private val _captureState = MutableLiveData<CaptureState>()
    val captureState: LiveData<CaptureState>
        get() = _captureState

    /**
     * Taken from the session scope rather than built here, so the capture list and current zone
     * come from that scoped instance.
     */
    private val capturesRepository = sessionRepository.sessionScope.get<CapturesRepository>()

    private val _captureHistoryMediator = MediatorLiveData<List<VehicleCapture>>()
    val captureHistoryState: LiveData<List<VehicleCapture>>
        get() = _captureHistoryMediator

    init {
        _captureState.postValue(TakingPhoto())
        // The zone is read each time the repository emits, so changing the zone alone does not
        // re-filter the history until the next emission; a null zone matches only captures whose
        // zoneName is null.
        _captureHistoryMediator.addSource(capturesRepository.capturesLiveData) {
            val currentZoneName = capturesRepository.currentZoneName
            _captureHistoryMediator.value = it.filter { vehicleCapture -> vehicleCapture.zoneName == currentZoneName }
        }
    }

    fun currentZoneName(): String? {
        return capturesRepository.currentZoneName
    }

    fun setProcessingPhotoState() {
        // Uses setValue, so this must run on the main thread.
        _captureState.value = ProcessingPhoto()
    }

    fun setTakingPhotoState() {
        // Only a ProcessingPhoto state is reset; a RecalledPhoto state stays. postValue lets this
        // be called from a background thread.
        if(_captureState.value is ProcessingPhoto)
            _captureState.postValue(TakingPhoto())
    }

    fun extractVehicleData(image: ImageProxy) {
        // rotate and compress the bitmap
        val buffer = image.planes[0].buffer
        // Copies every remaining byte of the first plane so that BitmapFactory can decode it as an
        // encoded image.
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The rotation is always 90 degrees, whatever the frame's own orientation, and filtering
        // is applied when the bitmap is redrawn.
        val matrix = Matrix().apply { postRotate(90f) }
        bitmap = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
        )
        // JPEG quality 25 on the 0-100 scale keeps the stored files small.
        val compressedImageByteArray = ByteArrayOutputStream().use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, outputStream)
            // Return the byte array
            outputStream.toByteArray()
        }

        val captureId = UUID.randomUUID()
        // The file name reuses the capture id, so a record and its image share one UUID, for
        // example "<uuid>.jpg".
        val cameraImageFilename = "$captureId.jpg"

        // save the jpeg to file storage
        val directory = File(context.filesDir, "lpr_images/${sessionRepository.getOperatorId(context)}/${sessionRepository.getUserId(context)}")
        // Creates any missing parent folders and does nothing if the folder already exists.
        directory.mkdirs()
        val file = File(directory, cameraImageFilename)

        // use closes the stream even when the write throws; an existing file with the same name is
        // overwritten.
        FileOutputStream(file).use { it.write(compressedImageByteArray) }

        var capture = VehicleCapture(
            id = captureId,
            captureTime = System.currentTimeMillis(),
            imageUri = Uri.fromFile(file),
            zoneName = capturesRepository.currentZoneName,
            lpn = null,
            state = null,
            make = null,
            model = null,
            color = null,
            evaluatedState = null
        )

        // Without a key, the image file is still written, but the capture is neither saved nor
        // evaluated. Saving happens before evaluation.
        sessionRepository.getOpenAlprKey(context)?.let {
            capturesRepository.saveCapture(capture)
            capturesRepository.evaluateCapture(capture, it)
        }
    }


    fun resetCapture() {
        _captureState.postValue(TakingPhoto())
    }

    fun setRecalledState(recalledCapture: VehicleCapture) {
        // Also uses setValue, so it needs the main thread.
        _captureState.value = RecalledPhoto(recalledCapture)
    }

    fun getPreferredCameraFlashMode(): Int {
        return sessionRepository.getPreferredCameraFlashMode(context)
    }

    fun savePreferredCameraFlashMode(flashMode: Int) {
        sessionRepository.savePreferredCameraFlashMode(context, flashMode)
    }

    fun deleteCapture(capture: VehicleCapture) {
        capturesRepository.deleteCapture(capture)
        // After a delete the screen always goes back to taking photos.
        _captureState.value = TakingPhoto()
    }
}
