package com.teldelor.khaled;

import android.content.DialogInterface;

/**
 * Cancels the track info task when the loading dialog is canceled.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * Creates a new cancel listener.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	ProgressCancelListener(final Audio67952 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		// Does nothing when there is no task.
		if (activity.trackInfoTask != null) {
			// With true, the background thread may be interrupted if the task is running.
			activity.trackInfoTask.cancel(true);

			activity.trackInfoTask = null;
			activity.trackInfoItem = null;

			// loading dialog
			activity.removeDialog(Audio67952.DIALOG_GETTING_TRACK_INFO);
		}
	}
}
