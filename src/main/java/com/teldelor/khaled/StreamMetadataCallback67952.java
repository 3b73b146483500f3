package com.teldelor.khaled;

/**
 * Handles stream metadata results and displays the item info dialog.
 */
final class StreamMetadataCallback67952 implements StreamMetadataListener {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * The audio item that was retrieved.
	 */
	final AudioItem item;

	/**
	 * Creates a new stream metadata callback.
	 * 
	 * @param activity
	 *            the parent activity
	 * @param item
	 *            the audio item that was retrieved
	 */
	StreamMetadataCallback67952(final Audio67952 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Builds stream track info from the metadata, then opens the track info dialog.
	 */
	@Override
	public void onMetadata(final StreamMetadata result) {
		// loading dialog
		activity.removeDialog(Audio67952.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoItem = null;

		// Null and the instance returned by empty(), compared by reference, are treated alike. In
		// that case only the item title shows and the stream field is blank.
		if ((result == null) || (result == StreamMetadata.empty())) {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			// Uses the platform line separator. For example, item "Station" with song "Song" gives
			// "Station", a blank line, then "Song".
			final String nl = System.getProperty("line.separator");

			// An empty song title leaves just the item title, with no blank lines.
			if (result.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + nl + nl
						+ result.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}

			// Any nonzero status counts as online.
			final String status = (result.getStatus() != 0) ? activity
					.getString(R.string.metadata_status_online) : activity
					.getString(R.string.metadata_status_offline);
			final String currentListeners = activity.getString(
					R.string.metadata_current_listeners,
					result.getCurrentListeners(),
					result.getUniqueListeners());
			final String peakListeners = activity.getString(
					R.string.metadata_peak_listeners,
					result.getPeakListeners());
			final String maxListeners = activity.getString(
					R.string.metadata_max_listeners,
					result.getMaxListeners());
			final String bitrate = activity.getString(
					R.string.metadata_bitrate, result.getBitrate());

			// Five lines in fixed order: status, current and unique listeners, peak, max, bitrate.
			activity.trackInfoShoutcast = status + nl + currentListeners + nl
					+ peakListeners + nl + maxListeners + nl + bitrate;
		}

		// clear file fields
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoDescription = item.getUri();

		// the dialog opens scrolled to the top
		activity.trackInfoScrollY = 0;

		// now show the dialog
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;

		// track info dialog
		activity.showDialog(Audio67952.DIALOG_TRACK_INFO);
	}
}
