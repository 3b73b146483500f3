/*
 * Background task that reads tags from an asset file descriptor with MediaMetadataRetriever and
 * hands an ItemInfo to the listener on the UI thread. A null descriptor or any failure while
 * reading yields ItemInfo.empty(). Cancellation drops the listener so that no result is delivered.
 */
package com.teldelor.khaled;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask implements TrackInfoTask {
    private ItemInfoListener listener;

    public MetadataLoader(ItemInfoListener listener) {
        this.listener = listener;
    }

    protected final Object doInBackground(Object[] objArr) {
        // A single descriptor passed to the raw type arrives in an Object[], so the element is cast,
        // not the array.
        AssetFileDescriptor descriptor = (AssetFileDescriptor) objArr[0];
        ItemInfo info;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (descriptor != null) {
            try {
                // Offset and length restrict reading to the asset's slice of the file behind the
                // descriptor.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The artist falls back to a second key when the first returns null; the other
                // fields pass through as returned, which may be null.
                info = new AudioMetadataBuilder().setTitle(retriever.extractMetadata(7)).setArtist(retriever.extractMetadata(2) != null ? retriever.extractMetadata(2) : retriever.extractMetadata(13)).setAlbum(retriever.extractMetadata(1)).setYear(retriever.extractMetadata(8)).setDuration(retriever.extractMetadata(9)).setGenre(retriever.extractMetadata(6)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                info = ItemInfo.empty();

            } catch (RuntimeException e2) {
                e2.printStackTrace();
                info = ItemInfo.empty();

            } finally {
                // Placed in finally so the retriever is released on both success and failure.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            info = ItemInfo.empty();

        }
        return info;
    }

    protected final void onCancelled() {
        this.listener = null;
    }

    protected final void onPostExecute(Object obj) {
        ItemInfo info = (ItemInfo) obj;
        // Both checks guard delivery: a cancelled task or a cleared listener gets nothing.
        if (!isCancelled() && this.listener != null) {
            this.listener.onTrackInfo(info);
        }
    }
}
