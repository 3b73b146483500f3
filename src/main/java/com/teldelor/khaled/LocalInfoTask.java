package com.teldelor.khaled;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset (a local file path or a remote URI) with
 * MediaMetadataRetriever and delivers them on the main thread, as MetadataLoader does for assets.
 */
final class LocalInfoTask extends AsyncTask<String, Void, ItemInfo> implements TrackInfoTask {
    private ItemInfoListener listener;

    LocalInfoTask(ItemInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("/")) {
                retriever.setDataSource(uris[0]);
            } else {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new AudioMetadataBuilder()
                    .setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).build();
        } catch (RuntimeException e) {
            return ItemInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing was held
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(ItemInfo info) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
