package com.teldelor.khaled;

import android.content.DialogInterface;

/**
 * Clears the showing track info flag when the user closes the dialog by
 * clicking "OK".
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * Creates a new click listener.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	TrackInfoOkListener(final Audio67952 activity) {
		this.activity = activity;
	}

	/**
	 * Clears the same flag as CancelDismissListener, so the flag ends false whether the dialog is
	 * canceled or closed with OK.
	 */
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.showingTrackInfo = false;
	}
}
