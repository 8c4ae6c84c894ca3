/*
 * Autocomplete text field that selects all of its text on focus. It hides the keyboard on the Done
 * action and, after a suggestion is picked, moves focus to a view set with setNextFocus.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class PPAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	private View nextFocus;

	public PPAutoCompleteTextView(final Context context, AttributeSet attrs) {
		super(context, attrs);
	
		initComponents(context, attrs);
	}

	private void initComponents(final Context context, AttributeSet attrs) {
		setSelectAllOnFocus(true); 
		
		setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Done is consumed after hiding the keyboard; returning false for other actions
		        // leaves them to the default handling.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(getWindowToken(), 0);
		            return true;
		        }
		        return false;
		    }
		});
		
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no next view set, picking an item leaves focus where it is.
				if (nextFocus != null) {
					nextFocus.requestFocus();
				}
			}
			
		});
	}
	
	public void setAllCaps() {
		// Replaces any filters already set with a single upper-case filter.
		setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	}

	// set the view that will get focus when user selects item from the list
	public void setNextFocus(View nextFocus) {
		this.nextFocus = nextFocus;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// Reports itself as a text editor regardless of input type, so the soft keyboard can
		// attach.
		return true;
	}
}
