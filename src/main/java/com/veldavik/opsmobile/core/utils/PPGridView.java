package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that can be expanded to the full height of its rows, so it does not scroll by itself
 * and can sit inside a ScrollView with the rest of a form.
 */
public class PPGridView extends GridView {

	private boolean expanded = false;

	public PPGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest height an AT_MOST spec can carry (the top two bits hold the mode), so
			// the grid measures all of its rows and takes that height.
			int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
