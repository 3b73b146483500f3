package com.teldelor.khaled;

import android.content.DialogInterface;

/**
 * Clears the showing track info flag when the track info dialog is canceled.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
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
	TrackInfoCancelListener(final Audio67952 activity) {
		this.activity = activity;
	}

	/**
	 * Covers cancellation, such as the back key. The OK button is handled by DialogOkListener.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
