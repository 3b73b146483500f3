package com.teldelor.khaled;

/**
 * Displays the track info dialog.
 */
final class InfoErrorRunnable implements Runnable {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * The audio item to display info for.
	 */
	final AudioItem item;

	/**
	 * Creates a new task.
	 * 
	 * @param activity
	 *            the parent activity
	 * @param item
	 *            the audio item to display info for
	 */
	InfoErrorRunnable(final Audio67952 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Opens the track info dialog with no lookup. Only title and path come from the item; the
	 * other fields are blanked.
	 */
	@Override
	public void run() {
		// loading dialog
		activity.removeDialog(Audio67952.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoItem = null;
		// Unlike ItemInfoCallback, this resets the loader before the fields are filled.
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.getUri();

		// update any open tabs
		activity.trackInfoScrollY = 0;

		// now show the dialog
		activity.showingTrackInfo = true;

		// track info dialog
		activity.showDialog(Audio67952.DIALOG_TRACK_INFO);
	}
}
