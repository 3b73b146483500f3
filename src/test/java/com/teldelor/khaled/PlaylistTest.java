/*
 * Tests Playlist as PlaylistExpander builds it, either from four parallel resource arrays or from
 * four literal string arrays. It covers item access and bounds, moving next and previous under
 * each repeat mode, shuffle coverage and restoring the list order, lookups and equality, AudioItem
 * parceling, and whether a playlist can expand. Each test builds fresh playlists through the two
 * helpers, so a current index, repeat mode or play order set in one test never reaches another.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application, used both to resolve the array resource ids and as the context
     * Playlist.isExpandable reads them from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four int arguments are resource ids of parallel arrays: files, titles, descriptions and
     * types. If the types array holds a name the expander can't parse, build returns null, as
     * unknownTrackTypeFailsTheBuild expects.
     */
    private Playlist build(int files, int titles, int descriptions, int types) {
        return new PlaylistExpander(context).setPath("Audio67936/playlist_486698_503402_67936")
                .setTracks(context, files, titles, descriptions, types)
                .setLoadPolicy(LoadPolicy.AUTOMATIC).setPlayOrder(PlayOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setOwnerClass("Owner").build();
    }

    /**
     * Four items whose positions every assertion relies on: 0 is an asset, 1 a file on the local
     * server, 2 a live stream, 3 another asset. No current item is set.
     */
    private Playlist remoteTracks() {
        return new PlaylistExpander(context).setPath("Audio67958/playlist_486698_503402_67958")
                .setTracks(new String[] {"tone_a.wav", "http://localhost:8765/tracks/remote_tone.wav", "http://localhost:8765/stream", "b.wav"},
                        new String[] {"Tone A", "Remote", "Live", "B"}, new String[] {"", "", "", ""},
                        new String[] {"asset", "file", "stream", "asset"}).build();
    }

    @Test
    public void buildsItemsFromTheFourArrays() {
        Playlist fromResources = build(R.array.Audio67936_track_files, R.array.Audio67936_track_titles,
                R.array.Audio67936_track_descriptions, R.array.Audio67936_track_types);
        assertEquals(2, fromResources.size());
        assertEquals("Audio67936/playlist_486698_503402_67936", fromResources.getFolder());
        // Index 1 of the Audio67936 arrays is the second bundled tone; the title and description
        // come from the matching rows of the other arrays.
        AudioItem asset = fromResources.getItem(1);
        assertEquals("tone_b.wav", asset.getUri());
        assertEquals("Tone B", asset.getTitle());
        assertEquals("Second bundled tone", asset.getDescription());
        assertTrue(asset.isAsset());
        Playlist playlist = remoteTracks();
        // A remote file may be cached, but the live stream at index 2 may not, because its type
        // reports a live stream.
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(2).getType().isLiveStream());
        assertFalse(playlist.getItem(2).isCacheable());
        // With four items the valid indices are 0 to 3; both 4 and -1 give null rather than
        // throwing.
        assertNull(playlist.getItem(4));
        assertNull(playlist.getItem(-1));
        // A new playlist has no current item, which is shown as -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void unknownTrackTypeFailsTheBuild() {
        // The titles array is passed in the types slot, so every type name is unknown and build
        // must return null rather than throw.
        assertNull(build(R.array.Audio67936_track_files, R.array.Audio67936_track_titles,
                R.array.Audio67936_track_descriptions, R.array.Audio67936_track_titles));
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = remoteTracks();
        // From -1, a manual next goes to index 0.
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        // At the last index with repeat OFF, a completion does not advance, and the index stays at
        // 3.
        assertFalse(playlist.moveToNext(AdvanceReason.COMPLETION));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps forward from 3 to 0, and previous then wraps back from 0 to 3.
        assertTrue(playlist.moveToNext(AdvanceReason.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 3 on COMPLETION, but a MANUAL next still moves from 1 to 2, so
        // it holds only for completions.
        assertTrue(playlist.moveToNext(AdvanceReason.COMPLETION));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at index 0 does not wrap and leaves the index at 0.
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryItemOnceAndSequentialRestoresListOrder() {
        Playlist playlist = remoteTracks();
        playlist.setPlayOrder(PlayOrder.SHUFFLE);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        // moveToNext returns false once the shuffled order is used up, which ends the loop; add
        // returns false only if an index comes twice.
        while (playlist.moveToNext(AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, visited.size());
        // Going back to SEQUENTIAL must restore list order: it is compared with a freshly built
        // playlist, and next from 1 gives 2.
        playlist.setPlayOrder(PlayOrder.SEQUENTIAL);
        assertTrue(playlist.hasSameOrder(remoteTracks()));
        playlist.setCurrentIndex(1);
        playlist.moveToNext(AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void lookupsAndComparisons() {
        Playlist playlist = remoteTracks();
        Playlist copy = remoteTracks();
        // The item comes from a separately built playlist, so indexOf has to match by value and
        // not by reference.
        assertEquals(2, playlist.indexOf(copy.getItem(2)));
        assertEquals(1, playlist.indexOfUri("http://localhost:8765/tracks/remote_tone.wav"));
        assertEquals(-1, playlist.indexOfUri("missing.wav"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // The two builds hold equal content, so matches is true, but isIdenticalTo is false for
        // them, so it is the stricter check.
        assertTrue(playlist.matches(copy));
        assertFalse(playlist.isIdenticalTo(copy));
        assertFalse(playlist.matches(null));
        // A playlist built from the Audio67936 arrays holds different items, so it does not match.
        assertFalse(playlist.matches(build(R.array.Audio67936_track_files, R.array.Audio67936_track_titles,
                R.array.Audio67936_track_descriptions, R.array.Audio67936_track_types)));
        // isSame counts two nulls as the same item, but null and a real item as different.
        assertTrue(AudioItem.isSame(null, null));
        assertFalse(AudioItem.isSame(playlist.getItem(0), null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // The last constructor argument is what getYear returns after the round trip.
        AudioItem item = new AudioItem("u.wav", "T", "D", AudioItem.Type.FILE, "A", "B", "1999");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds to the start before reading; otherwise the read would begin after the written
        // data.
        parcel.setDataPosition(0);
        // The class loader is passed so the parcel can find AudioItem's creator.
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.isSame(item, back));
        assertEquals("T", back.getTitle());
        assertEquals("D", back.getDescription());
        assertEquals("1999", back.getYear());
        // Gives the parcel back to Android's pool once the checks are done.
        parcel.recycle();
    }

    @Test
    public void onlyAPlaylistEntryMakesThePlaylistExpandable() {
        // The test name says only a playlist-type entry among the types makes a playlist
        // expandable: Audio67958 has one and Audio67936 doesn't.
        assertTrue(Playlist.isExpandable(context, R.array.Audio67958_track_types, R.array.Audio67958_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio67936_track_types, R.array.Audio67936_track_files));
    }
}
