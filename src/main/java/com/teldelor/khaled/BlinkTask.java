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
			// cacheFlag is the blink phase: true shows the view, false hides it.
			if (activity.cacheFlag) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			activity.cacheFlag = !activity.cacheFlag;
		}
	}
}
