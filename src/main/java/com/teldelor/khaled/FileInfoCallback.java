/*
 * Takes a track's tags and replaces the loading dialog with the track info dialog. It fills the
 * screen's trackInfo fields, using empty strings when no tags arrived, and the item's title and
 * URI.
 */
package com.teldelor.khaled;

final class FileInfoCallback
    implements ItemInfoListener
{

    FileInfoCallback(Audio67958 audio67958, AudioItem audioitem)
    {
        audio = audio67958;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(ItemInfo iteminfo)
    {
        audio.removeDialog(Audio67958.GETTING_TRACK_INFO_DIALOG);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        if(iteminfo != null)
        {
            audio.trackInfoArtist = iteminfo.getArtist();
            audio.trackInfoAlbum = iteminfo.getAlbum();
            audio.trackInfoYear = iteminfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getUri();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // With trackInfoTask cleared, GettingTrackInfoCancelListener finds no pending fetch and
        // does nothing.
        audio.trackInfoTask = null;
        audio.showDialog(Audio67958.TRACK_INFO_DIALOG);
    }

    final Audio67958 audio;
    final AudioItem item;
}
