/*
 * Turns a stream metadata result for one playlist item into the activity's track-info fields, then
 * replaces dialog 3 with dialog 2. The title gains the song title when one is present, and the
 * detail block lists online state, listener counts and bitrate. Artist, album and year are
 * blanked, and the description holds the item URI.
 */
package com.teldelor.khaled;

final class MetadataDialogCallback implements StreamMetadataListener {
    final Audio67936 audio;
    final AudioItem item;

    MetadataDialogCallback(Audio67936 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(StreamMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.trackInfoItem = null;
        // A null result or the StreamMetadata.empty() instance still fills the dialog, with the item
        // name as the title and no details.
        if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
        } else {
            // For item "Radio X" and song "Tune" the title is "Radio X", two separators, then
            // "Tune", which leaves a blank line between them.
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.audio.trackInfoTitle = (this.item.getTitle() + newLine + newLine + metadata.getSongTitle());
            } else {
                this.audio.trackInfoTitle = this.item.getTitle();
            }
            // A nonzero status counts as online; each following line is a formatted resource
            // string, joined by the platform line separator.
            this.audio.trackInfoShoutcast = ((metadata.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline)) + newLine + this.audio
                            .getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newLine + this.audio
                            .getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newLine + this.audio
                            .getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newLine + this.audio
                            .getString(R.string.metadata_bitrate, metadata.getBitrate()));
        }
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getUri();
        // Reset so the dialog opens scrolled to the top; the reference to the load task is dropped
        // as well.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.infoLoadTask = null;
        this.audio.showDialog(2);
    }
}
