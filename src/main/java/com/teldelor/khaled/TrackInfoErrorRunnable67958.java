/*
 * Handles a failed track-info lookup on Audio67958 by dropping the progress dialog and the pending
 * lookup state, then showing the info dialog built from the item alone.
 */
package com.teldelor.khaled;

/**
 * Opens dialog 2 with only title and path; artist, album, year and the stream text are left empty.
 */
final class TrackInfoErrorRunnable67958
    implements Runnable
{

    TrackInfoErrorRunnable67958(Audio67958 audio67958, AudioItem audioitem)
    {
        audio = audio67958;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio67958.GETTING_TRACK_INFO_DIALOG);
        // Both the pending item and the task are cleared, so the screen keeps no lookup to resume
        // or cancel once the dialog is up.
        audio.trackInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getUri();
        // TrackInfoScrollRunnable scrolls to this offset, so zero makes the dialog open at its
        // top.
        audio.trackInfoScrollY = 0;
        // TrackInfoOkListener67958 sets this back to false when the dialog is closed.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio67958.TRACK_INFO_DIALOG);
    }

    final Audio67958 audio;
    final AudioItem item;
}
