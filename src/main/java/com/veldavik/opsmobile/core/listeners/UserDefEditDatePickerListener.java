/*
 * Date-set listener that holds the target field. Its onDateSet does nothing, so a subclass chooses
 * the text and writes it with setEditTextValue.
 */
package com.veldavik.opsmobile.core.listeners;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

public class UserDefEditDatePickerListener implements DatePickerDialog.OnDateSetListener {

    private EditText userDefEditText;

    public UserDefEditDatePickerListener(EditText userDefEditText){
        this.userDefEditText = userDefEditText;
    }

    public void setEditTextValue(String date){
        this.userDefEditText.setText(date);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
    }
}
