package com.teldelor.khaled;

/**
 * Updates the progress bar in the background.
 */
final class ProgressUpdater67952 implements Runnable {
	/**
	 * The parent activity.
	 */
	final Audio67952 activity;

	/**
	 * Creates a new progress updater.
	 * 
	 * @param activity
	 *            the parent activity
	 */
	ProgressUpdater67952(final Audio67952 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// try to update the UI
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				final int position = activity.audioService.getPosition();

				// -1 means no position is available. It still goes to the seek bar, which clamps
				// negative progress to 0.
				if (position != -1) {
					// update the progress
					activity.seekBar.setProgress(position);

					activity.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					activity.seekBar.setProgress(position);

					// no position available, reset the time display
					activity.setCurrentTimeText("0:00");
				}

				// Reschedules only while playing. After a pause or stop the loop ends until posted
				// again.
				if (activity.audioService.isPlaying()) {
					// check again in a second
					activity.seekBar.postDelayed(
							activity.progressRunnable,
							1000L);
				}
			} else {
				// Without a seek bar, only the state is refreshed and nothing is rescheduled.
			}
		}
	}
}
