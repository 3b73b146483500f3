/*
 * Builds the Audio67958 track-info dialog text from stream metadata for one AudioItem. It removes
 * the getting-info dialog and clears the pending item. It composes a title and a listener summary,
 * blanks artist, album and year, and shows the track-info dialog with the item's URI as
 * description.
 */
package com.teldelor.khaled;

final class StreamInfoCallback67958 implements StreamMetadataListener {
   final Audio67958 audio;
   final AudioItem item;
   StreamInfoCallback67958(Audio67958 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      this.audio.removeDialog(Audio67958.GETTING_TRACK_INFO_DIALOG);
      this.audio.trackInfoItem = null;
      // A null result, or the shared empty instance compared by reference, gives the plain item
      // title and an empty summary.
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // A song title is added only when non-empty, after two separators. For example, "Jazz FM"
         // and "Blue" become "Jazz FM", a blank line, then "Blue".
         if (metadata.getSongTitle().length() > 0) {
            this.audio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         } else {
            this.audio.trackInfoTitle = this.item.getTitle();
         }

         // The summary has five lines: online when status is nonzero, otherwise offline, then
         // current with unique listeners, peak, max and bitrate. They are joined by the platform
         // separator with no trailing one.
         this.audio.trackInfoShoutcast = new StringBuilder()
               .append(metadata.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online)
               : this.audio.getString(R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
               metadata.getUniqueListeners())).append(lineSeparator)
               .append(this.audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
               .append(this.audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
               .append(this.audio.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
      } else {
         this.audio.trackInfoTitle = this.item.getTitle();
         this.audio.trackInfoShoutcast = "";
      }

      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoDescription = this.item.getUri();
      this.audio.trackInfoScrollY = 0;
      // showingTrackInfo and all fields are set before showDialog so the dialog builds from
      // complete data.
      this.audio.showingTrackInfo = true;
      // Clearing trackInfoTask marks the lookup as finished before the dialog appears.
      this.audio.trackInfoTask = null;
      this.audio.showDialog(Audio67958.TRACK_INFO_DIALOG);
   }
}
