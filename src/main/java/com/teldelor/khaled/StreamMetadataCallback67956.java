/*
 * Receives a live stream's status for an Audio67956 track info request, fills the activity's track
 * info fields from it, then shows dialog 2. It first removes dialog 3 and clears the pending item.
 * A null or empty result leaves only the item's title and URI.
 */
package com.teldelor.khaled;

final class StreamMetadataCallback67956
    implements StreamMetadataListener
{

    StreamMetadataCallback67956(Audio67956 audio67956, AudioItem audioitem)
    {
        audio = audio67956;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.removeDialog(3);
        audio.pendingInfoItem = null;
        // The empty instance is compared by identity, since StreamMetadata.empty() always returns
        // one shared object.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // A nonempty song title goes under the item title after a blank line: the title, two
            // line separators, then the song.
            if(metadata.getSongTitle().length() > 0)
                audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                audio.trackInfoTitle = item.getTitle();
            // The status line reads online for any nonzero status. It is followed on separate
            // lines by current and unique listeners, peak, maximum and bitrate.
            audio.trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
                .append(lineSeparator)
                .append(audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
                .append(lineSeparator)
                .append(audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                .append(lineSeparator)
                .append(audio.getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
        } else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked in both branches, so nothing from an earlier track
        // stays.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getUri();
        // Resets the offset that ScrollRunnable scrolls to, so the new info opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }

    final Audio67956 audio;
    final AudioItem item;
}
