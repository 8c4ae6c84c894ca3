/*
 * Collects an officer report: a category, an action, either a list item or free-text description,
 * notes, up to four photos, and a location taken from the device's last known fix or, when the
 * manual switch is on, from three typed street names. Spinner picks, text fields and camera
 * results are pushed into OfficerReportViewModel, and two LiveData observers redraw the form and
 * the photo strip from its state. Views must be bound before the adapters and observers are set
 * up, because every later step dereferences those lateinit fields. The map callback records the
 * GPS position, and submitting copies the remaining text into the view model, calls submitReport
 * and closes the screen.
 */
package com.veldavik.opsmobile.parking

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.veldavik.opsmobile.core.CameraActivity
import com.veldavik.opsmobile.core.common.OfficerReportAction
import com.veldavik.opsmobile.core.common.OfficerReportActionListItem
import com.veldavik.opsmobile.core.common.OfficerReportCategory
import com.veldavik.opsmobile.core.http.ServerCalls
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView
import com.veldavik.opsmobile.core.utils.ViewUtils
import com.veldavik.opsmobile.parking.adapters.OfficerReportImagesAdapter
import com.veldavik.opsmobile.parking.viewmodels.OfficerReportViewModel

import java.io.File

import kotlinx.coroutines.launch

import org.json.JSONObject
import org.koin.android.ext.android.getKoin

/**
 * Implements OnMapReadyCallback so the map fragment can hand the ready GoogleMap back to this
 * activity through getMapAsync.
 */
class OfficerReportActivity: BaseParkingActivity(), OnMapReadyCallback {
    private var map: GoogleMap? = null
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var imageAdapter: OfficerReportImagesAdapter //recycler view adapter var declaration
    private lateinit var categorySpinner: Spinner
    private lateinit var categoryAdapter: ArrayAdapter<OfficerReportCategory>
    private lateinit var actionSpinner: Spinner
    private lateinit var actionAdapter: ArrayAdapter<OfficerReportAction>
    private lateinit var actionDescription: TextView
    private lateinit var actionListItemSpinner: Spinner
    private lateinit var actionListItemAdapter: ArrayAdapter<OfficerReportActionListItem>
    private lateinit var streetOne: PPAutoCompleteTextView
    private lateinit var streetTwo: PPAutoCompleteTextView
    private lateinit var streetThree:  PPAutoCompleteTextView
    private lateinit var streetAdapter: ArrayAdapter<String>
    private lateinit var actionDescriptionText : EditText
    private lateinit var notesText: EditText
    private lateinit var enableManualLocation: Switch
    private lateinit var submitBtn: Button
    /**
     * Resolved from the Koin container when the activity is constructed; every listener, observer
     * and callback below talks to this one instance.
     */
    private val officerReportViewModel: OfficerReportViewModel = getKoin().get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_officer_report)
        setTitle(getString(R.string.title_officer_report_activity))

        // getDeviceLocation reads the lateinit fusedLocationProviderClient, so it has to be
        // assigned before onMapReady or the location button can call that method.
        officerReportViewModel.viewModelScope.launch() {
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
            mapFragment?.getMapAsync(this@OfficerReportActivity)
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this@OfficerReportActivity)
        }

        // Order matters: setupViews binds the lateinit views that the next two setup steps use,
        // and the observers come last so the adapters they fill already exist.
        setupViews()

        setupFormInput()

        setupImagesInput()

        observeAndRenderFormInputState()

        observeAndRenderImagesState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button hides the keyboard using the notes field's window token and calls
            // toggle(256); it then still falls through to the superclass handling below.
            android.R.id.home -> {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(findViewById<View>(R.id.notes_edit_text).windowToken, 0)
                toggle(256)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Binds every view field used by the rest of the class; nothing else may touch those fields
     * before this runs.
     */
    private fun setupViews(){
        categorySpinner = findViewById(R.id.category_spinner)
        actionSpinner = findViewById(R.id.action_spinner)
        actionDescription = findViewById(R.id.action_description_header)
        actionListItemSpinner = findViewById(R.id.action_list_item_spinner)
        streetOne = findViewById(R.id.street)
        streetTwo = findViewById(R.id.cross_street_1)
        streetThree = findViewById(R.id.cross_street_2)
        actionDescriptionText = findViewById(R.id.action_description_text)
        notesText = findViewById(R.id.notes_edit_text)
        enableManualLocation = findViewById(R.id.location_method_toggle)
        submitBtn = findViewById(R.id.submit_officer_report_button)
    }

    private fun setupFormInput(){
        // Each adapter starts empty; its contents come only from the officerReportState observer.
        categoryAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ArrayList<OfficerReportCategory>())
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        categorySpinner.adapter = categoryAdapter
        // The picked item is read back from the parent view, so the cast holds only while this
        // adapter contains nothing but OfficerReportCategory objects; the resulting state returns
        // through observeAndRenderFormInputState.
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                parent?.getItemAtPosition(position)?.let {
                    officerReportViewModel.categorySelected(it as OfficerReportCategory)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        actionAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ArrayList<OfficerReportAction>())
        actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        actionSpinner.adapter = actionAdapter
        actionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                parent?.getItemAtPosition(position)?.let {
                    officerReportViewModel.actionSelected(it as OfficerReportAction)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // No adapter is attached to this spinner here; the observer attaches it only when the
        // state has action list items.
        actionListItemAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ArrayList<OfficerReportActionListItem>())
        actionListItemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        actionListItemSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                parent?.getItemAtPosition(position)?.let {
                    officerReportViewModel.actionListItemSelected(it as OfficerReportActionListItem)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Saves the typed description whenever the field loses focus, so the view model holds it
        // before submit reads it again.
        actionDescriptionText.setOnFocusChangeListener { v, hasFocus ->
            if(!hasFocus){
                officerReportViewModel.setActionDescription(actionDescriptionText.text.toString())
            }
        }

        // One adapter feeds all three street fields, so refilling it from state updates the
        // suggestions in every field at once.
        streetAdapter = ArrayAdapter<String>( this, R.layout.spinner_row , ArrayList<String>())
        streetOne.setAdapter(streetAdapter)
        streetTwo.setAdapter(streetAdapter)
        streetThree.setAdapter(streetAdapter)

        // Checked means manual entry: the street fields are shown and the map is hidden, and
        // unchecked reverses both.
        enableManualLocation.setOnCheckedChangeListener{ _, isChecked ->
            findViewById<View>(R.id.street_holder).visibility = if (isChecked) View.VISIBLE else View.GONE
            findViewById<View>(R.id.map).visibility = if (isChecked) View.GONE else View.VISIBLE
        }

        submitBtn.setOnClickListener {
            if(enableManualLocation.isChecked){
                val state = officerReportViewModel.officerReportState.value

                // Example: with streets ["Main St", "Oak Ave"], typing "Main St" gives s1 = "Main
                // St", while "main st" gives null. If the state itself is null, all three stay
                // null and the manual submission is refused.
                val s1 = state?.streets?.firstOrNull {
                    it == streetOne.getText().toString()
                }
                val s2 = state?.streets?.firstOrNull {
                    it == streetTwo.getText().toString()
                }
                val s3 = state?.streets?.firstOrNull {
                    it == streetThree.getText().toString()
                }

                // A street location is set only when all three typed names exactly match entries
                // in the loaded street list. If any one differs, even by case or spacing, the
                // report is not submitted and the officer is asked to pick the streets again.
                if(s1 !== null && s2 !== null && s3 !== null){
                    officerReportViewModel.setStreetLocation(s1, s2, s3)
                } else {
                    ViewUtils.Toast(this, resources.getString(R.string.activity_officer_report_street_not_listed), Toast.LENGTH_SHORT)
                    return@setOnClickListener
                }
            }
            // Notes are read at submit time, and so is the action description while its field is shown.
            if (actionDescriptionText.visibility == View.VISIBLE) {
                officerReportViewModel.setActionDescription(actionDescriptionText.text.toString())
            }
            officerReportViewModel.setNotes(notesText.text.toString())
            // The confirmation toast and finish follow straight after submitReport; this screen
            // waits for no result.
            officerReportViewModel.submitReport()

            ViewUtils.Toast(this, resources.getString(R.string.activity_officer_report_reported), Toast.LENGTH_SHORT)
            finish()
        }
    }

    /**
     * The request code is matched again in onActivityResult, and the image cap is checked against
     * the count in imagesState.
     */
    val launchCameraRequestCode = 1888
    val maxNumberOfImages = 4
    /**
     * Placeholder tile that opens the camera; its thumbnail and full-size URIs are the same
     * drawable resource URI.
     */
    private lateinit var addImage: OfficerReportViewModel.Image
    private fun setupImagesInput(){
        val resId = R.drawable.ic_add_circle_black_24dp
        // Builds an android.resource URI from the drawable's package, type and entry names. The
        // click handler compares against this URI to tell the add tile apart from real photos.
        val uri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(resId))
            .appendPath(resources.getResourceTypeName(resId))
            .appendPath(resources.getResourceEntryName(resId))
            .build()
        addImage = OfficerReportViewModel.Image(uri, uri)
        val imagesRecyclerView = findViewById<RecyclerView>(R.id.officer_report_images_rv)
        imageAdapter = OfficerReportImagesAdapter{ image ->

            if(image.thumbnailUri == uri){
                val images = officerReportViewModel.imagesState.value?.images
                val imageCount = images?.size?: 0
                if(imageCount < maxNumberOfImages) {
                    launchCamera(launchCameraRequestCode)
                } else {
                    // need to show a toast if adding more than we need
                    Toast.makeText(this, R.string.fragment_issue_ticket_max_image_limit, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // Any other tile is a taken photo. OK removes it through the view model, whose new
                // images state then redraws the strip, and Cancel does nothing.
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle(R.string.activity_officer_report_delete_image_title)
                alertDialogBuilder.setMessage(R.string.activity_officer_report_delete_image_content)
                alertDialogBuilder.setPositiveButton(
                    R.string.ok
                ) { dialog, which ->
                   officerReportViewModel.deleteImage(image)
                }
                alertDialogBuilder.setNegativeButton(
                    R.string.cancel
                ) { dialog, which ->
                }
                alertDialogBuilder.show()
            }

        }

        imagesRecyclerView.adapter = imageAdapter
    }

    private fun observeAndRenderImagesState() {
        // The add tile is appended on every emission, so it always sits after the photos and stays
        // visible even at the limit, where tapping it shows the toast.
        officerReportViewModel.imagesState.observe(this, Observer { state ->
            imageAdapter.submitList(state.images + addImage) // Need to add the plus sign to the list of Images.
        })
    }

    private fun observeAndRenderFormInputState() {
        // Every emission rebuilds the category, action and street adapters from scratch and
        // reselects the state's chosen entries. getPosition matches items by equals against the
        // adapter contents.
        officerReportViewModel.officerReportState.observe(this, Observer { state ->
            categoryAdapter.clear()
            categoryAdapter.addAll(state?.categories)
            categoryAdapter.notifyDataSetChanged()

            categorySpinner.setSelection(categoryAdapter.getPosition(state.selectedCategory), true)

            actionAdapter.clear()
            actionAdapter.addAll(state?.actions)
            actionAdapter.notifyDataSetChanged()

            actionSpinner.setSelection(actionAdapter.getPosition(state.selectedCategoryAction), true)
            // The header shows the selected action's label, and the free-text hint below uses the
            // same action's placeHolder.
            actionDescription.setText(state.selectedCategoryAction.label)


            // With no list items, the action takes free text: the list spinner is hidden and the
            // description field is shown with its focus-loss save handler.
            if(state.actionListItems.isEmpty() ) {
                actionListItemSpinner.visibility = View.GONE
                actionDescriptionText.visibility = View.VISIBLE
                actionDescriptionText.hint = state.selectedCategoryAction.placeHolder
                actionDescriptionText.setOnFocusChangeListener { v, hasFocus ->
                    if (!hasFocus) {
                        officerReportViewModel.setActionDescription(actionDescriptionText.text.toString())
                    }
                }
            } else {
                // With list items, the free-text field is hidden and the stored description is
                // cleared to null before the list spinner is filled and attached.
                actionDescriptionText.visibility = View.GONE
                officerReportViewModel.setActionDescription(null)

                actionListItemAdapter.clear()
                actionListItemAdapter.addAll(state?.actionListItems)
                actionListItemAdapter.notifyDataSetChanged()

                actionListItemSpinner.visibility = View.VISIBLE
                actionListItemSpinner.adapter = actionListItemAdapter
            }

            // Runs in both branches; when the list spinner is hidden, the selection is looked up
            // in whatever the list adapter last held.
            actionListItemSpinner.setSelection(actionListItemAdapter.getPosition(state.selectedCategoryActionListItem), true)

            // Refreshes street suggestions, and the same state.streets list is what submit matches
            // typed names against.
            streetAdapter.clear()
            streetAdapter.addAll(state?.streets)
            streetAdapter.notifyDataSetChanged()

        })
    }

    /**
     * Overrides from BaseParkingActivity left empty, so server errors cause no action on this
     * screen.
     */
    override fun handleError(error: Throwable, content: String) {

    }

    /**
     * Server responses are likewise ignored here.
     */
    override fun handleResponse(response: JSONObject, type: ServerCalls.CallType) {

    }

    /**
     * Scroll and zoom gestures are turned off so the view stays where getDeviceLocation puts it.
     * The location button refetches the fix and returns false, so the map's default my-location
     * behaviour also runs.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.getUiSettings().setScrollGesturesEnabled(false)
        googleMap.getUiSettings().setZoomGesturesEnabled(false)
        // Turn on the My Location layer and the related control on the map.
        googleMap.getUiSettings().setMyLocationButtonEnabled(true)
        googleMap.setMyLocationEnabled(true)
        googleMap.setOnMyLocationButtonClickListener {
            getDeviceLocation()
            return@setOnMyLocationButtonClickListener false

        }
        map = googleMap
        this.getDeviceLocation()
    }
    /**
     * Asks the fused provider for the last known location. A successful task can still hold null
     * when no fix exists, in which case neither the camera nor the view model changes. A
     * SecurityException, thrown when location permission is missing, is only logged.
     */
    private fun getDeviceLocation() {

        try {
            val locationResult = fusedLocationProviderClient.getLastLocation()
            locationResult.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Set the map's camera position to the current location of the device.
                    val lastKnownLocation = task.result

                    if (lastKnownLocation != null) {
                        val position = LatLng(lastKnownLocation.latitude, lastKnownLocation.longitude)

                        // Centres the camera on the fix at zoom level 15.
                        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))

                        // Stores the coordinates in the view model; this is the location the
                        // report carries when the street fields are not used.
                        officerReportViewModel.setResolvedGpsLocation(lastKnownLocation.latitude, lastKnownLocation.longitude)
                    }
                } else {
                    Toast.makeText(this, R.string.toast_location_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message, e)
        }
    }

    /**
     * Starts CameraActivity with a calling_activity extra; its result returns to onActivityResult
     * under the given request code.
     */
    fun launchCamera(requestCode: Int) {
        PLog.i("OfficerReportActivity", "Launching CameraActivity")
        val cameraIntent = Intent(this, CameraActivity::class.java)
        cameraIntent.putExtra("calling_activity", 3)
        startActivityForResult(cameraIntent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is first passed to the printer presenter from the base class, before the
        // camera check below.
        mPrinterPresenter.onActivityResult(requestCode, resultCode, data)

        // Only a successful camera result is used: its thumbnail_path and image_path extras become
        // file URIs for a new Image in the view model.
        if (requestCode == launchCameraRequestCode && resultCode == Activity.RESULT_OK) {
            val thumbnailPath = data?.getStringExtra("thumbnail_path")
            val thumbnail = Uri.fromFile(File(thumbnailPath))
            val imagePath = data?.getStringExtra("image_path")
            val bigImage = Uri.fromFile(File(imagePath))
            officerReportViewModel.addImage(OfficerReportViewModel.Image(thumbnail, bigImage))
        }
    }
}
