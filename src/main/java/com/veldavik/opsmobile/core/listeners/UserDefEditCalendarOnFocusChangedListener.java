/*
 * Opens a DatePickerDialog each time the field gains focus and writes the picked date back into
 * it. The dialog starts at today unless the field text splits on "/" into at least three parts,
 * which are read as month, day and year. The picker listener formats the choice the same way, so
 * text written by the picker can be read back on the next focus.
 */
package com.veldavik.opsmobile.core.listeners;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

/**
 * Opens a date picker whenever the field gains focus, prefilled from the field's month/day/year
 * string or else today.
 */
public class UserDefEditCalendarOnFocusChangedListener implements View.OnFocusChangeListener {

    private EditText input;
    private Context context;
    private UserDefEditDatePickerListener dateListener;

    public UserDefEditCalendarOnFocusChangedListener(Context context, EditText input){
        this.context = context;
        this.input = input;
        dateListener = new UserDefEditDatePickerListener(input) {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months run from 0 to 11, so one is added. The parts are not padded,
                // so month 0 and day 5 give "1/5/" followed by the year.
                this.setEditTextValue((month+1) + "/" + day + "/" + year);
            }
        };
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            Calendar cal = Calendar.getInstance();
            DatePickerDialog dialog = new DatePickerDialog(
                    context, dateListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
            );

            // the field's date is month/day/year
            String[] dates = input.getText().toString().split("/");
            // Parts [M, D, Y] give year Y, month M-1 and day D. Parts past the third are ignored,
            // and a non-numeric part makes parseInt throw NumberFormatException.
            if (dates.length > 2){
                dialog = new DatePickerDialog(
                        context, dateListener,
                        Integer.parseInt(dates[2]), Integer.parseInt(dates[0]) - 1,
                        Integer.parseInt(dates[1]));
            }
            dialog.show();
        }
    }
}
