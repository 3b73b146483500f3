package com.teldelor.khaled;

import android.view.View;

/**
 * Blinks the current time view.
 */
final class BlinkTask67952 implements Runnable {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * Creates a new blink task.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	BlinkTask67952(final Audio67952 activity) {
		this.activity = activity;
	}

	/**
	 * Performs one blink step and never reschedules itself.
	 */
	@Override
	public void run() {
		// toggle the view's visibility on each run
		if (activity.timeCurrentView != null) {
			// blinkVisible is the blink phase: true shows the view, false hides it.
			if (activity.blinkVisible) {
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
