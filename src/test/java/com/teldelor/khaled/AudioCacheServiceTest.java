/*
 * Tests AudioCacheService under Robolectric against the stub server at localhost:8765, which
 * startServer brings up before each test. The helpers share one flow: loadedCache points the
 * service at a cache data file, command sends it an action intent, and both then call
 * runStartedServices, which takes each service intent the code started and runs its handler on the
 * test thread. The tests cover downloading, saving and reloading the cache and playing from it,
 * deleting, a missing file and cancelling a download.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The download test expects the stub server to serve this file as 8044 bytes.
     */
    private static final String TRACK = "http://localhost:8765/tracks/remote_tone.wav";
    private static final String EXTRA = "com.teldelor.khaled.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // startServer ignores a BindException, so running it before every test is harmless once
        // the server is up.
        PlaylistManagerTest.startServer();
    }

    /** Runs the services the cache service started, as the system would, on this thread. */
    private void runStartedServices() throws Exception {
        // Loops until the queue is empty, so services started by a service that just ran are
        // handled too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
            // FileDownloader is driven through its download method and every other service through
            // onHandleIntent; setAccessible lets reflection call them even when they are not
            // public.
            Method run = type == FileDownloader.class ? type.getDeclaredMethod("download", Intent.class)
                    : type.getDeclaredMethod("onHandleIntent", Intent.class);
            run.setAccessible(true);
            run.invoke(service, intent);
            // Idling after each service lets its broadcasts and posted callbacks run before the
            // next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AudioCacheService loadedCache() throws Exception {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        cache.switchCache("Audio67958_cache.dat");
        runStartedServices();
        return cache;
    }

    private void command(AudioCacheService cache, String action, String uri) throws Exception {
        // The action name is the common prefix plus the given suffix, and the URI travels in the
        // FROM_URI extra.
        cache.onStartCommand(new Intent("com.teldelor.khaled.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        runStartedServices();
    }

    /**
     * Returns null when no broadcast matches, so a test that reads an extra from the result fails
     * with a NullPointerException.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadIsCachedSavedReloadedAndPlayedFromTheFile() throws Exception {
        AudioCacheService cache = loadedCache();
        command(cache, "DOWNLOAD", TRACK);
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheItemState.DOWNLOADED, cache.getStatus(TRACK));
        String path = cache.getPath(TRACK);
        assertEquals(8044, new File(path).length());
        // Destroying the service and running what it started lets it write its data file before a
        // fresh instance reads it.
        cache.onDestroy();
        runStartedServices();

        AudioCacheService reloaded = loadedCache();
        assertTrue(reloaded.isCached(TRACK));
        // The reloaded entry must point at the same file, which proves the entry came back from
        // the data file.
        assertEquals(path, reloaded.getPath(TRACK));

        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), new ServiceBinder(reloaded));
        // The shadow player only plays sources it has media info for, so the cached path is
        // registered as a one-second track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(reloaded.getPath(TRACK)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.setupService(AudioService.class);
        shadowOf(Looper.getMainLooper()).idle();
        player.setPlaylist(new PlaylistExpander(app).setPath("remote").setTracks(new String[] {TRACK},
                new String[] {"Remote"}, new String[] {""}, new String[] {"file"}).build());
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // Not streaming shows the player took the cached file from the bound cache service instead
        // of the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        AudioCacheService cache = loadedCache();
        command(cache, "DOWNLOAD", TRACK);
        File file = new File(cache.getPath(TRACK));
        command(cache, "DELETE", TRACK);
        // Deletion completes outside the test's direct calls, so this polls up to 100 times at 20
        // ms, about 2 seconds, idling the main looper each time.
        for (int i = 0; i < 100 && cache.isCached(TRACK); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(cache.isCached(TRACK));
        assertFalse(file.exists());
        assertEquals(file.getPath(), lastBroadcast("com.teldelor.khaled.AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aMissingTrackReportsAnErrorAndCachesNothing() throws Exception {
        AudioCacheService cache = loadedCache();
        String missing = "http://localhost:8765/tracks/missing.mp3";
        command(cache, "DOWNLOAD", missing);
        assertFalse(cache.isCached(missing));
        assertEquals(CacheItemState.ERROR, cache.getStatus(missing));
        // getPath still gives a path for a failed entry, but no file may exist there.
        assertFalse(new File(cache.getPath(missing)).exists());
        Intent error = lastBroadcast("com.teldelor.khaled.AudioCache.broadcast.ERROR");
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
        File target = new File(app.getFilesDir(), "stream.wav");
        // Here the downloader is reached through onStartCommand instead of being run directly, so
        // the test waits up to 250 times 20 ms, 5 seconds, for the DOWNLOADING broadcast before it
        // cancels.
        downloader.onStartCommand(new Intent().putExtra(EXTRA + "FROM_URI", "http://localhost:8765/stream")
                .putExtra(EXTRA + "TO_PATH", target.getPath()), 0, 1);
        for (int i = 0; i < 250 && lastBroadcast("com.teldelor.khaled.FileDownloader.broadcast.DOWNLOADING") == null; i++) {
            Thread.sleep(20);
        }
        downloader.onStartCommand(new Intent("com.teldelor.khaled.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", "http://localhost:8765/stream"), 0, 2);
        for (int i = 0; i < 250 && lastBroadcast("com.teldelor.khaled.FileDownloader.broadcast.CANCELLED") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("http://localhost:8765/stream", lastBroadcast("com.teldelor.khaled.FileDownloader.broadcast.CANCELLED")
                .getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(target.exists());
        // Both the finished file and its .part file must be missing after a cancel.
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
