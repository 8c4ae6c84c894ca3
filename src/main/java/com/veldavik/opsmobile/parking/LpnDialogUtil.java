/*
 * Binds the list from TicketUtils.getStateList to either an auto-complete field or a spinner,
 * preselects one state, and keeps a MutableLiveData<State> in step with what the user picks. Both
 * setup methods choose the initial state the same way. A non-empty stateCode is matched against
 * abbreviations. Otherwise a remembered last state id is used, and if none is stored, the default
 * state id setting is used. dismissDialog closes a showing dialog and logs any exception instead
 * of throwing it.
 */
package com.veldavik.opsmobile.parking;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import androidx.lifecycle.MutableLiveData;

import com.veldavik.opsmobile.core.common.State;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PPAutoCompleteTextView;
import com.veldavik.opsmobile.core.utils.TicketUtils;

import java.util.ArrayList;

class LpnDialogUtil {
    private static final String LOG_TAG = PLog.makeLogTag(LpnDialogUtil.class);

    static void setupStateAutoComplete(Context context, PPAutoCompleteTextView spinner, String stateCode, MutableLiveData<State> selectedState) {
        final ArrayList<State> list = TicketUtils.getStateList(context);
        ArrayAdapter<State> dataAdapter = new ArrayAdapter<State>(context,
                R.layout.spinner_row, list);

        spinner.setThreshold( 1 ); // Start working from first character
        dataAdapter.setDropDownViewResource(R.layout.spinner_row);
        spinner.setAdapter(dataAdapter);

        // A negative last id means none is remembered, so the default setting is parsed instead; a
        // non-numeric default is logged and the id stays negative.
        int selectedStateId = ApplicationSettings.getLastStateId(context);

        if(selectedStateId < 0) {
            String defaultSelectedState = ApplicationSettings.getDefaultStateId(context);

            if (!TextUtils.isEmpty(defaultSelectedState)) {
                try {
                    selectedStateId = Integer.valueOf(defaultSelectedState);
                } catch (NumberFormatException e) {
                    PLog.e(LOG_TAG, e);
                }
            }
        } else {
            // Resetting the stored id to -1 makes the remembered state apply once: the next setup
            // falls back to the default setting.
            ApplicationSettings.setLastStateId(context, -1);
        }

        // The abbreviation match ignores case, so "ny" selects an entry whose abbreviation is
        // "NY", and the first match wins. If stateCode is non-empty but matches nothing, no state
        // is preselected and the id fallback is not tried.
        if(!TextUtils.isEmpty(stateCode)) {
            for (int i=0; i<list.size(); i++) {
                if (list.get(i).getAbbr().equalsIgnoreCase(stateCode)) {
                    // Passing false to setText fills the field without running the filter, so the
                    // drop-down does not open. postValue delivers on the main thread later, so
                    // getValue does not see the new state immediately.
                    spinner.setText(spinner.getAdapter().getItem(i).toString(), false);
                    selectedState.postValue((State) spinner.getAdapter().getItem(i));
                    break;
                }
            }
        } else {
            for (int i=0; i<list.size(); i++) {
                if (list.get(i).getId() == selectedStateId) {
                    spinner.setText(spinner.getAdapter().getItem(i).toString(), false);
                    selectedState.postValue((State) spinner.getAdapter().getItem(i));
                    break;
                }
            }
        }

        // isValid accepts only an exact, case-sensitive name and records it. fixText runs for
        // rejected text and retries ignoring case: "new york" becomes the listed "New York" and is
        // selected. With no match, the selection is cleared to null and null is returned.
        spinner.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                for(State s : list) {
                    if (s.getName().contentEquals(text)) {
                        selectedState.setValue(s);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                String text = invalidText.toString().toLowerCase();

                State current = selectedState.getValue();

                // If the typed text already names the current selection, that name is returned
                // without setting the LiveData again.
                if(current != null && current.getName().toLowerCase().equals(text)) return current.getName();

                for(State s : list) {
                    if (s.getName().toLowerCase().equals(text)) {
                        selectedState.setValue(s);
                        return s.getName();
                    }
                }

                selectedState.setValue(null);
                return null;
            }
        });

        // Choosing a drop-down row posts that adapter item as the selection, without going through
        // the validator.
        spinner.setOnItemClickListener((parent, view, position, id) -> selectedState.postValue((State) parent.getItemAtPosition(position)));
    }

    static void setupStateSpinner(Context context, Spinner spinner, String stateCode, MutableLiveData<State> selectedState) {
        final ArrayList<State> list = TicketUtils.getStateList(context);
        ArrayAdapter<State> dataAdapter = new ArrayAdapter<State>(context,
                R.layout.spinner_item, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_row);
        spinner.setAdapter(dataAdapter);

        int selectedStateId = ApplicationSettings.getLastStateId(context);

        if(selectedStateId < 0) {
            String defaultSelectedState = ApplicationSettings.getDefaultStateId(context);

            if (!TextUtils.isEmpty(defaultSelectedState)) {
                try {
                    selectedStateId = Integer.valueOf(defaultSelectedState);
                } catch (NumberFormatException e) {
                    PLog.e(LOG_TAG, e);
                }
            }
        } else {
            ApplicationSettings.setLastStateId(context, -1);
        }

        if(!TextUtils.isEmpty(stateCode)) {
            for (int i=0; i<list.size(); i++) {
                if (list.get(i).getAbbr().equalsIgnoreCase(stateCode)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        } else {
            for (int i=0; i<list.size(); i++) {
                if (list.get(i).getId() == selectedStateId) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                State selected = (State)parent.getItemAtPosition(position);
                selectedState.postValue(selected);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedState.postValue(null);
            }
        });
    }

    static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            PLog.e(LOG_TAG, e);
        }
    }
}
