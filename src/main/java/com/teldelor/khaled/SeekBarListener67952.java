package com.teldelor.khaled;

import android.widget.SeekBar;

/**
 * Listens for changes to the seek bar and notifies the service if it was
 * moved by the user.
 */
final class SeekBarListener67952 implements SeekBar.OnSeekBarChangeListener {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * Creates a new seek bar listener.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	SeekBarListener67952(final Audio67952 activity) {
		this.activity = activity;
	}

	/**
	 * Updates the time display on the seek bar's progress if it changed.
	 */
	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress,
			final boolean fromUser) {
		// Programmatic updates, such as those from the progress updater, arrive with fromUser
		// false and never seek.
		if (fromUser) {
			if (activity.audioService != null) {
				// update the position in the service if applicable
				if (activity.isPlayingThisPlaylist()) {
					// Seeks only when the service is playing this activity's playlist. Otherwise
					// only the shown time moves.
					activity.audioService.seekTo(progress);
				}

				// update the time display in the UI
				activity.setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		// don't care
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// don't care
	}
}
