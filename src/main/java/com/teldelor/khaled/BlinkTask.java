package com.teldelor.khaled;

import android.view.View;

/**
 * Blinks the current time view.
 */
final class BlinkTask implements Runnable {
	/**
	 * The parent activity.
	 */
	final Audio67951 activity;

	/**
	 * Creates a new blink task.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	BlinkTask(final Audio67951 activity) {
		this.activity = activity;
	}

	/**
	 * Performs one blink step and does not reschedule itself.
	 */
	@Override
	public void run() {
		// toggle the view's visibility on each run
		if (activity.currentTimeView != null) {
			// blinkVisible is the blink phase: true shows the view, false hides it.
			if (activity.blinkVisible) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
