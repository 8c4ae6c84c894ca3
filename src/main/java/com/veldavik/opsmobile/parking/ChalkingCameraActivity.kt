/*
 * Shows a live back-camera preview with CameraX, takes still photos that are handed to
 * ChalkingViewModel, and lists the saved photos in a horizontal strip where each can be deleted.
 * onCreate builds the UI and starts fetching the camera provider in the background; once it
 * arrives, bindCameraUseCases builds the preview and capture use cases, wires the capture button
 * and binds everything to this activity's lifecycle. A capture freezes the current preview frame
 * behind a spinner until the view model emits a new photo list or the capture fails. The flash
 * buttons change the bound ImageCapture and also save the choice, which is read back both when the
 * screen opens and when the camera is bound.
 */
package com.veldavik.opsmobile.parking

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Rational
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.parking.viewmodels.ChalkingViewModel
import org.koin.android.ext.android.get
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ChalkingCameraActivity : AppCompatActivity() {

    private lateinit var viewFinder: PreviewView // lateinit as we only use it after it is initialized
    private val lensFacing = CameraSelector.LENS_FACING_BACK
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var adapter: ChalkingPhotosAdapter
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraIsSetup = false
    private lateinit var cameraSelector: CameraSelector

    /**
     * Resolved through Koin in onCreate; read from both the UI thread and the capture thread.
     */
    internal lateinit var viewModel: ChalkingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chalking_camera)
        viewFinder = findViewById(R.id.camera_preview_view)
        // Capture callbacks run on this single thread, not the main thread; it is shut down in
        // onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()
        // The provider listener is posted to the main executor, so it runs only after onCreate
        // returns, when viewModel below is already assigned.
        setUpCamera()
        viewModel = get()
        adapter = ChalkingPhotosAdapter { photo -> viewModel.deleteChalkingPhoto(photo) }
        val recyclerView = findViewById<RecyclerView>(R.id.captures)
        with(recyclerView) {
            adapter = this@ChalkingCameraActivity.adapter
            layoutManager = LinearLayoutManager(
                this@ChalkingCameraActivity,
                RecyclerView.HORIZONTAL,
                false
            )
        }

        val stillImageView = findViewById<ImageView>(R.id.still_image)
        val progressBar = findViewById<ProgressBar>(R.id.processing_image_progress)

        // toList passes a fresh list instance, so ListAdapter still diffs even if the view model
        // emits the same list object after changing it.
        viewModel.chalkingPhotos.observe(this) { photos ->
            // Once the list is applied, scroll to the newest photo and return to the live preview
            adapter.submitList(photos.toList()) {
                // The newest photo is last, e.g. 3 photos scroll to position 2; an empty list
                // skips the scroll rather than targeting -1.
                if (photos.isNotEmpty()) recyclerView.smoothScrollToPosition(photos.size - 1)
                stillImageView.visibility = View.GONE
                progressBar.visibility = View.GONE
                viewFinder.visibility = View.VISIBLE
            }
        }

        val cameraFlashSettingsGroup = findViewById<LinearLayout>(R.id.camera_flash_settings_group)
        findViewById<ImageView>(R.id.camera_flash_settings_gear).setOnClickListener {
            cameraFlashSettingsGroup.visibility =
                if (cameraFlashSettingsGroup.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        val onButton = findViewById<Button>(R.id.camera_flash_on)
        val offButton = findViewById<Button>(R.id.camera_flash_off)
        val autoButton = findViewById<Button>(R.id.camera_flash_auto)

        // Each flash button marks itself selected, clears the other two, updates the bound capture
        // if there is one and saves the mode.
        onButton.setOnClickListener {
            setSelectionStateRetainingPadding(onButton, R.drawable.flash_setting_selected)
            setSelectionStateRetainingPadding(offButton, android.R.color.transparent)
            setSelectionStateRetainingPadding(autoButton, android.R.color.transparent)
            imageCapture?.flashMode = ImageCapture.FLASH_MODE_ON
            viewModel.savePreferredCameraFlashMode(ImageCapture.FLASH_MODE_ON)
        }

        offButton.setOnClickListener {
            setSelectionStateRetainingPadding(offButton, R.drawable.flash_setting_selected)
            setSelectionStateRetainingPadding(onButton, android.R.color.transparent)
            setSelectionStateRetainingPadding(autoButton, android.R.color.transparent)
            imageCapture?.flashMode = ImageCapture.FLASH_MODE_OFF
            viewModel.savePreferredCameraFlashMode(ImageCapture.FLASH_MODE_OFF)
        }

        autoButton.setOnClickListener {
            setSelectionStateRetainingPadding(autoButton, R.drawable.flash_setting_selected)
            setSelectionStateRetainingPadding(onButton, android.R.color.transparent)
            setSelectionStateRetainingPadding(offButton, android.R.color.transparent)
            imageCapture?.flashMode = ImageCapture.FLASH_MODE_AUTO
            viewModel.savePreferredCameraFlashMode(ImageCapture.FLASH_MODE_AUTO)
        }

        // Restores the saved mode by simulating a click, and any unknown value falls back to auto.
        // imageCapture is still null here, so only the buttons and the saved value change; the
        // capture gets its flash mode in bindCameraUseCases.
        when(viewModel.getPreferredCameraFlashMode()) {
            ImageCapture.FLASH_MODE_ON -> onButton.performClick()
            ImageCapture.FLASH_MODE_OFF -> offButton.performClick()
            else -> autoButton.performClick()
        }

        findViewById<Button>(R.id.exit_button).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    private fun setSelectionStateRetainingPadding(view: View, selectionState: Int) {
        // setting the background of a view resets paddings for some reason...
        // so we must capture the existing paddings, and restore them after the background change
        val start = view.paddingStart
        val end = view.paddingEnd
        val top = view.paddingTop
        val bottom = view.paddingBottom

        view.setBackgroundResource(selectionState)

        view.setPadding(start, top, end, bottom)
    }

    private fun setUpCamera() { // async as it may not be immediately ready to proceed
        cameraIsSetup = true
        val self = this
        val cameraProviderFuture = ProcessCameraProvider.getInstance(self)
        cameraProviderFuture.addListener({
            // The listener only runs once the future has completed, so get() returns without
            // waiting.
            cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(self))
    }

    // Picks the standard aspect ratio closest to the given dimensions
    private fun aspectRatio(width: Int, height: Int): Int {
        // Taking max over min makes the result the same in portrait and landscape. For 1080x2400
        // the ratio is 2.22, which is 0.44 from 16:9 and 0.89 from 4:3, so 16:9 wins; an exact tie
        // picks 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            AspectRatio.RATIO_4_3
        } else {
            AspectRatio.RATIO_16_9
        }
    }

    private fun bindCameraUseCases() {

        // Real metrics cover the whole display, including system bars, so the ratio matches the
        // physical screen.
        val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
        val screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)
        val rotation = viewFinder.display.rotation

        val localCameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        // CameraSelector
        cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        preview = Preview
            // get an aspect ratio that most closely matches the screen
            .Builder().setTargetAspectRatio(screenAspectRatio)
            .setTargetRotation(rotation)
            .build()

        // ImageCapture
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetAspectRatio(screenAspectRatio)
            // Set initial target rotation
            .setTargetRotation(rotation)
            .setFlashMode(
                when (viewModel.getPreferredCameraFlashMode()) {
                    // Same mapping as the button restore in onCreate, so unknown saved values also
                    // become auto here.
                    ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_ON
                    ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_OFF
                    else -> ImageCapture.FLASH_MODE_AUTO
                }
            )
            .build()

        val captureButton = findViewById<ImageButton>(R.id.camera_capture_button)
        val frameLayout = findViewById<FrameLayout>(R.id.frame_layout)
        val stillImageView = findViewById<ImageView>(R.id.still_image)
        val processingImageProgressBar = findViewById<ProgressBar>(R.id.processing_image_progress)

        imageCapture?.let {
            // The frozen frame and spinner replace the live preview until the chalkingPhotos
            // observer in onCreate or onError below brings the preview back.
            captureButton.setOnClickListener { _ ->
                stillImageView.setImageBitmap(viewFinder.bitmap)
                stillImageView.visibility = View.VISIBLE
                processingImageProgressBar.visibility = View.VISIBLE
                viewFinder.visibility = View.GONE
                it.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
                    // This runs on cameraExecutor, so the views can only be changed by posting to
                    // the UI thread.
                    override fun onError(exc: ImageCaptureException) {
                        PLog.e("ChalkingCameraActivity", exc.message)
                        runOnUiThread {
                            stillImageView.visibility = View.GONE
                            processingImageProgressBar.visibility = View.GONE
                            viewFinder.visibility = View.VISIBLE
                        }
                    }

                    override fun onCaptureSuccess(image: ImageProxy) {
                        // The image is closed as soon as this call returns, so the view model has
                        // to finish reading the ImageProxy buffer before returning.
                        viewModel.captureChalkingPhoto(image)
                        image.close()
                    }
                })

                // Brief white flash over the preview as capture feedback
                frameLayout.postDelayed({
                    // The white overlay appears 100 ms after the click and is cleared 50 ms later.
                    frameLayout.foreground = ColorDrawable(Color.WHITE)
                    frameLayout.postDelayed(
                        { frameLayout.foreground = null }, 50)
                }, 100)
            }
        }

        // Unbinding first stops the provider from keeping earlier use cases bound to this
        // lifecycle when binding runs again.
        localCameraProvider.unbindAll()

        try {
            preview?.setSurfaceProvider(viewFinder.surfaceProvider)
            // The viewport crops the preview and the capture to the same 1:2 region, so the saved
            // image matches what the user framed.
            @SuppressLint("RestrictedApi")
            val viewPort = ViewPort.Builder(Rational(100, 200), rotation).build()

            // on below line we are adding view port, preview,
            // imageCapture to our use case group.
            val useCaseGroup = UseCaseGroup.Builder()
                .addUseCase(preview!!)
                .addUseCase(imageCapture!!)
                .setViewPort(viewPort)
                .build()

            // bind the use cases to the lifecycle of this activity
            camera = localCameraProvider.bindToLifecycle(
                this, cameraSelector, useCaseGroup
            )

            // Zoom needs the bound camera, so it is set up only after binding succeeds.
            setUpPinchToZoom()
        } catch (exc: Exception) {
            // A binding failure is only logged; camera stays null and no pinch listener is
            // attached.
            PLog.e("ChalkingCameraActivity", exc.message)
        }
    }

    private fun setUpPinchToZoom() {
        val listener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                camera?.let {
                    // Scaling compounds on the current ratio, e.g. 2.0 zoom with a gesture factor
                    // of 1.1 requests 2.2.
                    val currentZoomRatio = it.cameraInfo.zoomState.value!!.zoomRatio
                    val delta = detector.scaleFactor
                    it.cameraControl.setZoomRatio(currentZoomRatio * delta)
                }
                return true
            }
        }
        val scaleGestureDetector = ScaleGestureDetector(this, listener)

        // Returning true takes every touch on the preview, and the detector reacts only to
        // two-finger pinch gestures.
        viewFinder.setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)
            true
        }
    }

    companion object {
        /**
         * Reference values for aspectRatio, which picks whichever of the two is closer to the
         * screen.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }

}
