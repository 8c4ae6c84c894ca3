/*
 * Wraps one user def field in a composite view that shows it as free text with suggestions, a
 * fixed drop-down, a calendar-picked date, or a month and year pair, depending on the attached
 * UserDef. The constructors inflate the layout and look up the child views. setUserDef then stores
 * the definition and runs configure, which picks the visible widget and sets up number filtering,
 * date handling, strict matching and the persisted last value. getValue and setValue read and
 * write whichever widget is active, and hasStrictError and hasRequiredError judge that value, so
 * setUserDef must come before them.
 */
package com.veldavik.opsmobile.core.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.UserDef;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * A custom view that encapsulates all of the setup and logic needed to get a user def field going.
 */
public class UserDefLayout extends LinearLayout {

    // user def stuff
    private UserDef userDef;
    /**
     * Kept for inflating, building adapters and opening the date dialog; init casts it to
     * Activity, so a context that is not an Activity makes construction throw a
     * ClassCastException.
     */
    private Context context;
    private TextView userDefLabel;
    private ImageButton userDefClearBtn;
    private PPAutoCompleteTextView userDefField;
    /**
     * strictError is only written by the text watcher when a strict check actually runs, so it can
     * keep an old true value. loadedPersistedDates makes the persisted date seed the picker on its
     * first opening only.
     */
    private boolean strictError, loadedPersistedDates;

    // user def drop down stuff
    private Spinner userDefSpinner;

    // date calendar stuff
    private DatePickerDialog.OnDateSetListener dateListener;
    /**
     * One formatter, fixed to MM/dd/yyyy with US locale, both formats picked dates and validates
     * stored ones; isValidDate switches it to non-lenient for good.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * Holds the last picked date and starts at the current time; the calendar picker opens on it.
     */
    private Calendar mCalendar;
    private String dateFormat;

    // date drop down stuff
    private Spinner monthDropDown, yearDropDown;

    public UserDefLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public UserDefLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public UserDefLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * Init all of the layouts
     */
    private void init() {

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below find them.
        li.inflate(R.layout.userdef, this, true);


        dateFormat = "MM/dd/yyyy";
        dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
        mCalendar = Calendar.getInstance();
        loadedPersistedDates = false;

        userDefLabel = (TextView) findViewById(R.id.user_def_text_label);
        userDefField = (PPAutoCompleteTextView) findViewById(R.id.user_def_text_field);
        monthDropDown = (Spinner) findViewById(R.id.month_dropdown);
        yearDropDown = (Spinner) findViewById(R.id.year_dropdown);
        userDefClearBtn = (ImageButton) findViewById(R.id.user_def_clear_btn);
        userDefSpinner = (Spinner) findViewById(R.id.userdef_spinner);

        ((Activity) context).getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    /**
     * Configure the individual setup for this user def
     */
    public void configure() {

        // Nothing can be set up until a user def is attached, so an early call is a no-op.
        if (userDef == null) {
            return;
        }

        if (userDef.isDropDown()) {

            userDefSpinner.setVisibility(View.VISIBLE);
            userDefField.setVisibility(View.GONE);
            userDefClearBtn.setVisibility(View.GONE);
            ArrayList<UserDef.UserDefValue> userDefValues = userDef.getUserDefValues();
            // Puts a blank entry first so the spinner starts with no real choice; getValue then
            // yields an empty string, which hasRequiredError treats as missing.
            userDefValues.add(0, new UserDef.UserDefValue(""));
            ArrayAdapter<UserDef.UserDefValue> dropDownAdapter =
                    new ArrayAdapter<UserDef.UserDefValue>(context, R.layout.spinner_item, userDefValues);
            dropDownAdapter.setDropDownViewResource(R.layout.spinner_row);
            userDefSpinner.setAdapter(dropDownAdapter);
        }

        // set the label
        userDefLabel.setText(userDef.getLabel() + ":");

        // attach the suggestion adapter
        final ArrayAdapter<UserDef.UserDefValue> suggestionAdapter =
                new ArrayAdapter<UserDef.UserDefValue>(context, R.layout.spinner_row,
                        userDef.getUserDefValues());

        userDefField.setAdapter(suggestionAdapter);
        // A threshold of 1 shows suggestions as soon as one character is typed.
        userDefField.setThreshold(1);

        // get our persisted value

        // id for this user def
        final String userDefId = userDef.getKey() + "";
        // The last saved value for this key prefills persistable fields and seeds the calendar
        // picker on its first opening.
        final String populate =
                ApplicationSettings.getLastUserDefValue(context, userDefId);

        if (!userDef.isDate()) {
            userDefClearBtn.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) userDefField.getLayoutParams();
            // With the clear button hidden, weight 2 widens the text field within the row.
            layoutParams.weight = (float) 2.0;
            userDefField.setLayoutParams(layoutParams);
        }

        if (userDef.isNumber()) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                           int dstart, int dend) {
                    // end > start means characters are being inserted; deletions skip the check
                    // and pass through.
                    if (end > start) {
                        char[] acceptedChars = UserDef.INT_ACCEPTED_CHARS;
                        for (int index = start; index < end; index++) {
                            if (!new String(acceptedChars).contains(String.valueOf(source
                                    .charAt(
                                            index)))) {
                                // Rejects the whole inserted run if any one character is not in
                                // INT_ACCEPTED_CHARS, so pasting "12a" inserts nothing; returning
                                // null below keeps the input unchanged.
                                return "";
                            }
                        }
                    }
                    return null;
                }
            };

            // The phone keypad only narrows what the keyboard offers; the filter is what enforces
            // the accepted characters.
            userDefField.setInputType(InputType.TYPE_CLASS_PHONE);
            userDefField.setFilters(filterArray);
        }

        if (userDef.isDate()) {
            userDefSpinner.setVisibility(View.GONE);
            if (userDef.getDateFormat() == UserDef.dateFormats.CALENDAR.ordinal()) {
                // Not focusable, so a tap fires the click listener and opens the picker instead of
                // the keyboard.
                userDefField.setFocusable(false);

                dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        mCalendar.set(Calendar.YEAR, year);
                        // DatePicker months are zero-based like Calendar.MONTH, so the value is
                        // stored as given.
                        mCalendar.set(Calendar.MONTH, monthOfYear);
                        mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        userDefField.setText(dateFormatter.format(mCalendar.getTime()).toString());
                        userDefClearBtn.setVisibility(View.VISIBLE);
                    }
                };

                userDefField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int year = mCalendar.get(Calendar.YEAR);
                        int month = mCalendar.get(Calendar.MONTH);
                        int day = mCalendar.get(Calendar.DAY_OF_MONTH);

                        // if this user def is persistable, and has a populate, then show the date
                        // the user last selected in the picker
                        if (!loadedPersistedDates && userDef.isPersistable() &&
                                isValidDate(populate)) {
                            // Set before parsing so the stored date seeds only the first opening;
                            // later openings start from mCalendar.
                            loadedPersistedDates = true;

                            try {
                                // The stored value is MM/dd/yyyy, so "03/15/2021" gives year 2021,
                                // month 2 (zero-based) and day 15.
                                String[] split = populate.split("/");
                                year = Integer.parseInt(split[2]);
                                month = Integer.parseInt(split[0]) - 1;
                                day = Integer.parseInt(split[1]);
                            } catch (Exception e) {
                                PLog.e("UserDefLayout", "Exception with parsing the date for a " +
                                        "persistable and populated user def field");
                            }
                        }

                        new DatePickerDialog(context, dateListener, year, month, day).show();
                    }
                });
            } else {
                // Any date format other than CALENDAR uses the month and year spinners and hides
                // the text field and its clear button.
                userDefField.setVisibility(View.GONE);
                userDefClearBtn.setVisibility(View.GONE);
                monthDropDown.setVisibility(View.VISIBLE);
                yearDropDown.setVisibility(View.VISIBLE);
            }
        }

        // if this user def persists
        if (userDef.isPersistable()) {

            // This reduces to isDate and not isValidDate: a date def whose stored value is not a
            // valid MM/dd/yyyy date gets an empty string, and every other persistable def gets the
            // stored value. A month and year value such as 3/2016 fails this check, and
            // setValue("") then leaves the spinners unchanged because the split has one part.
            if (userDef.isDate() && (!userDef.isDate() || !isValidDate(populate))) {
                setValue("");
            } else {
                setValue(populate);
            }
        }

        // hide the user def clear button if we have no value to start with
        if (userDef.isDate() && userDef.getDateFormat() == UserDef.dateFormats.CALENDAR.ordinal()) {

            // The clear button starts visible only when a value was loaded.
            int visibility = getValue().isEmpty() ? View.GONE : View.VISIBLE;
            userDefClearBtn.setVisibility(visibility);

            // setup the clear date button
            userDefClearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the text is cleared; mCalendar keeps the last picked date, so the
                    // picker reopens on it.
                    userDefField.setText("");
                    userDefClearBtn.setVisibility(View.GONE);
                }
            });
        }

        // Only the text field is watched, so drop-down and month and year selections never update
        // strictError.
        userDefField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // if we have strict, and we have a value in the field
                // and we have some values in the user def values
                if (!userDef.isStrict() || getValue().isEmpty() ||
                        userDef.getUserDefValues().isEmpty()) {
                    return;
                }

                ArrayList<UserDef.UserDefValue> uValues = userDef.getUserDefValues();
                String uvString = getValue();
                // we have an error until we find the value in the user def values
                strictError = true;

                for (UserDef.UserDefValue uValue : uValues) {
                    // Matching ignores case against each value's toString, so "abc" matches a
                    // value shown as "ABC".
                    if (uValue.toString().toLowerCase().equals(uvString.toLowerCase())) {
                        strictError = false;
                        break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (!userDef.isEditable()) {
            // Removing the key listener blocks typing, and this click listener replaces any
            // earlier one, so a non-editable calendar date shows the toast instead of opening the
            // picker.
            userDefField.setKeyListener(null);
            userDefField.setFocusable(false);
            userDefField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewUtils.Toast(view.getContext(), "This field is not editable",
                            Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Get the currently loaded user def value, if any, or empty string.
     *
     * @return The currently loaded user def value.
     */
    public String getValue() {
        String value;

        if (userDef.isDate() && userDef.getDateFormat() ==
                UserDef.dateFormats.MONTH_YEAR_DROP_DOWN.ordinal()) {

            // Month "3" and year "2016" give "3/2016", six characters, which is kept; a blank
            // month gives "/2016", five characters, which becomes an empty string.
            value = monthDropDown.getSelectedItem().toString().trim() + "/" +
                    yearDropDown.getSelectedItem().toString().trim();

            // must be at least: 1/2016
            if (value.length() < 6) {
                value = "";
            }
        } else if (userDef.isDropDown()) {
            value = userDefSpinner.getSelectedItem().toString().trim();
        } else {
            value = userDefField.getText().toString().trim();
        }

        return value;
    }

    public void setSelectedYear(int selectedYear) {
        // Takes a spinner position, not a year value.
        yearDropDown.setSelection(selectedYear);
    }

    /**
     * Set the value for this user def layout.
     *
     * @param value The value to set to the user def. If the user def is a date drop down, this
     *              value
     *              must conform to MM/YYYY format.
     */
    public void setValue(String value) {
        // check the spinner
        if (userDef.isDropDown()) {
            // Matching is exact and case-sensitive on each item's toString; with no match the
            // method falls through and writes the hidden text field instead.
            for (int index = 0; index < userDefSpinner.getCount(); index++) {
                if (userDefSpinner.getItemAtPosition(index).toString().equals(value)) {
                    userDefSpinner.setSelection(index);
                    return;
                }
            }
        }

        if (userDef.isDate() && userDef.getDateFormat() ==
                UserDef.dateFormats.MONTH_YEAR_DROP_DOWN.ordinal()) {
            // Expects M/YYYY style input; each part is compared exactly with the spinner items,
            // and a part with no matching item leaves that spinner's selection unchanged.
            String[] split = value.split("/");
            // not valid
            if (split.length < 2) {
                return;
            }

            for (int index = 0; index < monthDropDown.getCount(); index++) {
                if (monthDropDown.getItemAtPosition(index).toString().equals(split[0])) {
                    monthDropDown.setSelection(index);
                    break;
                }
            }

            for (int index = 0; index < yearDropDown.getCount(); index++) {
                if (yearDropDown.getItemAtPosition(index).toString().equals(split[1])) {
                    yearDropDown.setSelection(index);
                    break;
                }
            }
            return;
        }

        // Text and calendar fields take the value as given, without validation.
        userDefField.setText(value);
    }

    public View getView() {
        // For a month and year date that is not a drop-down this returns the text field, which
        // configure hides.
        return (userDef.isDropDown()) ? userDefSpinner : userDefField;
    }

    public void dismissDropDown() {
        userDefField.dismissDropDown();
    }

    /**
     * Set the user def and configure this layout for it.
     *
     * @param userDef The user def to show.
     */
    public void setUserDef(UserDef userDef) {
        this.userDef = userDef;
        // Each call runs configure again on the same child views, adding another text watcher
        // instead of replacing the earlier one.
        configure();
    }

    public UserDef getUserDef() {
        return userDef;
    }

    public boolean hasStrictError() {
        // The empty check hides a strictError left true by an earlier mismatch after the field is
        // cleared, because the watcher skips empty values without resetting it.
        return strictError && !getValue().isEmpty();
    }

    public boolean hasRequiredError() {
        return userDef.isRequired() && getValue().isEmpty();
    }

    /**
     * Check if the String passed has valid date format MM/dd/YYYY
     *
     * @param inputDate
     * @return true if valid date, false otherwise.
     */
    public boolean isValidDate(String inputDate) {
        try {
            // Non-lenient parsing rejects dates such as 13/40/2020 instead of rolling them over
            // into a later month or year.
            dateFormatter.setLenient(false);
            dateFormatter.parse(inputDate);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the live calendar, so a caller can change it and then call setCalendarText to show
     * the result.
     */
    public Calendar getCalendar() {
        return mCalendar;
    }

    public void setCalendarText() {
        // Writes the calendar's current date into the field but, unlike the picker callback, does
        // not show the clear button.
        userDefField.setText(dateFormatter.format(mCalendar.getTime()).toString());
    }
}
