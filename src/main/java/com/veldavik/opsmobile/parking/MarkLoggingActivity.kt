/*
 * Records a parking mark for a vehicle and shows earlier marks for the same plate. Each input
 * widget pushes its value into MarkLoggingViewModel, whose inputState drives the mark button and
 * loading indicator, while backingDataState fills the street, state and duration adapters. After a
 * mark is posted, the previousMarksState observer writes a status line from the current input,
 * records the last mark, clears the input, and decides whether to offer the issue-citation button
 * that opens TicketingActivity. onCreate must assign views before registering observers, because
 * every observer writes to lateinit fields set in the setup methods.
 */
package com.veldavik.opsmobile.parking

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.core.common.State
import com.veldavik.opsmobile.core.http.ServerCalls
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView
import com.veldavik.opsmobile.parking.adapters.PreviousLogMarksAdapter
import com.veldavik.opsmobile.parking.common.BackingDataState
import com.veldavik.opsmobile.parking.common.ChalkingStreet
import com.veldavik.opsmobile.parking.common.InputState
import com.veldavik.opsmobile.parking.common.LogMarkProcessingStatus
import com.veldavik.opsmobile.parking.common.LogMarkingCustomField
import com.veldavik.opsmobile.parking.common.LogMarkingDuration
import com.veldavik.opsmobile.parking.common.PreviousLogMark
import com.veldavik.opsmobile.parking.common.PreviousMarksState
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository
import com.veldavik.opsmobile.parking.viewmodels.MarkLoggingViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class MarkLoggingActivity : BaseParkingActivity() {
    
    /**
     * Both callbacks are left empty; this screen gets its data through the view model's LiveData
     * observers instead.
     */
    override fun handleResponse(response: JSONObject?, type: ServerCalls.CallType?) { }
    override fun handleError(error: Throwable?, content: String?) { }
    
    /**
     * Resolved from Koin when the activity is constructed, so every observer and listener below
     * talks to this one instance.
     */
    private val markLoggingViewModel: MarkLoggingViewModel = get()
    
    private lateinit var statusText: TextView
    private lateinit var previousLogMarksAdapter: PreviousLogMarksAdapter
    private lateinit var previousLogMarks: RecyclerView
    private lateinit var stateAdapter: ArrayAdapter<State>
    private lateinit var streetAdapter: ArrayAdapter<ChalkingStreet>
    private lateinit var durationAdapter: ArrayAdapter<LogMarkingDuration>
    private lateinit var issueCitationButton: Button
    
    private lateinit var stateDropdown: Spinner
    private lateinit var duration: Spinner
    private lateinit var street: PPAutoCompleteTextView
    private lateinit var customFieldsEditText: EditText
    private lateinit var streetNumber: EditText
    private lateinit var licensePlateNumber: EditText
    
    /**
     * Held in a field but attached only when a custom field exists.
     */
    private lateinit var customFieldTextWatcher: TextWatcher
    
    /**
     * Null when the session repository has no custom fields; null keeps the field unattached and
     * skips the required-value check on the mark button.
     */
    private var customField: LogMarkingCustomField? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mark_logging)
        
        // These calls must come first: the observers below use the adapters and views they assign,
        // and reading an unassigned lateinit field throws UninitializedPropertyAccessException.
        setupStreets()
        setupStates()
        setupLicensePlateNumber()
        setupDurations()
        setupCustomField()
        
        // Each emission replaces all three adapters' contents outright rather than merging, so
        // stale streets, states or durations never survive a reload.
        markLoggingViewModel.backingDataState.observe(this) { backingDataState: BackingDataState? ->
            backingDataState?.let {
                streetAdapter.clear()
                streetAdapter.addAll(it.streets)
                streetAdapter.notifyDataSetChanged()
                
                stateAdapter.clear()
                stateAdapter.addAll(it.states)
                it.defaultState?.let { defaultState ->
                    val index = stateAdapter.getPosition(defaultState)
                    stateDropdown.setSelection(index)
                }
                stateAdapter.notifyDataSetChanged()
                
                durationAdapter.clear()
                durationAdapter.addAll(it.durations)
                durationAdapter.notifyDataSetChanged()
            }
        }
        
        // Results arrive through the observer registered just above.
        markLoggingViewModel.loadBackingData()
        
        evaluateInputAndApplyMarkButtonLogic()
        
        // Must run after evaluateInputAndApplyMarkButtonLogic, because its observer writes to
        // statusText, which that method assigns.
        evaluatePreviousMarksAndApplyIssueCitationLogic()
        
        findViewById<View>(R.id.mark_keyboard_down).setOnClickListener {
            hideKeyboard()
        }
    }
    
    private fun setupStreets() {
        streetNumber = findViewById(R.id.mark_street_number)
        streetNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* do nothing */ }
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    // Empty text maps to null, which keeps the mark button disabled; text that
                    // does not parse as an Int, such as a number past Int range, throws and clears
                    // the field, and that clearing calls this watcher again with empty text,
                    // setting null.
                    val streetNumberInt = if (text == null || text.isEmpty()) null else text.toString().toInt()
                    markLoggingViewModel.setStreetNumber(streetNumberInt)
                }
                catch (e: Exception) {
                    streetNumber.setText("")
                }
            }
            override fun afterTextChanged(s: Editable?) { /* do nothing */ }
        })
        
        
        street = findViewById(R.id.mark_street_name)
        streetAdapter = ArrayAdapter(this, R.layout.spinner_row, arrayListOf<ChalkingStreet>())
        street.setAdapter(streetAdapter)
        // Only choosing a suggestion sets the street id; typing free text without choosing one
        // leaves the previously chosen id in place.
        street.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val selected = streetAdapter.getItem(position)
            markLoggingViewModel.setStreetNameId(selected?.id)
        }
    }
    
    private fun setupStates() {
        stateDropdown = findViewById(R.id.state)
        
        stateAdapter = ArrayAdapter(this, R.layout.chalking_spinner_item, arrayListOf<State>())
        stateAdapter.setDropDownViewResource(R.layout.spinner_row)
        stateDropdown.adapter = stateAdapter
        
        stateDropdown.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The cast holds because the adapter is built with State items only.
                val state = stateDropdown.selectedItem as State
                markLoggingViewModel.setStateInfo(state.id, state.abbr)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // -1 is the no-state value that the mark button check rejects.
                markLoggingViewModel.setStateInfo(-1, "")
            }
        }
    }
    
    private fun setupLicensePlateNumber() {
        licensePlateNumber = findViewById(R.id.mark_lpn)
        this.licensePlateNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* do nothing */ }
            override fun onTextChanged(license_plate: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    // The text is passed as typed, with no trimming or case change.
                    markLoggingViewModel.setLicensePlateNumber(license_plate.toString())
                } catch (e: Exception) {
                    licensePlateNumber.setText("")
                }
            }
            override fun afterTextChanged(s: Editable?) { /* do nothing */ }
        })
    }
    
    private fun setupDurations() {
        duration = findViewById(R.id.time_limit)
        durationAdapter = ArrayAdapter(this, R.layout.chalking_spinner_item, arrayListOf<LogMarkingDuration>())
        durationAdapter.setDropDownViewResource(R.layout.spinner_row)
        duration.adapter = durationAdapter
        
        duration.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedDuration = duration.selectedItem as LogMarkingDuration
                markLoggingViewModel.setDurationId(selectedDuration.id)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // -1 is the no-duration value that the mark button check rejects.
                markLoggingViewModel.setDurationId(-1)
            }
        }
    }
    
    private fun setupCustomField() {
        customFieldsEditText = findViewById(R.id.mark_custom_field)
        
        // The repository comes from the current session scope, and only its first custom field is
        // used by this screen.
        val sessionRepository: SessionRepository by inject()
        val sessionScope = sessionRepository.sessionScope
        val markLoggingRepositorySS: MarkLoggingRepository = sessionScope.get()
        customField = markLoggingRepositorySS.customFields.firstOrNull()
        
        customFieldTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    // Values are keyed by the id of the custom field captured at setup.
                    customField?.let { markLoggingViewModel.setCustomFieldValue(it.id, text.toString()) }
                }
                catch (e: Exception) {
                    customFieldsEditText.setText("")
                }
            }
            override fun afterTextChanged(s: Editable?) { }
        }
        // Without a custom field the EditText keeps its layout visibility and never reports text
        // to the view model.
        customField?.let {
            customFieldsEditText.hint = it.name
            customFieldsEditText.visibility = View.VISIBLE
            customFieldsEditText.addTextChangedListener(customFieldTextWatcher)
        }
    }
    
    private fun evaluatePreviousMarksAndApplyIssueCitationLogic() {
        issueCitationButton = findViewById(R.id.mark_issue_citation_button)
        // Stays hidden until the previous-marks observer decides a citation is due.
        issueCitationButton.visibility = View.GONE
        
        issueCitationButton.setOnClickListener {
            val intent = Intent(this, TicketingActivity::class.java)
            // The bundle is read before previous marks are cleared, so the order of these two
            // calls matters.
            intent.putExtras(markLoggingViewModel.getIssueCitationBundle())
            markLoggingViewModel.clearPreviousMarks()
            startActivity(intent)
        }
        
        previousLogMarks = findViewById(R.id.previous_log_marks)
        previousLogMarksAdapter = PreviousLogMarksAdapter()
        
        previousLogMarks.layoutManager = LinearLayoutManager(this)
        previousLogMarks.adapter = previousLogMarksAdapter
        
        markLoggingViewModel.previousMarksState.observe(this) { previousMarksState: PreviousMarksState? ->
            previousMarksState?.let {
                // The status text and setLastLogMark read the plate and state still held in the
                // input, so clearInput must stay last in this block.
                markLoggingViewModel.inputState.value?.apply {
                    if (it.previousMarks.isEmpty()) {
                        statusText.text = resources.getString(R.string.mark_logging_mark_to_start)
                    }
                    else {
                        // The size is passed twice, once to pick the plural form and once as a
                        // format argument, followed by the state abbreviation and plate.
                        statusText.text = resources.getQuantityString(
                            R.plurals.mark_logging_found_matches,
                            it.previousMarks.size,
                            it.previousMarks.size,
                            stateAbbreviation,
                            licensePlateNumber
                        )
                    }
                    markLoggingViewModel.setLastLogMark(licensePlateNumber, stateAbbreviation)
                    markLoggingViewModel.clearInput()
                }
                // Keeps only the first mark seen for each distinct duration value, so
                // uniqueMarks.size counts distinct durations.
                val durations = HashSet<String?>()
                val uniqueMarks = ArrayList<PreviousLogMark>()
                
                for (mark in it.previousMarks) {
                    if (durations.add(mark.log_mark_duration_minutes)) {
                        uniqueMarks.add(mark)
                    }
                }
                
                // With a single duration, a citation is due once the marks span more distinct days than the duration in days
                val showIssueCitationButton =
                    if (uniqueMarks.size > 1) true
                    else if (it.previousMarks.size <= 1) false
                    else {
                        // Integer division by 1440 gives whole days: "2880" gives 2, so at least 3
                        // marks on at least 3 distinct days are needed. Anything under 1440
                        // gives 0, so any 2 or more marks qualify.
                        val timeInViolation = it.previousMarks.firstOrNull()?.log_mark_duration_minutes?.toInt()?.div(MINUTES_IN_HOUR)
                        // The date parsing in run happens only when the duration is present and
                        // there are more marks than whole days. For example, with duration "2880"
                        // giving 2, three marks on two dates pass the count test, but two unique
                        // days is not above 2, so the button stays hidden.
                        timeInViolation != null && it.previousMarks.size > timeInViolation && run {
                            // One Calendar is reused for every mark; the formatter has no time
                            // zone set, so created is read in the device default zone.
                            val cal = Calendar.getInstance()
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            // The key year*1000 plus day-of-year is distinct for every date, since
                            // day-of-year never exceeds 366. For example, year Y and day 45 give
                            // Y*1000+45.
                            val uniqueDays = it.previousMarks.map { mark ->
                                cal.time = sdf.parse(mark.created)!!
                                // Days are compared by calendar date, so marks on different dates
                                // count separately.
                                cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
                            }.distinct()
                            uniqueDays.size > timeInViolation
                        }
                    }
                
                issueCitationButton.visibility = if (showIssueCitationButton) View.VISIBLE else View.GONE
                // The first mark in the list is the one flagged as in violation.
                previousLogMarksAdapter.setLogMarkIdInViolation(if (showIssueCitationButton) it.previousMarks.first().id else null)
                // The adapter gets every mark, not the duration-deduplicated list.
                previousLogMarksAdapter.submitList(it.previousMarks)
            }
        }
    }
    
    private fun evaluateInputAndApplyMarkButtonLogic() {
        statusText = findViewById(R.id.mark_status_text)
        statusText.text = resources.getString(R.string.mark_logging_mark_to_start)
        
        val loadingIcon = findViewById<ProgressBar>(R.id.mark_loading)
        val markButton = findViewById<Button>(R.id.mark_button)
        // Disabled until the first inputState arrives.
        markButton.isEnabled = false
        
        markLoggingViewModel.inputState.observe(this) { inputState: InputState? ->
            inputState?.let {
                // Clearing these fields fires their watchers, which push null or empty values back
                // to the view model. The street box has no text watcher, so its selected id is not
                // reset this way.
                if (it.logMarkProcessingStatus == LogMarkProcessingStatus.PROCESSED) {
                    licensePlateNumber.setText("")
                    streetNumber.setText("")
                    street.setText("")
                    customFieldsEditText.setText("")
                }
                // All conditions must hold: not already posting, a state and a duration chosen, a
                // non-empty plate, a street number, and a street chosen from the suggestions.
                markButton.isEnabled = it.logMarkProcessingStatus != LogMarkProcessingStatus.PROCESSING
                        && it.stateId != -1
                        && it.durationId != -1
                        && it.licensePlateNumber.isNotEmpty()
                        && it.streetNumber != null
                        && it.streetNameId != null
                
                // A custom field marked required adds one more condition: the first custom field
                // value must be non-empty.
                if (markButton.isEnabled) {
                    customField?.let { customField ->
                        if (customField.required == "1") {
                            val customFieldValue = it.customFields?.first()?.value
                            markButton.isEnabled = !customFieldValue.isNullOrEmpty()
                        }
                    }
                }
                
                loadingIcon.visibility = if (it.logMarkProcessingStatus == LogMarkProcessingStatus.PROCESSING) View.VISIBLE else View.GONE
            }
        }
        
        // postMark changes the processing status, which this observer reflects in the button and
        // the progress bar.
        markButton.setOnClickListener {
            hideKeyboard()
            markLoggingViewModel.postMark()
        }
        
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                hideKeyboard()
                toggle(256)
            }
        }
        // Every item, including home, still goes to the superclass.
        return super.onOptionsItemSelected(item)
    }
    
    private fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Any view's window token identifies the whole window, so the keyboard is hidden whichever
        // field has focus.
        inputManager.hideSoftInputFromWindow(licensePlateNumber.windowToken, 0)
    }
    
    companion object {
        /**
         * Divisor applied to a duration in minutes in the citation check to get whole days.
         */
        private const val MINUTES_IN_HOUR = 1440
    }
}
