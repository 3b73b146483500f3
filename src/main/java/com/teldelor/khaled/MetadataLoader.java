package com.teldelor.khaled;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask implements Cancellable {
    private MetadataListener listener;

    public MetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    protected final Object doInBackground(Object[] objArr) {
        AssetFileDescriptor[] descriptors = (AssetFileDescriptor[]) objArr;
        AudioMetadata info;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A null first descriptor gives empty metadata.
        if (descriptors[0] != null) {
            try {
                AssetFileDescriptor descriptor = descriptors[0];
                // Offset and length are needed because an asset descriptor can point into the
                // middle of a larger packaged file.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Metadata keys: 7 title, 2 artist (falling back to 13, album artist), 1 album, 8
                // year, 9 duration, 6 genre.
                info = new AudioMetadataBuilder().setTitle(retriever.extractMetadata(7)).setArtist(retriever.extractMetadata(2) != null ? retriever.extractMetadata(2) : retriever.extractMetadata(13)).setAlbum(retriever.extractMetadata(1)).setYear(retriever.extractMetadata(8)).setDuration(retriever.extractMetadata(9)).setGenre(retriever.extractMetadata(6)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                info = AudioMetadata.empty();

            } catch (RuntimeException e2) {
                e2.printStackTrace();
                info = AudioMetadata.empty();

            } finally {
                // Runs after success and after either caught failure.
                retriever.release();
            }
        } else {
            info = AudioMetadata.empty();

        }
        return info;
    }

    protected final void onCancelled() {
        this.listener = null;
    }

    protected final void onPostExecute(Object obj) {
        AudioMetadata info = (AudioMetadata) obj;
        // onCancelled also clears the listener; both checks keep a cancelled load from reporting.
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(info);
        }
    }
}
