/*
 * Edit text with presets for upper-case input; the licence-plate mode adds a length cap.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.veldavik.opsmobile.core.R;

public class PPEditText extends AppCompatEditText {

	public PPEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLPNMode() {
		// Replaces existing filters; the maximum length comes from the lpn_max_length integer
		// resource.
		setFilters(new InputFilter[]{ new InputFilter.AllCaps(), new InputFilter.LengthFilter(getResources().getInteger(R.integer.lpn_max_length))});
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	}
	
	public void setAllCaps() {
		// The same as the licence-plate mode but without the length cap.
		setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
}
