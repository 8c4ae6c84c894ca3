/*
 * Turns raw barcode text into a parsed BarcodeScan and publishes it to observers, then maps a scan
 * onto form fields. Text arrives either from a Zebra scanner broadcast, which the constructor
 * registers for, or through the public parseAndBroadcastScannedBarcode, which any source can call
 * with its own source tag. initiateCameraScan starts a ZXing PDF417 scan on an activity. The
 * constructor also loads the custom user-def fields from settings, and buildAutoFillBundle later
 * reads them to decide which extra "userDef" keys to fill. Parsing depends on the
 * DataStandardsRepository passed in.
 */
package com.veldavik.opsmobile.core.repositories

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.lifecycle.MutableLiveData
import com.google.zxing.integration.android.IntentIntegrator
import com.veldavik.opsmobile.core.R
import com.veldavik.opsmobile.core.common.OperatorSetting
import com.veldavik.opsmobile.core.common.UserDef
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import com.veldavik.opsmobile.core.utils.LiveDataEvent
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.scan.BarcodeScan
import com.veldavik.opsmobile.scan.MassachusettsInspectionScan
import com.veldavik.opsmobile.scan.NewYorkRegistrationScan
import org.json.JSONArray

class BarcodeScanningRepository(private val appContext: Context, private val dataStandardsRepository: DataStandardsRepository) {
    /**
     * Each scan is wrapped in a LiveDataEvent so that observers can treat it as a single event,
     * and postValue lets a caller on any thread publish it.
     */
    val scannedBarcode = MutableLiveData<LiveDataEvent<BarcodeScan>>()
    /**
     * Null means the operator setting has not been read yet; cameraBarcodeScanningEnabled fills it
     * on the first call.
     */
    private var cameraScanBarcodeEnabled: Boolean? = null
    /**
     * Stays empty unless a stored user-def JSON string exists, and when empty buildAutoFillBundle
     * adds no "userDef" entries.
     */
    private var customFields = mutableListOf<UserDef>()

    init {
        registerZebraReceiver()

        // Prepare custom UserDefs
        val customUserDef = ApplicationSettings.getUserDef(appContext)
        // A missing or empty setting skips parsing, so customFields keeps its empty default.
        if (customUserDef != null && customUserDef.isNotEmpty()) {
            customFields = UserDef.getUserDefArrayList(JSONArray(customUserDef), ArrayList(), true)
        }
    }

    private fun registerZebraReceiver() {
        val filter = IntentFilter()
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // The action comes from a string resource, and onReceive checks it again against the same
        // resource.
        filter.addAction(appContext.getString(R.string.zebra_scanner_intent_name))

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only the configured Zebra action is handled; any other intent that reaches this
                // receiver is ignored.
                if (appContext.getString(R.string.zebra_scanner_intent_name) == intent.action) {
                    val rawData = intent.getStringExtra(appContext.getString(R.string.zebra_scanner_data))

                    PLog.i("BarcodeScanningRepository", "Scan data from zebra scanner: $rawData")

                    // Parse and broadcast scanned barcode to everyone that cares
                    if (rawData != null && rawData.length > 80) { // We only care if it's a significant length
                        // Payloads of 80 characters or fewer are dropped before vibration or
                        // parsing; an 81-character payload passes and an 80-character one does
                        // not.
                        parseAndBroadcastScannedBarcode(rawData, ZEBRA)
                    }
                }
            }
        }

        appContext.registerReceiver(receiver, filter)
    }

    /**
     * The result goes back to the given activity, not to this repository; the scan is limited to
     * PDF_417, uses camera id 0 and does not beep.
     */
    fun initiateCameraScan(activity: Activity) {
        val integrator = IntentIntegrator(activity)
        integrator.setDesiredBarcodeFormats("PDF_417")
        integrator.setPrompt(appContext.getString(R.string.barcode_scan_instruction))
        integrator.setCameraId(0)
        integrator.setBeepEnabled(false)
        integrator.initiateScan()
    }

    /**
     * The phone vibrates before parsing, so the user gets feedback even when parsing fails and
     * nothing is posted.
     */
    fun parseAndBroadcastScannedBarcode(rawString: String, scanSource: String) {
        // Vibrate the phone to indicate that we got something
        vibratePhone()

        // Parse the string and broadcast the parsed barcode
        val scanObject = BarcodeScan.parse(rawString, scanSource, dataStandardsRepository)
        // A null from BarcodeScan.parse means nothing is posted and observers are not notified.
        if (scanObject != null)
            scannedBarcode.postValue(LiveDataEvent(scanObject))
    }

    private fun vibratePhone() {
        // If the system returns no vibrator service, the scan still proceeds without any feedback.
        val vibratorService = appContext.getSystemService(Context.VIBRATOR_SERVICE)
        if (vibratorService != null) {
            val vibrator = vibratorService as Vibrator

            // On API 26 and above this is a one-shot effect of 200 ms at the default amplitude;
            // older releases take the duration directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            else
                vibrator.vibrate(200) // Deprecated
        }
    }

    /**
     * Any exception is logged and the bundle is returned with whatever was put into it before the
     * failure, so callers always get a non-null Bundle.
     */
    fun buildAutoFillBundle(barcodeScan: BarcodeScan): Bundle {
        val bundle = Bundle()

        try {
            bundle.putString("lpn", barcodeScan.lpn)
            bundle.putString("vin", barcodeScan.vin)
            bundle.putString("stateAbbr", barcodeScan.stateAbbreviation)
            bundle.putString("make", barcodeScan.make)
            bundle.putInt("plateTypeId", barcodeScan.plateTypeId)
            bundle.putBoolean("doNotOverrideScannedVehicleInfo", true)

            // Only New York registration scans supply a colour.
            if (barcodeScan is NewYorkRegistrationScan)
                bundle.putString("color", barcodeScan.vehicleColor)

            // Each custom field is matched by its tag, and its value goes under "userDef" plus the
            // field key. Unknown tags are skipped, and two fields with the same key overwrite each
            // other.
            for (curUserDef in customFields) {
                when (curUserDef.tag) {
                    "reg_type" -> bundle.putString("userDef" + curUserDef.key, barcodeScan.registrationType)
                    "reg_exp" -> {
                        // Characters 0 to 3 are the year, 4 to 5 the month and 6 to 7 the day. Any
                        // other length or date format leaves this key unset.
                        if (barcodeScan is NewYorkRegistrationScan && curUserDef.dateFormat == UserDef.dateFormats.CALENDAR.ordinal && barcodeScan.plateExpiration.length == 8) {
                            // The registration expiration is YYYYMMDD but we want it to be MM/DD/YYYY
                            val day = barcodeScan.plateExpiration.subSequence(6, 8)
                            val month = barcodeScan.plateExpiration.subSequence(4, 6)
                            val year = barcodeScan.plateExpiration.subSequence(0, 4)

                            bundle.putString("userDef" + curUserDef.key, "$month/$day/$year")
                        }
                    }
                    "vehicle_year" -> bundle.putString("userDef" + curUserDef.key, barcodeScan.vehicleYear.toString())
                    "inspection_expiration" -> {
                        // The month and year are joined as they are, with a slash, and no padding
                        // is added here.
                        if (barcodeScan is MassachusettsInspectionScan && curUserDef.dateFormat == UserDef.dateFormats.MONTH_YEAR_DROP_DOWN.ordinal) {
                            bundle.putString("userDef" + curUserDef.key, "${barcodeScan.inspectionExpirationMonth}/${barcodeScan.inspectionExpirationYear}")
                        }
                    }
                    "body_type" -> if (barcodeScan is NewYorkRegistrationScan) bundle.putString("userDef" + curUserDef.key, barcodeScan.bodyType)
                }
            }
        }
        catch (e: Exception) {
            PLog.e("BarcodeScanningRepository", e)
        }

        return bundle
    }

    /**
     * The setting is read once per instance with a default of false, so later changes to it are
     * not seen by this repository.
     */
    fun cameraBarcodeScanningEnabled(): Boolean {
        if (cameraScanBarcodeEnabled == null)
            cameraScanBarcodeEnabled = OperatorSetting.getBooleanOperatorSetting(appContext, "omm_enable_camera_barcode_scanning", false)

        return cameraScanBarcodeEnabled!!
    }

    /**
     * These are source tags passed to BarcodeScan.parse; the Zebra receiver uses ZEBRA.
     */
    companion object {
        const val ZEBRA = "zebra"
        const val N5 = "n5"
        const val CAMERA = "camera"
    }
}
