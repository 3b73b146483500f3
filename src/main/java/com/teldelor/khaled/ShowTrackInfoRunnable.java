/*
 * Shows the Audio67957 track-info dialog with only the item's title and its URI as description. It
 * removes dialog 3 and clears the pending lookup references. It blanks artist, album, year and
 * stream summary, resets scroll, and sets showingTrackInfo before showing dialog 2.
 */
package com.teldelor.khaled;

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
      this.audio.trackInfoItem = null;
      this.audio.trackInfoTask = null;
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getUri();
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
