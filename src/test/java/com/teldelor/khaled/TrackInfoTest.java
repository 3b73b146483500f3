/*
 * Runs the three metadata tasks: MetadataLoader on an asset descriptor, LocalInfoTask on a file
 * path and DownloadInfoLoader on the server's stream URL. ShadowMediaMetadataRetriever is given
 * tags or exceptions per data source, and each task hands its result to a callback that stores it
 * in an AtomicReference. deliver waits for the task and then idles the main looper before reading
 * that reference.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * get waits for the background work; the idle then lets a callback delivered on the main
     * thread run, so the reference holds the result when it is read.
     */
    private static <T> T deliver(AsyncTask<?, ?, ?> task, AtomicReference<T> result) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /**
     * The shadow returns these tags only for a data source equal to the one the code under test
     * sets.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void metadataLoaderReadsAnAssetPassedAlone() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio67936/playlist_486698_503402_67936/tone_a.wav");
        // The source is built from the descriptor, start offset and length, the same three values
        // an asset descriptor gives a retriever.
        tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        AtomicReference<ItemInfo> result = new AtomicReference<ItemInfo>();
        // The raw type lets execute take an AssetFileDescriptor without a generic check, which is
        // why unchecked warnings are suppressed.
        AsyncTask raw = new MetadataLoader(result::set);
        ItemInfo info = deliver(raw.execute(asset), result);
        assertEquals("Artist", info.getArtist());
        assertEquals("Album", info.getAlbum());
        assertEquals("1999", info.getYear());
    }

    @Test
    public void localInfoTaskReadsAFileAndGivesEmptyForAnUnreadableOne() throws Exception {
        tag(DataSource.toDataSource("/cache/tone.wav"));
        AtomicReference<ItemInfo> result = new AtomicReference<ItemInfo>();
        assertEquals("1999", deliver(new LocalInfoTask(result::set).execute("/cache/tone.wav"), result).getYear());
        // setDataSource for bad.wav now throws, and the task must return the shared
        // ItemInfo.empty() instance, checked with assertSame.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/cache/bad.wav"), new IllegalArgumentException());
        assertSame(ItemInfo.empty(), deliver(new LocalInfoTask(result::set).execute("/cache/bad.wav"), result));
    }

    @Test
    public void downloadInfoLoaderReadsTheStubsStatusAndGivesEmptyWhenClosed() throws Exception {
        PlaylistManagerTest.startServer();
        // Holding one stream connection open and reading a byte from it means the server counts
        // one current and one unique listener when its status is read.
        try (InputStream listening = new URL("http://localhost:8765/stream").openStream()) {
            listening.read();
            AtomicReference<StreamMetadata> result = new AtomicReference<StreamMetadata>();
            StreamMetadata status = deliver(new DownloadInfoLoader(result::set).execute("http://localhost:8765/stream"), result);
            assertEquals(1, status.getStatus());
            assertEquals(1, status.getCurrentListeners());
            assertEquals(1, status.getUniqueListeners());
            assertEquals(32, status.getMaxListeners());
            // 64 is the server's 8000 one-byte samples per second, 8000 × 8 / 1000 = 64 kbit/s.
            assertEquals(64, status.getBitrate());
            assertEquals("Endless tone", status.getSongTitle());
            // Nothing listens on port 1, so the lookup fails and the task must give the shared
            // StreamMetadata.empty() instance.
            assertSame(StreamMetadata.empty(), deliver(new DownloadInfoLoader(result::set).execute("http://localhost:1/stream"), result));
        }
    }
}
