package com.teldelor.khaled;

/**
 * Shows dialog 2 with only the item title and path. Every other field is blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audio67957 audio;
   final AudioItem item;
   ShowTrackInfoRunnable(Audio67957 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio67957.resetTrackInfoState(this.audio);
      // The views are cleared first, then refilled from the fields set below.
      Audio67957.clearTrackInfoViews(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getUri();
      Audio67957.fillTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
