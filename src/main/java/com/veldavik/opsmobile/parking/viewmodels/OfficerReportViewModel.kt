/*
 * Holds the editable state of an officer report form and publishes it through two LiveData
 * streams, one for the form fields and one for attached images. The choices cascade: a category
 * decides the available actions, and an action decides the available action list items. Changing a
 * selection at one level resets everything below it to the first entry. Every update replaces the
 * current snapshot with a copy. submitReport reads the latest snapshot and the image list and
 * turns them into arguments for the repository.
 */
package com.veldavik.opsmobile.parking.viewmodels

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldavik.opsmobile.core.common.OfficerReportAction
import com.veldavik.opsmobile.core.common.OfficerReportActionListItem
import com.veldavik.opsmobile.core.common.OfficerReportCategory
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.parking.repositories.OfficerReportRepository

class OfficerReportViewModel(sessionRepository: SessionRepository) : ViewModel() {
    /**
     * With NONE there is no locking, so the first access happens in init on the constructing
     * thread. If the session has no scope this yields null, and every `!!` below then throws
     * NullPointerException.
     */
    private val officerReportRepository by lazy(LazyThreadSafetyMode.NONE) {
        sessionRepository
            .sessionScope?.get<OfficerReportRepository>()
    }

    /**
     * selectedCategoryActionListItem is nullable because an action's list can be empty, while the
     * selected category and action are not nullable.
     */
    data class State(val selectedCategory: OfficerReportCategory,
                     val selectedCategoryAction: OfficerReportAction,
                     val selectedCategoryActionListItem: OfficerReportActionListItem?,
                     val actionDescription: String?,
                     val selectedStatusId: Int?,
                     val notes: String?,
                     val location: Location?,
                     val categories: List<OfficerReportCategory>,
                     val actions: List<OfficerReportAction>,
                     val actionListItems: List<OfficerReportActionListItem>,
                     val streets: List<String>)

    private val _state: MutableLiveData<State> = MutableLiveData()
    val officerReportState: LiveData<State> = _state

    data class ImagesState(val images: List<Image>)

    data class Image(val thumbnailUri: Uri, val fullSizeUri: Uri)

    private val _imagesState: MutableLiveData<ImagesState> = MutableLiveData()
    val imagesState: LiveData<ImagesState> = _imagesState

    init {
        // first() throws NoSuchElementException if there are no categories, and the next call
        // throws the same way if the default category has no actions, so construction needs a
        // non-empty setup.
        val defaultCategory = officerReportRepository!!.officerReportSetup.categories.first()
        val defaultAction =
            officerReportRepository!!.officerReportSetup.getActions(defaultCategory.id).first()
        val defaultActionListItems =
            officerReportRepository!!.officerReportSetup.getActionListItems(defaultAction.actionListId)
        val defaultActionListItem = defaultActionListItems.firstOrNull()
        val streets = officerReportRepository!!.streets
        _state.value =
            State(
                selectedCategory = defaultCategory,
                selectedCategoryAction = defaultAction,
                selectedCategoryActionListItem = defaultActionListItem,
                actionDescription = null,
                selectedStatusId = null,
                notes = null,
                location = null,
                categories = officerReportRepository!!.officerReportSetup.categories,
                actions = officerReportRepository!!.officerReportSetup.getActions(defaultCategory.id),
                actionListItems = defaultActionListItems,
                streets = streets
            )
        // Starting with an empty list rather than null matters because addImage and deleteImage do
        // nothing while the value is null.
        _imagesState.value = ImagesState(emptyList())
    }

    /**
     * Selecting the current category again is ignored. Otherwise the first action and its first
     * list item are chosen. For example, actions [A, B] where A lists [x, y] gives action A and
     * item x. A category with no actions throws.
     */
    fun categorySelected(category: OfficerReportCategory) {
        _state.value?.let { state ->
            if (category != state.selectedCategory) {
                val categoryActions = officerReportRepository!!.officerReportSetup.getActions(category.id)
                val defaultActionListItems =
                    officerReportRepository!!.officerReportSetup.getActionListItems(
                        categoryActions.first().actionListId
                    )
                _state.value = state.copy(
                    selectedCategory = category,
                    actions = categoryActions,
                    actionListItems = defaultActionListItems,
                    selectedCategoryAction = categoryActions.first(),
                    selectedCategoryActionListItem = defaultActionListItems.firstOrNull()
                )
            }
        }
    }

    fun actionSelected(categoryAction: OfficerReportAction) {
        _state.value?.let { state ->
            if (categoryAction != state.selectedCategoryAction) {
                val itemsForSelectedAction =
                    officerReportRepository!!.officerReportSetup.getActionListItems(categoryAction.actionListId)
                _state.value = state.copy(
                    selectedCategoryAction = categoryAction,
                    actionListItems = itemsForSelectedAction,
                    selectedCategoryActionListItem = itemsForSelectedAction.firstOrNull()
                )
            }
        }
    }

    fun actionListItemSelected(actionListItem: OfficerReportActionListItem) {
        _state.value?.let { state ->
            if (actionListItem != state.selectedCategoryActionListItem) {
                _state.value = state.copy(
                    selectedCategoryActionListItem = actionListItem
                )
            }
        }
    }

    /**
     * GPS and street locations overwrite each other, so the last call decides which kind is
     * submitted.
     */
    fun setResolvedGpsLocation(latitude: Double, longitude: Double) {
        _state.value = _state.value?.copy(location = GpsLocation(latitude, longitude))
    }

    fun setStreetLocation(streetOne: String, streetTwo: String, streetThree: String) {
        _state.value =
            _state.value?.copy(location = ManualLocation(streetOne, streetTwo, streetThree))
    }

    fun setActionDescription(actionDescription: String?) {
        _state.value?.let { state ->
            if (state.actionDescription != actionDescription) {
                _state.value = _state.value?.copy(actionDescription = actionDescription)
            }
        }
    }

    fun submitReport() {
        _state.value?.let { state ->
            val location = state.location
            // Only a GPS location supplies coordinates, which are sent as Double.toString text.
            // Any other location sends two nulls.
            val latLonPair =
                if (location is GpsLocation) Pair(
                    location.latitude.toString(),
                    location.longitude.toString()
                )
                else Pair(null, null)
            // A manual street location is sent inside the notes, joined with '|'
            val notes = if (location is ManualLocation) {
                "${location.streetOne}|${location.streetTwo}|${location.streetThree}|${state.notes.orEmpty()}"
            } else {
                // Without a manual location the notes pass through unchanged, including null.
                state.notes
            }

            // Interpolating the item id means a missing list item is sent as the text "null". For
            // the joined notes, streets "Main", "", "Oak" with null notes give "Main||Oak|".
            officerReportRepository!!.submitReport(
                state.selectedCategoryAction.id,
                "${state.selectedCategoryActionListItem?.id}",
                state.actionDescription,
                latLonPair.first,
                latLonPair.second,
                notes,
                _imagesState.value?.images?.map { it.fullSizeUri } ?: listOf()
            )
        }
    }

    /**
     * Equal notes skip the update, so observers are not notified for text that has not changed.
     */
    fun setNotes(notes: String?) {
        _state.value?.let { state ->
            if (notes != state.notes) {
                _state.value = state.copy(notes = notes)
            }
        }
    }

    /**
     * Appending allows duplicates, because the same Image can be added twice.
     */
    fun addImage(image: Image) {
        _imagesState.value?.let { state ->
            _imagesState.value = state.copy(images = state.images + image)
        }
    }

    /**
     * List minus removes only the first element equal to the image. Equality compares both URIs
     * because Image is a data class.
     */
    fun deleteImage(image: Image) {
        _imagesState.value?.let { state ->
            _imagesState.value = state.copy(images = state.images - image)
        }
    }

    /**
     * submitReport distinguishes locations with `is` checks, so a plain Location instance
     * contributes neither coordinates nor streets.
     */
    open class Location

    data class GpsLocation(val latitude: Double, val longitude: Double) : Location() {
    }

    data class ManualLocation(val streetOne: String?, val streetTwo: String?, val streetThree: String?) :
        Location()
}
