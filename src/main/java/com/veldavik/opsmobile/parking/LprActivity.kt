/*
 * Drives a license-plate capture screen that pairs a CameraX preview and still capture with a
 * CameraViewModel. The capture button hands each photo to the view model, and the view model's
 * captureState LiveData then switches every control between three modes: TakingPhoto,
 * ProcessingPhoto and RecalledPhoto. A horizontal list shows the capture history, and tapping an
 * evaluated capture recalls it and unbinds the live preview. Returning to TakingPhoto rebinds the
 * preview. From a recalled capture the user can open TicketingActivity with the plate data, or
 * scan a sticker barcode whose result also opens TicketingActivity. onCreate must assign
 * cameraViewModel and viewFinder before setUpCamera and setupFlashSetting run, because both read
 * them.
 */
package com.veldavik.opsmobile.parking

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.integration.android.IntentIntegrator
import com.veldavik.opsmobile.core.metrics.MetricsRepository
import com.veldavik.opsmobile.core.repositories.BarcodeScanningRepository
import com.veldavik.opsmobile.core.repositories.DataStandardsRepository
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.parking.adapters.CapturesAdapter
import com.veldavik.opsmobile.parking.utils.InValidParkingRightsState
import com.veldavik.opsmobile.parking.utils.ProcessingPhoto
import com.veldavik.opsmobile.parking.utils.RecalledPhoto
import com.veldavik.opsmobile.parking.utils.TakingPhoto
import com.veldavik.opsmobile.parking.utils.UnknownPlateState
import com.veldavik.opsmobile.parking.utils.ValidParkingRightsState
import com.veldavik.opsmobile.parking.utils.VehicleCapture
import com.veldavik.opsmobile.parking.utils.addOnClickListener
import com.veldavik.opsmobile.parking.viewmodels.CameraViewModel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.android.synthetic.main.activity_lpr.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get

class LprActivity : AppCompatActivity() {
    /**
     * These are resolved through Koin when the activity object is constructed, before onCreate
     * runs.
     */
    private val sessionRepository: SessionRepository = get()
    private val metricsRepository: MetricsRepository = get()
    /**
     * The next two are taken from the session scope during construction, so a session scope must
     * already exist when the activity is instantiated.
     */
    private val dataStandards: DataStandardsRepository =
            sessionRepository.sessionScope.get(DataStandardsRepository::class.java)
    private val barcodeScanningRepository: BarcodeScanningRepository =
            sessionRepository.sessionScope.get(BarcodeScanningRepository::class.java)

    /**
     * Only the back camera is ever selected; the CameraSelector built in bindCameraUseCases uses
     * this value.
     */
    private val lensFacing = CameraSelector.LENS_FACING_BACK
    private lateinit var cameraSelector: CameraSelector
    private lateinit var viewFinder: PreviewView
    /**
     * These three stay null until the first bindCameraUseCases and are replaced by new instances
     * on every rebind. Flash buttons use ?. so a click before binding only saves the preference.
     */
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var cameraViewModel: CameraViewModel
    private lateinit var adapter: CapturesAdapter
    /**
     * Holds the wall-clock time at which the capture button was last pressed.
     */
    private var beginCaptureTime: Long? = null
    // captures the last recalled vehicle capture, if any
    private var lastRecalledCapture: VehicleCapture? = null

    /**
     * Becomes true as soon as setUpCamera starts, before the provider is ready. The TakingPhoto
     * branch rebinds the preview only once this is true.
     */
    private var cameraIsSetup: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lpr)
        setSupportActionBar(lpr_toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)

        // Only captures with a non-null evaluatedState can be recalled. Recalling shows the stored
        // image and unbinds just the preview use case, which lets a later TakingPhoto state detect
        // the unbound preview and rebind.
        adapter = CapturesAdapter {
            if (it.evaluatedState != null) {
                metricsRepository.logMetric("lpr.capture.recalled", 1, listOf("captureState:${it.evaluatedState}"))
                still_image.setImageURI(it.imageUri)
                still_image.visibility = View.VISIBLE
                camera_preview.visibility = View.GONE
                camera_capture_button.visibility = View.GONE
                // CameraX unbind must run on the main thread, so it is dispatched there
                // explicitly.
                lifecycleScope.launch(Dispatchers.Main) {
                    cameraProvider?.unbind(preview)
                }
                cameraViewModel.setRecalledState(it)
                lastRecalledCapture = it
            }
        }

        // Inside run, a bare adapter means the RecyclerView's property, so the qualified
        // this@LprActivity is needed to reach the activity's field.
        captures.run {
            adapter = this@LprActivity.adapter
        }

        captures.layoutManager = LinearLayoutManager(this@LprActivity, LinearLayoutManager.HORIZONTAL, false)

        metricsRepository.logCountMetric("lpr.launched")

        // bindCameraUseCases reads this view's display, so it must be assigned before setUpCamera.
        viewFinder = camera_preview
        // The takePicture callbacks run on this single background thread, not on the main thread.
        cameraExecutor = Executors.newSingleThreadExecutor()

        cameraViewModel = get()
        // The adapter lambda, the flash setup and the capture button all call into this view
        // model, so it is assigned before any of them can run.
        title = cameraViewModel.currentZoneName()

        // Each state writes the visibility of the controls it touches explicitly, so a move
        // between states does not depend on what the previous state showed.
        cameraViewModel.captureState.observe(this, Observer {
            it?.let { captureState ->
                when (captureState)  {
                    is TakingPhoto -> {
                        processingImageProgress.visibility = View.GONE
                        parsed_lpn_text_view.visibility = View.GONE
                        camera_capture_button.isEnabled = true
                        camera_capture_button.visibility = View.VISIBLE
                        lpr_clear_capture.visibility = View.GONE
                        valid_parking_right_recalled.visibility = View.GONE
                        invalid_parking_right_recalled.visibility = View.GONE
                        issue_citation_button.visibility = View.GONE
                        unknown_parking_right_recalled.visibility = View.GONE
                        // The preview is rebound only when a provider exists, setup has begun and
                        // the preview is unbound. An example is clearing a recalled capture, whose
                        // recall click had unbound the preview.
                        cameraProvider?.let { cameraProvider ->
                            val anyPreviewAttached = preview?.run {
                                cameraProvider.isBound(this)
                            } ?: false
                            if (cameraIsSetup && !anyPreviewAttached) bindCameraUseCases()
                        }
                        still_image.visibility = View.GONE
                        camera_preview.visibility = View.VISIBLE
                        lpr_settings.visibility = View.VISIBLE
                        lpr_camera_flash_settings_group.visibility = View.GONE
                        lpr_delete_capture.visibility = View.GONE
                        scan_sticker_button.visibility = View.GONE

                    }
                    is ProcessingPhoto -> {
                        // While a photo is being processed, the button is disabled as well as
                        // hidden, and the settings toggle is hidden.
                        processingImageProgress.visibility = View.VISIBLE
                        parsed_lpn_text_view.visibility = View.GONE
                        camera_capture_button.isEnabled = false
                        camera_capture_button.visibility = View.GONE
                        lpr_clear_capture.visibility = View.GONE
                        valid_parking_right_recalled.visibility = View.GONE
                        invalid_parking_right_recalled.visibility = View.GONE
                        issue_citation_button.visibility = View.GONE
                        unknown_parking_right_recalled.visibility = View.GONE
                        still_image.visibility = View.GONE
                        camera_preview.visibility = View.VISIBLE
                        lpr_settings.visibility = View.GONE
                        lpr_camera_flash_settings_group.visibility = View.GONE
                        lpr_delete_capture.visibility = View.GONE
                        scan_sticker_button.visibility = View.GONE
                    }
                    is RecalledPhoto -> {
                        // The three outcomes share most controls. They differ in which indicator
                        // is shown, and UnknownPlateState also hides the parsed plate text.
                        // Listeners are reattached on each emission so they capture the capture
                        // now shown.
                        when(captureState.vehicleCapture.evaluatedState){
                            is ValidParkingRightsState -> {
                                processingImageProgress.visibility = View.GONE
                                parsed_lpn_text_view.text = captureState.vehicleCapture.lpn
                                parsed_lpn_text_view.visibility = View.VISIBLE
                                camera_capture_button.visibility = View.GONE
                                lpr_clear_capture.visibility = View.VISIBLE
                                valid_parking_right_recalled.visibility = View.VISIBLE
                                invalid_parking_right_recalled.visibility = View.GONE
                                issue_citation_button.visibility = View.VISIBLE
                                // setOnClickListener replaces any earlier listener, so the
                                // citation button always targets the capture currently recalled.
                                issue_citation_button.setOnClickListener { launchToIssuance(captureState.vehicleCapture) }
                                unknown_parking_right_recalled.visibility = View.GONE
                                lpr_settings.visibility = View.GONE
                                lpr_camera_flash_settings_group.visibility = View.GONE
                                // The sticker button appears only when camera barcode scanning is
                                // enabled. The scan result returns through onActivityResult.
                                if (barcodeScanningRepository.cameraBarcodeScanningEnabled()) {
                                    scan_sticker_button.visibility = View.VISIBLE
                                    scan_sticker_button.setOnClickListener {
                                        barcodeScanningRepository.initiateCameraScan(this)
                                    }
                                }
                                lpr_delete_capture.visibility = View.VISIBLE
                                lpr_delete_capture.addOnClickListener {
                                    cameraViewModel.deleteCapture(captureState.vehicleCapture)
                                }
                            }
                            is InValidParkingRightsState -> {
                                processingImageProgress.visibility = View.GONE
                                parsed_lpn_text_view.text = captureState.vehicleCapture.lpn
                                parsed_lpn_text_view.visibility = View.VISIBLE
                                camera_capture_button.visibility = View.GONE
                                lpr_clear_capture.visibility = View.VISIBLE
                                valid_parking_right_recalled.visibility = View.GONE
                                invalid_parking_right_recalled.visibility = View.VISIBLE
                                issue_citation_button.visibility = View.VISIBLE
                                issue_citation_button.setOnClickListener { launchToIssuance(captureState.vehicleCapture) }
                                if (barcodeScanningRepository.cameraBarcodeScanningEnabled()) {
                                    scan_sticker_button.visibility = View.VISIBLE
                                    scan_sticker_button.setOnClickListener {
                                        barcodeScanningRepository.initiateCameraScan(this)
                                    }
                                }
                                lpr_delete_capture.visibility = View.VISIBLE
                                lpr_delete_capture.addOnClickListener {
                                    cameraViewModel.deleteCapture(captureState.vehicleCapture)
                                }
                                unknown_parking_right_recalled.visibility = View.GONE
                                lpr_settings.visibility = View.GONE
                                lpr_camera_flash_settings_group.visibility = View.GONE
                            }
                            is UnknownPlateState -> {
                                processingImageProgress.visibility = View.GONE
                                parsed_lpn_text_view.visibility = View.GONE
                                camera_capture_button.visibility = View.GONE
                                lpr_clear_capture.visibility = View.VISIBLE
                                valid_parking_right_recalled.visibility = View.GONE
                                invalid_parking_right_recalled.visibility = View.GONE
                                unknown_parking_right_recalled.visibility = View.VISIBLE
                                issue_citation_button.visibility = View.VISIBLE
                                issue_citation_button.setOnClickListener { launchToIssuance(captureState.vehicleCapture) }
                                if (barcodeScanningRepository.cameraBarcodeScanningEnabled()) {
                                    scan_sticker_button.visibility = View.VISIBLE
                                    scan_sticker_button.setOnClickListener {
                                        barcodeScanningRepository.initiateCameraScan(this)
                                    }
                                }
                                lpr_delete_capture.visibility = View.VISIBLE
                                lpr_delete_capture.addOnClickListener {
                                    cameraViewModel.deleteCapture(captureState.vehicleCapture)
                                }
                                lpr_settings.visibility = View.GONE
                                lpr_camera_flash_settings_group.visibility = View.GONE
                            }
                        }
                    }
                }

            }

            // This runs on every emission, whatever the state. Clearing resets the view model and
            // blanks the plate text, and the view model's next TakingPhoto emission restores the
            // camera.
            lpr_clear_capture.addOnClickListener {
                metricsRepository.logCountMetric("lpr.capture.clear")
                cameraViewModel.resetCapture()
                parsed_lpn_text_view.text = ""
            }
        })

        cameraViewModel.captureHistoryState.observe(this, Observer { list ->
            if (list != null) {
                // Sorting ascending by captureTime puts the newest capture last, which is why the
                // scroll targets the final index.
                val captures: List<VehicleCapture> = list.sortedBy { it.captureTime }.toList()
                adapter.submitList(captures) {
                    // The scroll happens after the list diff is committed. With three captures it
                    // scrolls to position 2, and an empty list is skipped so position -1 is never
                    // requested.
                    if(list.isNotEmpty()) captures.run {
                        val rv = findViewById<RecyclerView>(R.id.captures)
                        rv.smoothScrollToPosition(captures.size - 1)
                    }
                }
            }
        })

        setUpCamera()
        setupFlashSetting()

        // contentIfNotHandled consumes the event, so re-observing the same event does not start a
        // second ticketing screen. The intent combines the last recalled image with the autofill
        // extras built from the barcode.
        barcodeScanningRepository.scannedBarcode.observe(this, Observer { event ->
            event?.takeIf { !event.hasBeenHandled }?.contentIfNotHandled?.let { barcode ->
                metricsRepository.logBarcodeScanMetric(barcode, "hhlpr")
                val extras = barcodeScanningRepository.buildAutoFillBundle(barcode)
                val issueTicketIntent = Intent(this, TicketingActivity::class.java).apply {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing TicketingActivity in this task to
                    // the front and removes the activities above it.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("imageUri", lastRecalledCapture?.imageUri)
                    putExtra("backToLprActivity", (true))
                    putExtras(extras)
                }
                startActivity(issueTicketIntent)
            }
        })

        sessionRepository.connectionLiveData.observe(this, Observer {
            // A false connection value shows the offline indicator, and true hides it.
            lpr_offline_indicator.visibility = if (it) View.GONE else View.VISIBLE
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the system back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops the capture callback thread. The CameraX use cases are lifecycle-bound, so
        // destroying the activity unbinds them.
        cameraExecutor.shutdown()
    }

    /**
     * The flag is set before the provider future completes. The listener runs on the main
     * executor, so the provider field is set and the use cases are bound on the UI thread.
     */
    private fun setUpCamera() {
        cameraIsSetup = true
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(Runnable {
            cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Changing the background can replace the view's padding with the drawable's padding, so the
     * four values are saved first and applied again afterward.
     */
    private fun setSelectionStateRetainingPadding(view: View, @DrawableRes selectionState: Int) {
        val start = view.paddingStart
        val end = view.paddingEnd
        val top = view.paddingTop
        val bottom = view.paddingBottom
        view.setBackgroundResource(selectionState)
        view.setPadding(start, top, end, bottom)
    }

    /**
     * The three flash buttons act as a single-choice group: each one highlights itself, clears the
     * other two, applies its mode to the current imageCapture and saves it as the preference.
     */
    private fun setupFlashSetting() {

        val flashSettingsGroup = findViewById<LinearLayout>(R.id.lpr_camera_flash_settings_group)

        // Tapping the settings group toggles the flash options panel between shown and gone.
        findViewById<Group>(R.id.lpr_settings).addOnClickListener {
            flashSettingsGroup.visibility =
                    if (flashSettingsGroup.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        val cameraFlashOnButton: Button = findViewById(R.id.camera_flash_on)
        val cameraFlashOffButton: Button = findViewById(R.id.camera_flash_off)
        val cameraFlashAutoButton: Button = findViewById(R.id.camera_flash_auto)
        val flashSettingSelected = R.drawable.flash_setting_selected

        cameraFlashOnButton.setOnClickListener {
            setSelectionStateRetainingPadding(it, flashSettingSelected)
            setSelectionStateRetainingPadding(cameraFlashOffButton, android.R.color.transparent)
            setSelectionStateRetainingPadding(cameraFlashAutoButton, android.R.color.transparent)
            imageCapture?.flashMode = ImageCapture.FLASH_MODE_ON
            cameraViewModel.savePreferredCameraFlashMode(ImageCapture.FLASH_MODE_ON)
        }

        cameraFlashOffButton.setOnClickListener {
            setSelectionStateRetainingPadding(it, flashSettingSelected)
            setSelectionStateRetainingPadding(cameraFlashOnButton, android.R.color.transparent)
            setSelectionStateRetainingPadding(cameraFlashAutoButton, android.R.color.transparent)
            imageCapture?.flashMode = ImageCapture.FLASH_MODE_OFF
            cameraViewModel.savePreferredCameraFlashMode(ImageCapture.FLASH_MODE_OFF)
        }

        cameraFlashAutoButton.setOnClickListener {
            setSelectionStateRetainingPadding(it, flashSettingSelected)
            setSelectionStateRetainingPadding(cameraFlashOnButton, android.R.color.transparent)
            setSelectionStateRetainingPadding(cameraFlashOffButton, android.R.color.transparent)
            imageCapture?.flashMode = ImageCapture.FLASH_MODE_AUTO
            cameraViewModel.savePreferredCameraFlashMode(ImageCapture.FLASH_MODE_AUTO)
        }

        // Restoring the saved mode is done by clicking the matching button, which also saves the
        // same value again. Any value other than ON or OFF falls back to AUTO.
        when(cameraViewModel.getPreferredCameraFlashMode()) {
            ImageCapture.FLASH_MODE_ON -> cameraFlashOnButton.performClick()
            ImageCapture.FLASH_MODE_OFF -> cameraFlashOffButton.performClick()
            else -> cameraFlashAutoButton.performClick()
        }
    }

    /**
     * This handles the ZXing scan result. Null contents means the scan was cancelled. Otherwise
     * the text is parsed and broadcast with the "camera" source, which feeds the scannedBarcode
     * observer set up in onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (result != null) {
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(applicationContext, "Extracting data...", Toast.LENGTH_LONG).show()
                    barcodeScanningRepository.parseAndBroadcastScannedBarcode(result.contents, "camera")
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Opens ticketing with the plate, state and image. Make, model and color are mapped through
     * the data standards repository only when present; absent ones are left out of the extras.
     */
    private fun launchToIssuance(
        vehicleCapture: VehicleCapture
    ) {
        val issueTicketIntent = Intent(this, TicketingActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("lpn", vehicleCapture.lpn)
            putExtra("stateAbbr", vehicleCapture.state)
            vehicleCapture.make?.let {
                putExtra("make", dataStandards.getPassportVehicleMake(it))
            }
            vehicleCapture.model?.let {
                putExtra("model", dataStandards.getPassportVehicleModel(it))
            }
            vehicleCapture.color?.let {
                putExtra("color", dataStandards.getPassportVehicleColor(it))
            }
            putExtra("imageUri", vehicleCapture.imageUri)
            putExtra("backToLprActivity", (true))
        }
        startActivity(issueTicketIntent)
    }

    /**
     * Compares the long-to-short side ratio with 4:3 and 16:9 and returns the nearer one, with
     * ties going to 4:3. For example, 1080x2400 gives about 2.22; its distances are about 0.89
     * from 4:3 and 0.44 from 16:9, so the result is 16:9. 1536x2048 gives 1.333, so the result is
     * 4:3.
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    /**
     * Each call builds a new Preview and ImageCapture, attaches the capture button to the new
     * capture, unbinds everything and binds both use cases again.
     */
    private fun bindCameraUseCases() {

        // Get screen metrics used to setup camera for full screen resolution
        val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
        val screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)

        val rotation = viewFinder.display.rotation
        // A null provider throws here, outside the try block below, so this failure is not caught
        // by it.
        val cameraProvider = cameraProvider
                ?: throw IllegalStateException("Camera initialization failed.")

        // Preview
        cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()

        preview = Preview.Builder()
                // We request aspect ratio but no resolution
                .setTargetAspectRatio(screenAspectRatio)
                // Set initial target rotation
                .setTargetRotation(rotation)
                .build()

        // ImageCapture
        imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(screenAspectRatio)
                // Set initial target rotation, we will have to call this again if rotation changes
                // during the lifecycle of this use case
                .setTargetRotation(rotation)
                .build().also {
                    capture ->
                    findViewById<ImageButton>(R.id.camera_capture_button).setOnClickListener {
                        // Switching to ProcessingPhoto first disables the button, so a second
                        // press cannot start another capture while one is in flight.
                        cameraViewModel.setProcessingPhotoState()
                        beginCaptureTime = System.currentTimeMillis()
                        metricsRepository.logCountMetric("lpr.photo.captured")
                        capture.takePicture(
                                cameraExecutor,
                                object : ImageCapture.OnImageCapturedCallback() {
                                    // A failed capture returns the UI to TakingPhoto and is only
                                    // logged.
                                    override fun onError(exc: ImageCaptureException) {
                                        cameraViewModel.setTakingPhotoState()
                                        PLog.e(javaClass.simpleName, exc)
                                    }

                                    // The ImageProxy is closed as soon as extractVehicleData
                                    // returns, so any read of its buffers has to happen during
                                    // that call.
                                    override fun onCaptureSuccess(image: ImageProxy) {
                                        cameraViewModel.setTakingPhotoState()
                                        cameraViewModel.extractVehicleData(image)
                                        image.close()
                                    }
                                })

                        // This produces a shutter flash: 100 ms after the press, the frame turns
                        // white for 50 ms.
                        frame_layout.postDelayed({
                            frame_layout.foreground = ColorDrawable(Color.WHITE)
                            frame_layout.postDelayed({
                                frame_layout.foreground = null
                            }, 50)
                        }, 100)
                    }
        }

        // Unbinding everything first lets a rebind from the TakingPhoto branch replace the earlier
        // use cases instead of adding to them.
        cameraProvider.unbindAll()

        // Bind failures are logged and not rethrown. Pinch-to-zoom and the surface provider are
        // set up only when binding succeeds.
        try {
            camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector,preview,imageCapture)
            setUpPinchToZoom()
            preview?.setSurfaceProvider(viewFinder.surfaceProvider)
        } catch (exc: Exception) {
            PLog.e(this@LprActivity::class.java.simpleName, exc)
        }

    }

    /**
     * Each scale event multiplies the current zoom by the gesture's scale factor: a ratio of 2.0
     * with a factor of 1.1 requests 2.2. The value is not clamped here to the camera's supported
     * range.
     */
    private fun setUpPinchToZoom() {
        val listener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                camera?.let {
                    // The !! throws if the camera has not published a zoom state yet.
                    val currentZoomRatio = it.cameraInfo.zoomState.value!!.zoomRatio

                    val delta = detector.scaleFactor
                    it.cameraControl.setZoomRatio(currentZoomRatio * delta)

                }
                return true
            }
        }

        val detector = ScaleGestureDetector(this, listener)

        // Returning true consumes every touch on the preview, so the preview view receives no
        // other touch handling.
        viewFinder.setOnTouchListener { view, event ->
            detector.onTouchEvent(event)
            true
        }
    }

    companion object {
        /**
         * These are the reference ratios that aspectRatio compares the screen against, expressed
         * as long side over short side.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }
}
