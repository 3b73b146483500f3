/*
 * Runs the same tests once per playlist manager family, loading the class
 * Audio<number>_PlaylistManager for each number. Every request is an intent handed to
 * onHandleIntent by reflection, and each test checks the last broadcasts the manager sent.
 * callStatic reaches the manager's static playlist and status methods, which carry one of two
 * names. The class also holds startServer, the stub server other test classes start.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.StreamServer;

/** The four manager families: 67951 (as 67950), 67936 (as 67952), 67956 (as 67957) and 67958. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.teldelor.khaled.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives one full run of the test methods.
        return Arrays.asList(new Object[][] {{"67951"}, {"67936"}, {"67956"}, {"67958"}});
    }

    private final String number;
    private final Class<? extends IntentService> type;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String number) throws Exception {
        this.number = number;
        // asSubclass throws ClassCastException if the loaded manager is not an IntentService.
        this.type = Class.forName("com.teldelor.khaled.Audio" + number + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /** Starts the stub server on the port the track data names, unless it already runs. */
    @BeforeClass
    public static void startServer() throws Exception {
        try {
            // 8765 is the port the track URLs name; a BindException means a server already listens
            // there and is ignored.
            new StreamServer(8765).start();
        } catch (BindException alreadyRunning) {
            // started by an earlier test class or sandbox
        }
    }

    private Intent request(String action) {
        // The action string embeds the family number, and the context and class make the intent
        // explicit.
        return new Intent("com.teldelor.khaled.Audio" + number + ".PlaylistManager.action." + action, null, app, type);
    }

    private IntentService handle(IntentService service, Intent intent) throws Exception {
        // The method is looked up on IntentService, and invoking it runs the manager's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        return service;
    }

    private IntentService handle(Intent intent) throws Exception {
        return handle(Robolectric.buildIntentService(type, intent).create().get(), intent);
    }

    /**
     * Takes the first declared method with either name, without checking parameter types, and
     * calls it as a static method; NoSuchMethodException if neither name exists.
     */
    private Object callStatic(String name, String otherName, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) || method.getName().equals(otherName)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing has been broadcast.
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String name) {
        return "com.teldelor.khaled.Audio" + number + ".PlaylistManager.broadcast." + name;
    }

    private Intent expandRequest() throws Exception {
        // Sets a current playlist that names only the folder, which the expand request then fills
        // with tracks.
        callStatic("setCurrentPlaylist", "setPlaylist",
                new PlaylistExpander(app).setPath("Audio67958/playlist_486698_503402_67958").build());
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio67958_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio67958_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio67958_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio67958_track_types)
                .putExtra(EXTRA + "FILENAME", "test_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist current() throws Exception {
        return (Playlist) callStatic("getCurrentPlaylist", "getPlaylist");
    }

    private Intent load(long maxAge) {
        // The maximum age is in milliseconds; 86400000 is one day.
        return request("LOAD").putExtra(EXTRA + "FILENAME", "test_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        handle(load(86400000L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndLoadGivesTheSamePlaylistBackFresh() throws Exception {
        handle(expandRequest());
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        Playlist expanded = current();
        assertEquals(6, expanded.size());
        assertEquals("Second remote tone", expanded.getItem(4).getTitle());
        assertTrue(expanded.getItem(5).getType().isLiveStream());
        assertEquals("Audio67958/playlist_486698_503402_67958", expanded.getFolder());

        // Clearing the current playlist makes LOAD rebuild it from the saved file.
        callStatic("setCurrentPlaylist", "setPlaylist", (Playlist) null);
        handle(load(86400000L));
        assertEquals(broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
        assertTrue(current().matches(expanded));
        assertEquals(PlaylistStatus.FRESH, callStatic("readStatus", "readStatus", app));
    }

    @Test
    public void anOldFileIsStale() throws Exception {
        handle(expandRequest());
        // Sleeping 5 ms then loading with a 1 ms maximum age makes the saved file older than
        // allowed, which gives STALE.
        Thread.sleep(5);
        handle(load(1));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        Intent expand = expandRequest();
        IntentService service = Robolectric.buildIntentService(type, expand).create().get();
        // CANCEL goes through onStartCommand before the expand is handled, so the expansion ends
        // with ERROR and CANCELLED_EXPANDING.
        service.onStartCommand(request("CANCEL"), 0, 1);
        handle(service, expand);
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }
}
