package com.teldelor.khaled;

/**
 * Opens dialog 2 with only title and path; artist, album, year and the stream text are left empty.
 */
final class StreamTrackInfoUpdater
    implements Runnable
{

    StreamTrackInfoUpdater(Audio67950 audio67950, AudioItem audioitem)
    {
        audio = audio67950;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio67950.access$4400(audio);
        Audio67950.access$5100(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getUri();
        Audio67950.access$4800(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio67950 audio;
    final AudioItem item;
}
