package com.teldelor.khaled;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog to its initial position.
 */
final class ScrollToEndRunnable implements Runnable {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * The scroll view to change.
	 */
	final ScrollView scrollView;

	/**
	 * Creates a new scroll runnable.
	 * 
	 * @param activity
	 *            the parent activity
	 * @param scrollView
	 *            the scroll view to change
	 */
	ScrollToEndRunnable(final Audio67952 activity,
			final ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Restores the saved vertical offset with x fixed at 0. ScrollView clamps an offset past
		// the content height.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
