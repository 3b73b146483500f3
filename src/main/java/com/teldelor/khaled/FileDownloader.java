/*
 * Queues download requests on a single worker thread, so files come down one after another, and
 * tracks their URIs in two synchronized sets shared by the main thread and the worker. pending
 * holds URIs that are queued or in progress, and a second request for one of them is dropped;
 * cancelled marks those the main thread wants stopped, and the copy loop checks it between
 * buffers. Each finished job clears both entries and calls stopSelf with its own start id.
 */
package com.teldelor.khaled;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time, writing to TO_PATH.part and
 * renaming it when complete. Reports DOWNLOADING, DOWNLOADED, CANCELLED and ERROR by the
 * com.teldelor.khaled.FileDownloader.broadcast.* broadcasts; action
 * com.teldelor.khaled.FileDownloader.action.CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.teldelor.khaled.extra.";
    private static final String BROADCAST = "com.teldelor.khaled.FileDownloader.broadcast.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent carries no request and is ignored.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.teldelor.khaled.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a URI that is not pending is ignored, so it cannot mark a later request
            // for the same URI as cancelled.
            if (pending.contains(uri)) {
                cancelled.add(uri);
            }
        } else if (uri != null && pending.add(uri)) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Clearing both sets after the job lets the same URI be requested again and
                    // keeps an old cancel from stopping a later download.
                    pending.remove(uri);
                    cancelled.remove(uri);
                    // stopSelf with this start id stops the service only if no newer start command
                    // has come in, so queued jobs keep it alive.
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Marking every pending URI cancelled makes the running copy loop stop at its next read;
        // shutdown still lets already queued jobs run.
        cancelled.addAll(pending);
        worker.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = request.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        File target = new File(toPath);
        // Without OVERWRITE an existing target counts as done and is reported as DOWNLOADED with
        // no network access.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoplay), uri);
            return;
        }
        // Bytes go to a .part file so TO_PATH never holds a half-written download; only a complete
        // copy is renamed onto it.
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                String type = connection.getContentType();
                // Only the media type before any parameters is compared, so "text/html;
                // charset=UTF-8" is checked as "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type + " for " + uri);
                }
                // DOWNLOADING is sent only after the status and content-type checks pass, before
                // any bytes are written.
                send(new Intent(BROADCAST + "DOWNLOADING").putExtra(EXTRA + "TO_PATH", toPath), uri);
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Cancellation is polled once per 8 KB buffer, so a cancel takes effect at
                        // the next read.
                        if (cancelled.contains(uri)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // A cancelled copy is deleted rather than renamed, even if every byte had arrived.
            if (cancelled.contains(uri)) {
                part.delete();
                send(new Intent(BROADCAST + "CANCELLED"), uri);
            } else if (part.renameTo(target)) {
                send(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoplay), uri);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // Every failure removes the partial file; String.valueOf turns a null message into the
            // text "null".
            part.delete();
            send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())), uri);
        }
    }

    private void send(Intent intent, String uri) {
        // setPackage keeps the broadcast inside this app, and every broadcast carries FROM_URI so
        // receivers can match it to their entry.
        sendBroadcast(intent.putExtra(EXTRA + "FROM_URI", uri).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
