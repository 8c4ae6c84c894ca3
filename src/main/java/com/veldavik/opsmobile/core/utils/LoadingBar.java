/*
 * Draws an indeterminate loading strip, in which a child view sized from min, max and progress
 * slides from left to right across this layout over and over. The constructor reads the attributes
 * and posts the first slide. When a slide ends, its listener moves the child back off the left
 * edge and starts the next slide. The attach and detach callbacks share the attached flag and
 * pendingSlideListener, so the loop pauses while the view is off-window and resumes with the same
 * listener when it returns.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.veldavik.opsmobile.core.R;

/*
 * Loading bar for when just a part of a page needs to load, instead of an AsyncDialog.
 * A progress view is created inside this layout and slides repeatedly across it.
 * 
 * Attributes min, max, progress and duration are read from the android namespace.
 */

public class LoadingBar extends RelativeLayout {
	private String TAG = "LoadingBar";
	
	/**
	 * Child view that does the sliding; its width is the scaled progress and its height follows
	 * this layout.
	 */
	private View progressView; 
	
	/**
	 * min, max and progress size the child; duration is the slide time in milliseconds, which is 0
	 * when the attribute is absent.
	 */
	private int min;
	private int max;
	private int progress;
	private int duration;
	
	/**
	 * attached tracks window attachment, slideAnimator holds the running slide so that detaching
	 * can cancel it, and pendingSlideListener keeps the loop's listener while the view is
	 * detached.
	 */
	private boolean attached;
	private Animator slideAnimator;
	private Animator.AnimatorListener pendingSlideListener;
	
	public LoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setAttributes(attrs);

		/*
		 * Posted so the view has its width before the progress is set and the animation starts.
		 * Each time the animation ends, the progress view is moved back to the left and animated again.
		 */
		post(new Runnable() {
		    public void run() {
		    	// Runs after layout, so getWidth is known and setProgress does not return early.
		    	setProgress(progress);
		    	
		    	// With a single target value, x animates from wherever the child currently is to
		    	// this layout's right edge.
		    	ObjectAnimator animator = ObjectAnimator.ofFloat(progressView, "x", new float[] { getWidth() });
		        animator.setDuration(duration);  
		        animator.addListener(new Animator.AnimatorListener() {
		        	
		        	// cont steps 1, 2, 3, 2, 1 and so on, because suma flips sign whenever cont
		        	// reaches 1 or 3; starting at 1 with suma 1, the ends give 2, then 3 (flip),
		        	// then 2, then 1 (flip), then 2.
		        	int cont = 1;
		        	int suma =  1;
		        	
					@Override
				    public void onAnimationEnd(Animator animator) {
						// Moves the child fully past the left edge so the next slide enters from
						// outside.
						ViewHelper.setX(progressView, -progressView.getWidth());
						
						// While detached, no new slide starts; the listener is parked for
						// onAttachedToWindow to restart.
						if (!attached) {
							pendingSlideListener = this;
							return;
						}
						
						cont += suma;
						try {
							ObjectAnimator nextAnimator =  ObjectAnimator.ofFloat(progressView, "x", new float[] { getWidth() });
							nextAnimator.setDuration(duration);
							nextAnimator.addListener(this);
							slideAnimator = nextAnimator;
							nextAnimator.start();
						} catch (ArrayIndexOutOfBoundsException ex) {
							PLog.logException(TAG, ex);
						}
						
						if ((cont == 3) || (cont == 1)) {
							suma = suma * (-1);
						}
				    }
					
					@Override
					public void onAnimationCancel(Animator animator) {}

					@Override
					public void onAnimationRepeat(Animator animator) {}

					@Override
					public void onAnimationStart(Animator animator) {}
		        
		        });
		        slideAnimator = animator;
	         	animator.start();
		    }
		});
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		// Resumes a loop paused by detachment, reusing the same listener together with its
		// counters.
		if (pendingSlideListener != null) {
			Animator.AnimatorListener listener = pendingSlideListener;
			pendingSlideListener = null;
			ObjectAnimator animator = ObjectAnimator.ofFloat(progressView, "x", new float[] { getWidth() });
			animator.setDuration(duration);
			animator.addListener(listener);
			slideAnimator = animator;
			animator.start();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// attached is cleared before cancel, so an end callback raised by the cancel parks the
		// listener instead of chaining a new slide.
		attached = false;
		if (slideAnimator != null) {
			slideAnimator.cancel();
		}
		super.onDetachedFromWindow();
	}
	
	protected void setAttributes(AttributeSet attrs) {
		progressView = new View(getContext());
		// Starts at 1x1 px; setProgress sets the real size once the layout has a width.
		LayoutParams params = new LayoutParams(1,1);
		progressView.setLayoutParams(params);
		progressView.setBackgroundResource(R.drawable.loading_bar_background_progress);
		addView(progressView);
		
		// Read from the namespace that ViewUtils.getAndroidNameSpace returns; the defaults are 0,
		// 100, 0 and 0.
		min = attrs.getAttributeIntValue(ViewUtils.getAndroidNameSpace(), "min", 0);
		max = attrs.getAttributeIntValue(ViewUtils.getAndroidNameSpace(), "max", 100);
		progress = attrs.getAttributeIntValue(ViewUtils.getAndroidNameSpace(), "progress", 0);
		duration = attrs.getAttributeIntValue(ViewUtils.getAndroidNameSpace(), "duration", 0);
		
		setMinimumHeight(ViewUtils.dpToPx(5, getResources()));
	}
	
	public void setProgress(int progress) {
		// Before layout the width is 0, so the call is ignored and the field keeps its old value.
		if(getWidth() == 0) return;
		
		// The field keeps the raw value; only the local copy is clamped into min..max.
		this.progress = progress;
		if(progress > max)
			progress = max;
		if(progress < min)
			progress = min;
		
		// Fraction of the range; for example, min 0, max 100 and progress 30 on a 200 px bar give
		// 0.3 and a 60 px child.
		double porcent = ((progress - min) / (double) (max - min));
		
		int progressWidth = (int) (getWidth() * porcent);
		LayoutParams params = (LayoutParams) progressView.getLayoutParams();
		params.width = progressWidth;
		params.height = getHeight();
		progressView.setLayoutParams(params);
	}

}
