/*
 * Fetches a user's previous chalk marks from PreviousChalkMarksService and rewrites each created
 * timestamp into a readable label such as "Today at 02:15 PM". The result is published through
 * LiveData for observers. Fetching uses postValue, so it can run off the main thread, while reset
 * uses setValue and must run on the main thread.
 */
package com.veldavik.opsmobile.parking.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.veldavik.opsmobile.parking.common.PreviousChalkMark
import com.veldavik.opsmobile.parking.services.PreviousChalkMarksService
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PreviousChalkMarksRepository(private val previousChalkMarksService: PreviousChalkMarksService) {
    private val _previousChalkMarks = MutableLiveData<List<PreviousChalkMark>>()
    val previousChalkMarks: LiveData<List<PreviousChalkMark>> = _previousChalkMarks

    /**
     * The service call runs synchronously on the caller's thread; only the LiveData update is
     * posted to the main thread.
     */
    fun getPreviousChalkMarks(sessionKey: String, userId: String) {
        val chalkMarks = formatChalkedDate(previousChalkMarksService.getChalkMarks(sessionKey, userId))

        _previousChalkMarks.postValue(chalkMarks)
    }

    fun resetPreviousChalkMarks() {
        // setValue must be called on the main thread; LiveData throws otherwise.
        _previousChalkMarks.value = null
    }

    // Replaces each mark's created timestamp with a relative day label and time, skipping unparsable dates
    private fun formatChalkedDate(chalkMarks: List<PreviousChalkMark>): List<PreviousChalkMark> {
        val calendar = Calendar.getInstance()
        val dateParser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Output is on a 12-hour clock with an AM/PM marker.
        val formatter = SimpleDateFormat("hh:mm a", Locale.US)
        // Captured before the same calendar is reused for each mark's time. Days are numbered with
        // their year, so a mark from the same date a year ago is not "Today".
        val today = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
        // A clone is used so the shared calendar keeps today's date. On January 1, 2024, today is
        // 2024001 and yesterday rolls back to 2023365.
        val yesterday = (calendar.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
            .let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }

        val resultCollection = mutableListOf<PreviousChalkMark>()

        chalkMarks.forEach {
            // With a ParsePosition, a parse failure returns null instead of throwing, so that mark
            // is dropped from the result. Text after the matched pattern is ignored.
            val chalkTime = dateParser.parse(it.created, ParsePosition(0)) ?: return@forEach
            val chalkTimeFormatted = formatter.format(chalkTime)

            val prefix: String

            calendar.time = chalkTime

            val chalkDate = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)

            if (today == chalkDate) {
                prefix = "Today"
            } else if (yesterday == chalkDate) {
                prefix = "Yesterday"
            } else {
                // Any older mark gets only its weekday name, even if it is weeks old, for example
                // "Monday at 09:05 AM".
                prefix = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                    Locale.US)
            }

            // copy replaces only the created field and keeps all other fields of the mark.
            resultCollection.add(it.copy(created = "$prefix at $chalkTimeFormatted"))
        }

        return resultCollection
    }
}
