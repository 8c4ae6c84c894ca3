/*
 * Holds the form state for logging a parking mark and turns it into repository calls. The UI
 * pushes each field through the setters, which mostly emit only when the value changes. postMark
 * builds a LogMark from that state, flags it as processing, sends it on the IO dispatcher and
 * publishes the plate's previous marks, newest first. getIssueCitationBundle reads the last log
 * mark and those previous marks to build notes and street fields, so it yields empty values until
 * setLastLogMark and postMark have filled them. loadBackingData supplies the lookup lists the form
 * picks from.
 */
package com.veldavik.opsmobile.parking.viewmodels

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.parking.common.BackingDataState
import com.veldavik.opsmobile.parking.common.InputState
import com.veldavik.opsmobile.parking.common.LastLogMark
import com.veldavik.opsmobile.parking.common.LogMark
import com.veldavik.opsmobile.parking.common.LogMarkCustomFieldValue
import com.veldavik.opsmobile.parking.common.LogMarkProcessingStatus
import com.veldavik.opsmobile.parking.common.PreviousLogMark
import com.veldavik.opsmobile.parking.common.PreviousMarksState
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

class MarkLoggingViewModel(val sessionRepository: SessionRepository): ViewModel() {

    /**
     * The inject delegate resolves the repository from the session scope on first use, not when
     * the view model is built.
     */
    private val markLoggingRepository: MarkLoggingRepository by sessionRepository.sessionScope.inject()

    /**
     * Starts with -1 for the state and duration ids, empty strings, null optional fields and IDLE
     * status. Every setter copies from this value and would do nothing if it were null.
     */
    private val _inputState = MutableLiveData(
        InputState(-1, "", "", -1, null, null, null, LogMarkProcessingStatus.IDLE, null)
    )

    val inputState: LiveData<InputState> = _inputState

    private val _backingDataState = MutableLiveData<BackingDataState>()

    val backingDataState: LiveData<BackingDataState> = _backingDataState

    private val _previousMarksState = MutableLiveData<PreviousMarksState>()

    val previousMarksState: LiveData<PreviousMarksState> = _previousMarksState

    fun loadBackingData(){
        viewModelScope.launch {
            val streets = markLoggingRepository.streets
            val states = markLoggingRepository.states
            // This is null when no default id is set or when no loaded state carries that id.
            val defaultState = markLoggingRepository.defaultStateId?.let { defaultStateId ->
                states.firstOrNull { it.id == defaultStateId }
            }
            val durations = markLoggingRepository.durations
            val customFields = markLoggingRepository.customFields

            // All five lookups are published together as one state, so observers never see a
            // partial set.
            _backingDataState.postValue(BackingDataState(streets, defaultState, states, durations, customFields))
        }
    }

    fun setStateInfo(stateId: Int, stateAbbreviation: String){
        // Only the id is compared, so a new abbreviation with an unchanged id is dropped.
        // Re-selecting the same id emits nothing.
        if (stateId != inputState.value?.stateId){
            _inputState.value = _inputState.value?.copy(stateId = stateId, stateAbbreviation = stateAbbreviation)
        }
    }

    fun setDurationId(durationId: Int){
        if (durationId != _inputState.value?.durationId){
            _inputState.value = _inputState.value?.copy(durationId = durationId)
        }
    }

    fun setStreetNumber(streetNumber: Int?){
        if (streetNumber != _inputState.value?.streetNumber){
            _inputState.value = _inputState.value?.copy(streetNumber = streetNumber)
        }
    }

    fun setStreetNameId(streetNameId: Int?){
        if (streetNameId != _inputState.value?.streetNameId){
            _inputState.value = _inputState.value?.copy(streetNameId = streetNameId)
        }
    }

    fun setLicensePlateNumber(licensePlateNumber: String){
        if (licensePlateNumber != inputState.value?.licensePlateNumber){
            _inputState.value = _inputState.value?.copy(licensePlateNumber = licensePlateNumber)
        }
    }

    fun setCustomFieldValue(customFieldId: Int, customFieldValue: String){
        // Compares only with the first stored field's value and ignores the id, then replaces the
        // list with one entry, so at most one custom field is kept.
        if (customFieldValue != _inputState.value?.customFields?.first()?.value){
            _inputState.value = _inputState.value?.copy(customFields = listOf(
                LogMarkCustomFieldValue(customFieldId, customFieldValue)
            ))
        }
    }

    fun postMark(){
        inputState.value?.let { input ->
            val mark = LogMark(
                input.licensePlateNumber,
                input.stateId,
                input.durationId,
                input.streetNumber,
                input.streetNameId,
                input.customFields
            )

            // Set on the main thread before the background work starts. In this class only
            // clearInput moves the status on.
            _inputState.value = _inputState.value?.copy(logMarkProcessingStatus = LogMarkProcessingStatus.PROCESSING)

            // The post and the reload run off the main thread, which is why the result goes out
            // through postValue.
            viewModelScope.launch(Dispatchers.IO) {
                markLoggingRepository.postMark(mark)

                // update the recent marks with the result
                val resultMarks = markLoggingRepository.getPreviousLogMarks(mark.lpn, mark.lpn_state_id)

                // Timestamps use the fixed-width pattern parsed below, so sorting the strings
                // descending puts the newest mark first.
                _previousMarksState.postValue(PreviousMarksState(
                    previousMarks = resultMarks.sortedByDescending { mark -> mark.created }
                ))
            }
        }
    }

    fun getIssueCitationBundle(): Bundle {
        val bundle = Bundle()

        // If there is no input state, the bundle is returned empty.
        inputState.value?.let { state ->
            bundle.putString("lpn", state.lastLogMark?.licensePlateNumber)
            bundle.putString("stateAbbr", state.lastLogMark?.stateAbbreviation)
            bundle.putBoolean("associateLastLogMarkWithCitation", true)

            val previousMarks = previousMarksState.value?.previousMarks

            val stringFormatDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val dateFormatter = SimpleDateFormat("EEE MM/dd", Locale.US)

            val nonProtectedMarksString = java.lang.StringBuilder()
            nonProtectedMarksString.append("Log marks:")
            nonProtectedMarksString.append('\n')
            nonProtectedMarksString.append("------------")
            nonProtectedMarksString.append('\n')

            // Each mark adds four lines: date, first custom field value, duration and a separator.
            // Two marks therefore give two header lines plus eight more.
            previousMarks?.forEach { previousMark ->
                val markDateParsed = stringFormatDate.parse(previousMark.created)
                // parse throws on text that does not match the pattern.
                val markDate = dateFormatter.format(markDateParsed!!)
                nonProtectedMarksString.append(markDate)
                nonProtectedMarksString.append('\n')
                // first() requires every previous mark to carry at least one custom field.
                nonProtectedMarksString.append(previousMark.custom_fields.first().value)
                nonProtectedMarksString.append('\n')
                nonProtectedMarksString.append(previousMark.log_mark_duration)
                nonProtectedMarksString.append('\n')
                nonProtectedMarksString.append("------------")
                nonProtectedMarksString.append('\n')
            }

            bundle.putString("notes", nonProtectedMarksString.toString())

            // Values come from the first mark, which is the newest after the sort in postMark. The
            // key forms the bundle key, so key 3 gives "userDef3". The isStreet check wins over
            // the tag check.
            markLoggingRepository.citationCustomFields.forEach { referencedCustomField ->
                if (referencedCustomField.isStreet) {
                    bundle.putString("userDef${referencedCustomField.key}", previousMarks?.firstOrNull()?.street_name)
                } else if (referencedCustomField.tag.equals("street_number", ignoreCase = true)) {
                    bundle.putString("userDef${referencedCustomField.key}", previousMarks?.firstOrNull()?.street_number?.toString())
                }
            }
        }

        return bundle
    }

    fun setLastLogMark(licensePlateNumber: String, stateAbbreviation: String){
        // Always emits, with no change check.
        _inputState.value = _inputState.value?.copy(lastLogMark = LastLogMark(licensePlateNumber, stateAbbreviation))
    }

    fun clearInput(){
        // Keeps the state, duration and last log mark while wiping the per-vehicle fields.
        // Observers see PROCESSED and then IDLE from the two synchronous sets.
        _inputState.value = _inputState.value?.copy(licensePlateNumber = "",
            streetNumber = null,
            streetNameId = null,
            customFields = null,
            logMarkProcessingStatus = LogMarkProcessingStatus.PROCESSED)
        _inputState.value = _inputState.value?.copy(logMarkProcessingStatus = LogMarkProcessingStatus.IDLE)
    }

    fun clearPreviousMarks(){
        viewModelScope.launch(Dispatchers.IO) {
            // Waits two seconds before emptying the list. If no previous marks state exists yet,
            // the copy is null and null is posted.
            delay(2000)
            _previousMarksState.postValue(
                _previousMarksState.value?.copy(previousMarks = emptyList<PreviousLogMark>())
            )
        }
    }
}
