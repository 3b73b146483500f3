/*
 * Receives file tag info for one AudioItem and presents it in the Audio67957 track-info dialog. It
 * removes dialog 3, clears the pending lookup references, fills the trackInfo fields and then
 * shows dialog 2.
 */
package com.teldelor.khaled;

final class FileInfoCallback67957 implements ItemInfoListener {
   final Audio67957 audio;
   final AudioItem item;
   FileInfoCallback67957(Audio67957 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(ItemInfo info) {
      this.audio.removeDialog(3);
      this.audio.trackInfoItem = null;
      this.audio.trackInfoTitle = this.item.getTitle();
      // A null info gives empty strings for artist, album and year, so the dialog shows blank text
      // instead of leftovers from an earlier item.
      if (info != null) {
         this.audio.trackInfoArtist = info.getArtist();
         this.audio.trackInfoAlbum = info.getAlbum();
         this.audio.trackInfoYear = info.getYear();
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      // The item's URI fills the description slot, and scroll resets to the top for the new
      // content.
      this.audio.trackInfoDescription = this.item.getUri();
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.trackInfoTask = null;
      // All fields and showingTrackInfo are set before showDialog, so the dialog sees the complete
      // data.
      this.audio.showDialog(2);
   }
}
