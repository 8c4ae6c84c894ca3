/*
 * Builds the views that show and edit a ticket's user-defined fields inside a dialog: a read-only
 * label, free text, autocomplete, drop-down, a text field with a date picker, and month and year
 * spinners. Each edit builder inflates a layout, sets the label from the UserDef, prefills the
 * control from the ticket's stored value for that key, and returns the inflated parent
 * LinearLayout. The main input control's id is replaced with textIds[key - 1], and the year
 * spinner's id with yearIds[key - 1], so the dialog can later find each field by its key.
 */
package com.veldavik.opsmobile.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.Ticket;
import com.veldavik.opsmobile.core.common.UserDef;
import com.veldavik.opsmobile.core.listeners.UserDefEditCalendarOnFocusChangedListener;

import java.util.Calendar;

public class UserDefEditLayoutUtils {

    public final static String LOG_TAG = PLog.makeLogTag(UserDefEditLayoutUtils.class);

    private static Calendar mCalendar;

    /**
     * Ids given to each field's main input control, indexed by user-def key minus one. Keys must
     * therefore be 1 to 10, or the lookup throws ArrayIndexOutOfBoundsException. For key 3, the
     * control becomes update_ticket_edit_text_3.
     */
    public static int[] textIds = new int[]{R.id.update_ticket_edit_text_1, R.id.update_ticket_edit_text_2, R.id.update_ticket_edit_text_3, R.id.update_ticket_edit_text_4, R.id.update_ticket_edit_text_5,
            R.id.update_ticket_edit_text_6, R.id.update_ticket_edit_text_7, R.id.update_ticket_edit_text_8, R.id.update_ticket_edit_text_9, R.id.update_ticket_edit_text_10};

    /**
     * Ids for the year spinner of month/year fields, indexed the same way as textIds.
     */
    public static int[] yearIds = new int[]{R.id.update_ticket_date_year_1, R.id.update_ticket_date_year_2, R.id.update_ticket_date_year_3, R.id.update_ticket_date_year_4, R.id.update_ticket_date_year_5,
            R.id.update_ticket_date_year_6, R.id.update_ticket_date_year_7, R.id.update_ticket_date_year_8, R.id.update_ticket_date_year_9, R.id.update_ticket_date_year_10};

    /**
     * The returned listener only dismisses the dialog and reads none of its fields.
     */
    public static View.OnClickListener getCancelButtonClickListener(final Dialog userdefEditDialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userdefEditDialog.dismiss();
            }
        };
    }

    /**
     * Read-only form of a field: the text becomes "label: value", using the ticket's value looked
     * up through UserDefUtils.
     */
    public static TextView getEditableUserdefInfoView(Context context, UserDef ud, Ticket ticket) {
        TextView label = new TextView(context);
        label.setTextColor(context.getResources().getColor(R.color.black));
        String value = UserDefUtils.getUserDefValueByKey(ticket, ud.getKey());
        label.setText(ud.getLabel() + ": " + value);
        return label;
    }

    public static LinearLayout getEditableUserdefEditView(Context context, UserDef ud, Ticket ticket) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.userdef_edit_edit_text, null);
        LinearLayout edit_userdef_parent = (LinearLayout) v.findViewById(R.id.edit_userdef_parent);

        ((TextView) v.findViewById(R.id.user_def_text_label)).setText(ud.getLabel());
        EditText udText = (EditText) v.findViewById(R.id.user_def_text_field);
        udText.setText(ud.getValue());
        // The id must be swapped after findViewById, because the generic layout id is no longer
        // found afterwards.
        udText.setId(textIds[ud.getKey() - 1]);

        // The ticket's stored value replaces the text set from the UserDef, so the field shows
        // what the ticket holds.
        String userDefVal = ticket.getUserDefValueByKey(ud.getKey());
        udText.setText(userDefVal);

        // Non-editable fields are still shown, but disabled so their value cannot change.
        if (!ud.isEditable())
            udText.setEnabled(false);

        return edit_userdef_parent;
    }

    public static LinearLayout getAutoCompleteUserdefEditView(Context context, UserDef ud, Ticket ticket) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.userdef_edit_autocomplete, null);
        LinearLayout edit_userdef_parent = (LinearLayout) v.findViewById(R.id.edit_userdef_parent);
        ((TextView) v.findViewById(R.id.user_def_text_label)).setText(ud.getLabel());

        PPAutoCompleteTextView uddAutoCompleteTextView = (PPAutoCompleteTextView) v.findViewById(R.id.user_def_text_field);
        // The suggestions are the UserDef's allowed values, displayed through their toString by
        // ArrayAdapter.
        ArrayAdapter<UserDef.UserDefValue> adapter = new ArrayAdapter<UserDef.UserDefValue>(context, R.layout.spinner_row, ud.getUserDefValues());
        adapter.setDropDownViewResource(R.layout.spinner_row);

        uddAutoCompleteTextView.setAdapter(adapter);
        uddAutoCompleteTextView.setId(textIds[ud.getKey() - 1]);
        // Prefilled with the ticket's stored text, which need not be one of the suggestions.
        uddAutoCompleteTextView.setText(ticket.getUserDefValueByKey(ud.getKey()));

        return edit_userdef_parent;
    }

    public static LinearLayout getEditableUserdefDropDownView(Context context, UserDef ud, Ticket ticket) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.userdef_edit_drop_down, null);
        LinearLayout edit_userdef_parent = (LinearLayout) v.findViewById(R.id.edit_userdef_parent);
        ((TextView) v.findViewById(R.id.user_def_text_label)).setText(ud.getLabel());

        Spinner uddSpinner = (Spinner) v.findViewById(R.id.user_def_spinner);
        uddSpinner.setId(textIds[ud.getKey() - 1]);

        ArrayAdapter<UserDef.UserDefValue> adapter = new ArrayAdapter<UserDef.UserDefValue>(context, R.layout.spinner_item, ud.getUserDefValues());
        uddSpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_row);

        // The value is used with equals below, so it must not be null.
        String value = ticket.getUserDefValueByKey(ud.getKey());

        // Selects the allowed value whose toString equals the stored value. With no match, the
        // spinner keeps its default first item. With duplicates, the loop does not stop, so the
        // last match wins.
        for (int i = 0; i < ud.getUserDefValues().size(); i++) {
            if (value.equals(ud.getUserDefValues().get(i).toString())) {
                uddSpinner.setSelection(i);
            }
        }

        return edit_userdef_parent;
    }

    public static LinearLayout getEditableUserdefCalendarType1View(Context context, UserDef ud, Ticket ticket) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.userdef_edit_edit_text, null);
        LinearLayout edit_userdef_parent = (LinearLayout) v.findViewById(R.id.edit_userdef_parent);
        ((TextView) v.findViewById(R.id.user_def_text_label)).setText(ud.getLabel());

        EditText et = (EditText) v.findViewById(R.id.user_def_text_field);
        et.setText(ticket.getUserDefValueByKey(ud.getKey()));

        // The listener reads the field's current text each time it opens the picker.
        et.setOnFocusChangeListener(new UserDefEditCalendarOnFocusChangedListener(context, et));
        // The listener was given this EditText instance directly, so changing the id afterwards
        // does not affect it.
        et.setId(textIds[ud.getKey() - 1]);

        return edit_userdef_parent;
    }

    public static LinearLayout getEditableUserdefCalendarType2View(Context context, UserDef ud, Ticket ticket) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.userdef_edit_month_year_date, null);
        LinearLayout edit_userdef_parent = (LinearLayout) v.findViewById(R.id.edit_userdef_parent);
        ((TextView) v.findViewById(R.id.user_def_text_label)).setText(ud.getLabel());

        Spinner uddMonthSpinner = (Spinner) v.findViewById(R.id.user_def_text_month);
        // The month spinner takes the textIds slot, so code that looks a field up by its key gets
        // the month, and the year is found through yearIds.
        uddMonthSpinner.setId(textIds[ud.getKey() - 1]);

        // The month and year choices come from string array resources, not from the UserDef.
        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(context, R.array.date_months, android.R.layout.simple_spinner_item);
        monthAdapter.setDropDownViewResource(R.layout.spinner_row);
        uddMonthSpinner.setAdapter(monthAdapter);

        Spinner uddYearSpinner = (Spinner) v.findViewById(R.id.user_def_text_year);
        uddYearSpinner.setId(yearIds[ud.getKey() - 1]);

        ArrayAdapter<CharSequence> yearAdapter = ArrayAdapter.createFromResource(context, R.array.date_years, android.R.layout.simple_spinner_item);
        yearAdapter.setDropDownViewResource(R.layout.spinner_row);
        uddYearSpinner.setAdapter(yearAdapter);

        // Empty defaults match no item, so if the stored value cannot be split, the spinners keep
        // their first entries.
        String month = "", year = "";

        String userDefVal = ticket.getUserDefValueByKey(ud.getKey());

        // Stored value has the form "month/year"
        try {
            // A stored "5/30" gives month "5" and year "30". A value without a slash sets month
            // and then throws on index 1, so the month can still be selected while the year stays
            // empty. A null value throws before either is set.
            month = userDefVal.split("/")[0];
            year = userDefVal.split("/")[1];
        } catch (Exception e) {
            PLog.e(LOG_TAG, e);
        }

        // Matching is exact string equality with the resource items, so the stored text must be
        // spelled the same way, and the last equal item wins.
        for (int i = 0; i < monthAdapter.getCount(); i++) {
            if (monthAdapter.getItem(i).toString().equals(month)) {
                uddMonthSpinner.setSelection(i);
            }
        }

        for (int i = 0; i < yearAdapter.getCount(); i++) {
            if (yearAdapter.getItem(i).toString().equals(year)) {
                uddYearSpinner.setSelection(i);
            }
        }

        return edit_userdef_parent;
    }
}
