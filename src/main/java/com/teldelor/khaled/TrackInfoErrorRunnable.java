/*
 * Ends a pending Audio67956 track info request the way the callbacks do: it removes dialog 3 and
 * clears the pending item and task. It then opens dialog 2 with only the item's title and URI and
 * every other field blank.
 */
package com.teldelor.khaled;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audio67956 audio67956, AudioItem audioitem)
    {
        audio = audio67956;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.pendingInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getUri();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio67956 audio;
    final AudioItem item;
}
