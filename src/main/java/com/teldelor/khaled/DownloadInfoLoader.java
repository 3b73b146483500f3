/*
 * Takes one stream URI in the background, fetches the status page beside it and turns the
 * comma-separated body into a StreamMetadata for the listener given at construction. Any failure,
 * including a missing tag or a non-numeric field, gives the empty metadata instead of an
 * exception. Cancelling drops the listener, so a late result is discarded.
 */
package com.teldelor.khaled;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server in the SHOUTcast 7.html form,
 * "&lt;body&gt;CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE&lt;/body&gt;", at /7.html on the
 * stream's host and port, and delivers it on the main thread; StreamMetadata.empty() when it
 * can't be had.
 */
final class DownloadInfoLoader extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {
    private StreamMetadataListener listener;

    DownloadInfoLoader(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            // Only the scheme and the encoded authority (host and port) are kept, so the path and
            // query of the stream URI are dropped and the page is always read from the server
            // root.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            // SHOUTcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                String text = page.toString("UTF-8");
                // The 6 skips the length of "<body>". When either tag is missing, indexOf gives -1
                // and substring throws; that RuntimeException reaches the catch below and yields
                // the empty metadata.
                String body = text.substring(text.indexOf("<body>") + 6, text.indexOf("</body>"));
                // The limit of 7 keeps commas inside the song title: a body "5,1,9,32,4,128,A, B"
                // gives six numbers and the title "A, B".
                String[] fields = body.split(",", 7);
                return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                        fields.length > 6 ? fields[6] : "");
            } finally {
                // Disconnecting in finally releases the connection whether parsing succeeds or
                // throws.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onCancelled() {
        // Releases the listener so a cancelled task keeps no reference to it.
        listener = null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onMetadata(metadata);
        }
    }
}
