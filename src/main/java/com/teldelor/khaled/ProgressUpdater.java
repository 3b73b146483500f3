/*
 * Moves the seek bar and current-time text to the service's position. While the service is
 * playing, it posts the activity's progressRunnable again after one second to keep updating.
 */
package com.teldelor.khaled;

final class ProgressUpdater implements Runnable {
    final Audio67936 activity;

    ProgressUpdater(Audio67936 audio) {
        this.activity = audio;
    }

    public void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int time = this.activity.audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if (time != -1) {
                    this.activity.seekBar.setProgress(time);
                    this.activity.setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    this.activity.seekBar.setProgress(time);
                    this.activity.setCurrentTimeText("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
                    return;
                }
                return;
            }
        }
    }
}
