package com.teldelor.khaled;

import android.widget.Toast;

/**
 * Runnable that displays an error when the track info could not be loaded.
 */
final class NoItemRunnable implements Runnable {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * Creates a new error task.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	NoItemRunnable(final Audio67952 activity) {
		this.activity = activity;
	}

	/**
	 * Closes the loading dialog and shows a toast. No track info field changes, and the info
	 * dialog is not opened.
	 */
	@Override
	public void run() {
		// loading dialog
		activity.removeDialog(Audio67952.DIALOG_GETTING_TRACK_INFO);

		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
