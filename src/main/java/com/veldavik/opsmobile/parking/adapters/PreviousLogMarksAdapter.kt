/*
 * A RecyclerView ListAdapter that shows previous log marks. Each row gets a time that is relative
 * to the current date, the operator, the street address and the first custom field together with
 * the mark's duration. One mark, chosen by id through setLogMarkIdInViolation, is drawn with a red
 * background and the rest with a white one. Because that id is read during binding, it affects
 * only rows bound after it is set.
 */
package com.veldavik.opsmobile.parking.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veldavik.opsmobile.parking.R
import com.veldavik.opsmobile.parking.common.PreviousLogMark
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PreviousLogMarksAdapter :
    ListAdapter<PreviousLogMark, PreviousLogMarksAdapter.ViewHolder>(DiffCallback()) {
    /**
     * Null means no row is highlighted.
     */
    private var logMarkIdInViolation: String? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.log_mark, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = getItem(position)
        // A null id and an id that does not match both give the white background. Only the row
        // whose id equals logMarkIdInViolation turns red.
        when(logMarkIdInViolation) {
            null -> {
                holder.itemView.setBackgroundResource(R.drawable.white_bg_black_border)
            }
            currentItem.id -> {
                holder.itemView.setBackgroundResource(R.drawable.red_bg_black_border)
            }
            else -> {
                holder.itemView.setBackgroundResource(R.drawable.white_bg_black_border)
            }
        }
        val markDateTextView = holder.itemView.findViewById<TextView>(R.id.previous_log_mark_time)
        // created must match "yyyy-MM-dd HH:mm:ss", or parse throws a ParseException and the bind
        // fails. The string is read in the device's default time zone.
        val logMarkDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .parse(currentItem.created)!!
        val calendar = Calendar.getInstance()
        calendar.time = logMarkDate
        // 12-hour clock with an AM/PM marker, for example "02:05 PM".
        val timeOfDayFormat = SimpleDateFormat("hh:mm a", Locale.US)
        val now = Calendar.getInstance()
        val today = now.getDisplayName(
            Calendar.DAY_OF_WEEK,
            Calendar.LONG,
            Locale.US)
        val day = calendar.getDisplayName(
            Calendar.DAY_OF_WEEK,
            Calendar.LONG,
            Locale.US)
        // Only a mark from the current calendar date gets the "today" wording.
        when {
            day == today && calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) -> {
                val theWord = holder.itemView.resources.getString(R.string.mark_logging_previous_mark_when_today)
                markDateTextView.text = holder.itemView.resources.getString(
                    R.string.mark_logging_previous_mark_when, theWord, timeOfDayFormat.format(logMarkDate))
            }
            else -> {
                // Outside the current date, the row shows only the US English weekday name. For
                // example, marks made 6 days and 13 days earlier both show the weekday name that
                // comes after today's, with no further date.
                markDateTextView.text = holder.itemView.resources.getString(
                    R.string.mark_logging_previous_mark_when, day, timeOfDayFormat.format(logMarkDate))
            }
        }
        // The operator name and the street number and name are filled into the format strings
        // mark_logging_previous_mark_who and mark_logging_previous_mark_where.
        holder.itemView.findViewById<TextView>(R.id.previous_log_marked_by).text = holder.itemView.resources.getString(R.string.mark_logging_previous_mark_who, currentItem.operator_user_name)
        holder.itemView.findViewById<TextView>(R.id.previous_log_location).text = holder.itemView.resources.getString(R.string.mark_logging_previous_mark_where, currentItem.street_number, currentItem.street_name)
        // Only the first custom field is shown. With none, the key and value views are cleared.
        currentItem.custom_fields.firstOrNull()?.let {
            holder.itemView.findViewById<TextView>(R.id.previous_mark_custom_field_key).text = it.name
            // The field's value and the mark's log_mark_duration are combined into one string in
            // the value view.
            holder.itemView.findViewById<TextView>(R.id.previous_mark_custom_field_value).text =
                holder.itemView.resources.getString(
                    R.string.mark_logging_previous_mark_custom_field, it.value, currentItem.log_mark_duration
                )
        } ?: run {
            holder.itemView.findViewById<TextView>(R.id.previous_mark_custom_field_key).text = ""
            holder.itemView.findViewById<TextView>(R.id.previous_mark_custom_field_value).text = ""
        }

    }

    /**
     * This only stores the id. It does not notify the adapter, so rows already on screen keep
     * their background until they are bound again.
     */
    fun setLogMarkIdInViolation(logMarkId: String?) {
        logMarkIdInViolation = logMarkId
    }

    class DiffCallback : DiffUtil.ItemCallback<PreviousLogMark>() {
        override fun areItemsTheSame(oldItem: PreviousLogMark, newItem: PreviousLogMark): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: PreviousLogMark, newItem: PreviousLogMark): Boolean {
            // Contents are compared only by created. Edits to other fields with the same created
            // value do not rebind the row, and changes to the highlighted id are not seen by this
            // diff at all.
            return oldItem.created == newItem.created
        }
    }
}
