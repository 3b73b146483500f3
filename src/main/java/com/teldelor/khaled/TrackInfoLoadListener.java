package com.teldelor.khaled;

/**
 * Handles item info results and displays the track info dialog.
 */
final class TrackInfoLoadListener implements ItemInfoListener {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * The audio item that was retrieved.
	 */
	final AudioItem item;

	/**
	 * Creates a new item info callback.
	 * 
	 * @param activity
	 *            the parent activity
	 * @param item
	 *            the audio item that was retrieved
	 */
	TrackInfoLoadListener(final Audio67952 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills the track info fields from the lookup result, then opens the track info dialog.
	 */
	@Override
	public void onTrackInfo(final ItemInfo result) {
		// loading dialog
		activity.removeDialog(Audio67952.DIALOG_GETTING_TRACK_INFO);
		// Clears the previous item's info first so none of it carries over.
		activity.trackInfoItem = null;

		activity.trackInfoTitle = item.getTitle();

		// A null result still opens the dialog, with only the title and path filled in.
		if (result != null) {
			activity.trackInfoArtist = result.getArtist();
			activity.trackInfoAlbum = result.getAlbum();
			activity.trackInfoYear = result.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// internet radio fields
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.getUri();

		// update any open tabs
		activity.trackInfoScrollY = 0;

		// now show the dialog
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;

		// track info dialog
		activity.showDialog(Audio67952.DIALOG_TRACK_INFO);
	}
}
