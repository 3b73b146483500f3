package com.teldelor.khaled;

/**
 * Builds the track-info text for a stream from its metadata and opens dialog 2; artist, album and
 * year are always cleared.
 */
final class CacheDownloadCallback
    implements StreamMetadataListener
{

    CacheDownloadCallback(Audio67956 audio67956, AudioItem audioitem)
    {
        audio = audio67956;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        audio.removeDialog(3);
        audio.pendingInfoItem = null;
        // Both null and the StreamMetadata.empty() instance, compared by identity, fall back to
        // the item title alone.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            String s = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after a blank line, e.g.
            // "Station", "", "Song".
            if(streammetadata.getSongTitle().length() > 0)
                audio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            else
                audio.trackInfoTitle = item.getTitle();
            // Status 0 picks the offline text and any other value the online text; the listener,
            // peak, max and bitrate lines follow, each after a line separator.
            audio.trackInfoShoutcast = (new StringBuilder()).append(streammetadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)).append(s).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            })).append(s).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            })).append(s).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            })).append(s).append(audio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        } else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getUri();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }

    final Audio67956 audio;
    final AudioItem item;
}
