/*
 * Tests AudioService playback under Robolectric with shadow media players. setUp makes every
 * source a one-second track except BROKEN, builds a playlist from the Audio67936 resource arrays
 * and applies it to the service. command sends an action with a track index and idles the main
 * looper so the resulting broadcasts are sent; states lists the STATE extras of STATE_CHANGED
 * broadcasts in the order sent, and last finds the newest broadcast of an action. The ringtone
 * tests run SetRingtoneService directly and check the copied file, the system setting and the
 * broadcasts.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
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
public class AudioServiceTest {
    private static final String BROADCAST = "com.teldelor.khaled.broadcast.";
    /**
     * Port 1 on localhost; the media info provider returns null for this source, so the shadow
     * player cannot prepare it.
     */
    private static final String BROKEN = "http://localhost:1/broken.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source is a one-second track except the one named "broken".
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BROKEN))
                ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.setupService(AudioService.class);
        playlist = new PlaylistExpander(app).setPath("Audio67936/playlist_486698_503402_67936")
                .setTracks(app, R.array.Audio67936_track_files, R.array.Audio67936_track_titles,
                        R.array.Audio67936_track_descriptions, R.array.Audio67936_track_types).build();
        service.setPlaylist(playlist);
        // The playlist is both set and applied before any command is sent.
        service.applyPlaylist();
    }

    private void command(String action, int index) {
        // Tests pass -1 for pause, next and previous and for resuming, where no track is chosen.
        service.onStartCommand(new Intent(action).putExtra("com.teldelor.khaled.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.teldelor.khaled.extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playingAnAssetBroadcastsPreparingPlayingAndTheTitle() {
        command(service.getPlayAction(), 1);
        // One Preparing then one Playing, in that order, with no other state change.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.teldelor.khaled.extra.NOW_PLAYING_TEXT"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
        // 1000 is the length the media info provider gives every working source.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        command(service.getPlayAction(), 0);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), -1);
        // Resuming after a pause goes straight to Playing with no second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), -1);
        assertEquals("Tone B", service.getCurrentItem().getTitle());
        command(service.getPreviousAction(), -1);
        assertEquals("Tone A", service.getCurrentItem().getTitle());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Each idleFor of 1100 ms lets a one-second track finish. ONE_TRACK replays index 1;
        // ALL_TRACKS then wraps from 1 to 0, so index 1 is the last track; OFF moves 0 to 1; and
        // the next completion, with no track after 1, stops playback.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void seekToBroadcastsThePosition() {
        command(service.getPlayAction(), 0);
        service.seekTo(500);
        // The default of -1 makes the assertion fail if the broadcast lacks the position extra.
        assertEquals(500, last("POSITION_CHANGED").getIntExtra("com.teldelor.khaled.extra.SEEK_POSITION", -1));
    }

    @Test
    public void aTrackThatFailsBroadcastsAnError() {
        Playlist broken = new PlaylistExpander(app).setPath("remote").setTracks(new String[] {BROKEN},
                new String[] {"Broken"}, new String[] {""}, new String[] {"file"}).build();
        service.setPlaylist(broken);
        command(service.getPlayAction(), 0);
        // The error text is the unable_to_play string formatted with the track's title.
        assertEquals(app.getString(R.string.unable_to_play, "Broken"),
                last("ERROR").getStringExtra("com.teldelor.khaled.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    private Intent ringtone(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder())
                .putExtra("com.teldelor.khaled.SetRingtoneService.RINGTONE_TYPE", type);
    }

    private void setRingtone(Intent intent) throws Exception {
        SetRingtoneService ringtones = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        // onHandleIntent is protected, so reflection calls it on a service built with the same
        // intent.
        java.lang.reflect.Method handle = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(ringtones, intent);
    }

    @Test
    public void setRingtoneCopiesTheTrackAndSetsIt() throws Exception {
        setRingtone(ringtone(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION));
        // The copy goes to the public Notifications directory under the track's file name; more
        // than 1000 bytes shows real data was copied.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
        assertTrue(copy.length() > 1000);
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second call with an asset that does not exist must broadcast ERROR, the second
        // broadcast overall, and leave no non-empty file in Alarms.
        setRingtone(ringtone(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET, "", "", ""), RingtoneManager.TYPE_ALARM));
        assertEquals("com.teldelor.khaled.SetRingtoneService.ERROR", shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").length() > 0);
    }
}
