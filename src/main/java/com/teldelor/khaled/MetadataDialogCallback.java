package com.teldelor.khaled;

final class MetadataDialogCallback implements StreamMetadataListener {
    final Audio67936 audio;
    final AudioItem item;

    MetadataDialogCallback(Audio67936 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(StreamMetadata item) {
        // Dialog 3 is removed before dialog 2 is shown with the result.
        this.audio.removeDialog(3);
        this.audio.trackInfoItem = null;
        // A null result or the StreamMetadata.empty() instance still fills the dialog, with the item
        // name as the title and no details.
        if ((item == null) || (item == StreamMetadata.empty())) {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            if (item.getSongTitle().length() > 0) {
                // Example: name "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                this.audio.trackInfoTitle = (this.item.getTitle() + newLine + newLine + item.getSongTitle());
            } else {
                this.audio.trackInfoTitle = this.item.getTitle();
            }
            // Nonzero status reads online, zero offline; the details are five lines joined by the
            // system line separator.
            this.audio.trackInfoShoutcast = ((item.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline)) + newLine + this.audio
                            .getString(R.string.metadata_current_listeners, new Object[]{item.getCurrentListeners(), item.getUniqueListeners()}) + newLine + this.audio
                            .getString(R.string.metadata_peak_listeners, new Object[]{item.getPeakListeners()}) + newLine + this.audio
                            .getString(R.string.metadata_max_listeners, new Object[]{item.getMaxListeners()}) + newLine + this.audio
                            .getString(R.string.metadata_bitrate, new Object[]{item.getBitrate()}));
        }
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getUri();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.infoLoadTask = null;
        this.audio.showDialog(2);
    }
}
