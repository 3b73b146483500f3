/*
 * Drives one MediaPlayer at a time over a shared Playlist. onStartCommand turns command intents
 * into play, pause, stop, next and previous, and load() builds a fresh player for each track and
 * prepares it asynchronously. onPrepared starts playback, while onCompletion asks the playlist to
 * advance and then either loads the new index or stops; onError and a failed data source both go
 * through fail(). Every state change passes through setState, which copies the state into the
 * playlist and broadcasts it, so screens holding the same playlist object see it too.
 */
package com.teldelor.khaled;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the Playlist a screen hands it (the same object the screen holds). Screens bind it with
 * action com.teldelor.khaled.audio.action.START and send commands by startService with the actions
 * that get*Action() return; it reports by the com.teldelor.khaled.broadcast.* broadcasts. Asset
 * tracks play from the playlist's folder, a track that AudioCacheService holds complete from its
 * file, other tracks from their URI. It keeps its playlist
 * after Stopped and stops itself when stopped and unbound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Commands are this prefix plus a name, so "PLAY" becomes
     * com.teldelor.khaled.audio.action.PLAY.
     */
    private static final String ACTION = "com.teldelor.khaled.audio.action.";
    private static final String BROADCAST = "com.teldelor.khaled.broadcast.";
    private static final String EXTRA = "com.teldelor.khaled.extra.";

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Volatile so that reads from other threads see the latest value.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release(); it guards every call that needs a
     * prepared player.
     */
    private volatile boolean prepared;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String nowPlayingText;
    private boolean autoPlay;
    /**
     * Set by onBind and onRebind, cleared by onUnbind; together with a Stopped state it lets the
     * service stop itself.
     */
    private boolean bound;
    /**
     * Set only by load() for non-asset tracks; isStreaming reads it.
     */
    private boolean fromCache;
    /**
     * Null until the cache connection comes up and again after it drops, so load() checks it
     * before use.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type leaves cacheService null instead of throwing.
            cacheService = binder instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder) binder).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        nowPlayingText = getString(R.string.no_track);
        // BIND_AUTO_CREATE starts the cache service if needed; onDestroy undoes this binding.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopIfUnused();
        // Returning true makes the system call onRebind on a later bind, which sets bound again.
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches below.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // A missing extra gives -1, which play() reads as "the playlist's current index".
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // Only a Playing service pauses; in other states the player may be null or still
            // preparing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When moveToNext returns false, nothing is loaded and the current track is left as it
            // is.
            if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
                load(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                load(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist object itself; applyPlaylist() then brings it up to date. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Marks the loaded track as current in the playlist just handed over, with the player's state. */
    void applyPlaylist() {
        if (playlist != null && currentItem != null) {
            // When the handed playlist lacks the loaded item, indexOf gives -1 and the playlist is
            // left unchanged.
            int index = playlist.indexOf(currentItem);
            if (index != -1) {
                playlist.setCurrentIndex(index);
                playlist.setPlaybackState(state);
            }
        }
    }

    /** Cues a track as current without playing it, unless a track is loaded. */
    void setCurrentIndex(int index) {
        // Ignored while a track is prepared, so a screen cannot move the cursor away from the
        // track that is playing.
        if (playlist != null && !hasCurrentTrack() && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    boolean isAutoPlayPending() {
        return autoPlay;
    }

    RepeatMode getRepeatMode() {
        // The field is used only while there is no playlist; setRepeatMode writes to both.
        return playlist == null ? repeatMode : playlist.getRepeatMode();
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    PlayOrder getPlayOrder() {
        return playlist == null ? PlayOrder.SEQUENTIAL : playlist.getPlayOrder();
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Nothing has been played yet. */
    boolean isIdle() {
        return currentItem == null;
    }

    /** A track is prepared, playing or paused. */
    boolean hasCurrentTrack() {
        return prepared;
    }

    /** The loaded track is read from the network. */
    boolean isStreaming() {
        return prepared && currentItem != null && !currentItem.isAsset() && !fromCache;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when unknown. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // A seek before preparation is dropped silently, and so is its broadcast.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: paused on index 3, play(-1) takes index 3 and resumes without reloading, while
        // play(5) loads track 5.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // With no current track yet, a manual advance picks the first track to play.
        if (index == -1 && playlist.moveToNext(AdvanceReason.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            load(index);
        }
    }

    private void load(int index) {
        // A null item returns before release(), so whatever is playing keeps playing.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is freed and prepared is cleared before the new one is built.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // An empty title falls back to the URI.
        setNowPlayingText(item.getTitle().length() > 0 ? item.getTitle() : item.getUri());
        // Preparing and TRACK_CHANGED go out before the data source is set, so a failure below
        // follows them with Stopped and ERROR.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                descriptor.close();
            } else {
                String cached = cacheService != null && cacheService.isCached(item.getUri()) ? cacheService.getPath(item.getUri()) : "";
                // The cached path is used only when it names an existing file; otherwise the track
                // streams from its URI.
                fromCache = new File(cached).isFile();
                player.setDataSource(fromCache ? cached : item.getUri());
            }
            // This returns at once; onPrepared or onError follows on a later callback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set before start() so that position and duration reads work as soon as Playing is
        // broadcast.
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** By the playlist's repeat mode: ONE_TRACK replays, ALL_TRACKS goes on and wraps, OFF goes on and stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist.moveToNext(AdvanceReason.COMPLETION)) {
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        // Unlike stop(), this keeps the now-playing text, so it still names the failed track.
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.getTitle())));
        stopIfUnused();
    }

    private void stop() {
        release();
        setNowPlayingText(getString(R.string.no_track));
        setState(PlaybackState.Stopped);
        stopIfUnused();
    }

    private void release() {
        prepared = false;
        if (player != null) {
            // This frees the player's native resources; nulling it makes a second release() do
            // nothing.
            player.release();
            player = null;
        }
    }

    private void stopIfUnused() {
        if (!bound && state == PlaybackState.Stopped) {
            stopSelf();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
