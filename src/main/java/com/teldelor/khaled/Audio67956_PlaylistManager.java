/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome with a broadcast carrying the filename, playlist ID or status
 * name. A load reads a PlaylistFile, checks its age against a threshold and publishes the result
 * through the static playlist field. An expand reads that field, so it needs an earlier successful
 * load, and builds a replacement playlist from string-array resources; a save writes whatever the
 * field holds. Every step records a PlaylistStatus both in the status field and in shared
 * preferences, which the static is* helpers read from any context. A cancel intent is acted on in
 * onStartCommand on the main thread, so the volatile cancelled, store and expander fields are the
 * state the two threads share.
 */
package com.teldelor.khaled;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s on a background
 * thread. The operation is chosen by the intent action, and queued operations run one after
 * another. The current {@link PlaylistStatus} is kept in shared preferences so that other
 * components can query it.
 *
 * @see IntentService
 */
public class Audio67956_PlaylistManager extends IntentService {
    /**
     * Holds the last status passed to setStatus, which broadcastError and onDestroy read; it is
     * volatile because onDestroy runs on the main thread while setStatus runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile of the current or latest load or save. Each loadPlaylist and
     * savePlaylist call replaces it, and the main thread marks it CANCELLED on cancel or destroy.
     */
    private volatile PlaylistFile store;
    /**
     * Holds the PlaylistExpander of the latest expand and stays set after that expand ends, so
     * later isCancelled checks still see it.
     */
    private volatile PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and only to true, so in this instance a later load reports
     * CANCELLED_LOADING and a later expand of a loaded playlist reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist from a load outlives the service instance and is shared with every
     * later instance in the process; expand and save both start from it.
     */
    private static Playlist playlist;

    /**
     * Names the shared preferences file that holds the single STATUS key, written by setStatus and
     * read by readStatus.
     */
    public static final String PLAYLIST_MANAGER_SHARED_PREFS_FILE = "com.teldelor.khaled.Audio67956.PlaylistManager";
    public static final String ACTION_LOAD = "com.teldelor.khaled.Audio67956.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.teldelor.khaled.Audio67956.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.teldelor.khaled.Audio67956.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.teldelor.khaled.Audio67956.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED = "com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_OPERATION_ERROR = "com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.teldelor.khaled.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.teldelor.khaled.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.teldelor.khaled.PlaylistManager.extra.STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the load age limit used when the intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long ONE_DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;

    public Audio67956_PlaylistManager() {
        super("Audio67956_PlaylistManager");
    }

    /**
     * A failed or cancelled load never calls setPlaylist, so the previous playlist stays in place.
     */
    static Playlist getPlaylist() { return playlist; }
    static void setPlaylist(Playlist pl) { playlist = pl; }
    // Reads the last status stored by setStatus(), or UNKNOWN if none was stored
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE,
                Context.MODE_PRIVATE);
        // Enum valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name; setStatus only ever stores name() values.
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }
    /**
     * The stored status outlives the service, so these checks reflect the last recorded step;
     * LOADING or EXPANDING stays stored if the process ends before a final status is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a save under way is not marked
        // cancelled; otherwise a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = JobState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including during a save that follows an
        // expand.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request as soon as it arrives instead of after the queued operations:
     * marks the service as cancelled, cancels the running load/save and expansion tasks and
     * stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy with an earlier
        // intent, so setting the volatile fields here is what lets a running job see the cancel.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it
        // when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and passes the age
     * test. Otherwise it returns null, usually with STALE, NOT_FOUND or ERROR_LOADING recorded, or
     * with LOADING left in place after a cancel.
     */
    private Playlist loadPlaylist(String filename, long ageThresholdMillis) {
        Playlist pl = null;

        store = new PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before loading, so the time spent in load does not add to the
                // file age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // If the store was cancelled during open, nothing is read and the status stays
                // LOADING; if it failed, the status is ERROR_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    long fileage = now - store.timestamp;
                    // A threshold of zero or less turns the age test off. Example: with a
                    // threshold of 86,400,000 and a timestamp 3,600,000 ms before now, fileage is
                    // 3,600,000, so the result is FRESH; a timestamp later than now gives a
                    // negative age and counts as STALE.
                    if (ageThresholdMillis <= 0 || (fileage >= 0 && fileage <= ageThresholdMillis)) {
                        pl = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Updates the field first and then the preferences; commit writes synchronously on this worker
     * thread, so a readStatus call elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends out a broadcast regarding an error that occurred in the async operation,
     * including the current {@link PlaylistStatus} that describes the error.
     * @param filename The filename (if any) associated with the operation
     * @param playlistID The ID (if any) associated with the operation
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_OPERATION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus with the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING report below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(pl);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error report, while an
                // IOException from save falls through to it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // load, expand and save sent in that order run in that order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before the filename check so that isLoadingOrExpanding reports true at
                // once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; zero or less disables the age test in
                // loadPlaylist.
                final long ageThresholdMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, ageThresholdMillis);
                    // Any cancel seen after the load turns the outcome into CANCELLED_LOADING,
                    // even if a playlist was read. That covers the cancelled flag, a cancelled
                    // store, or a cancelled expander left from an earlier expand.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers
                                // calling getPlaylist get the new one.
                                setPlaylist(pl);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, for example STALE for a file
                            // older than the threshold or NOT_FOUND for a missing one.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename; when the filename was null, the error
                    // broadcast has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set even when no playlist is loaded, so the status reads EXPANDING until the
                // error below replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getPlaylist();
                String pl_id = "";
                if (pl != null) {
                    pl_id = pl.getId();
                    // An absent resource ID extra gives 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the extra set and a non-empty filename. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveafter = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist exppl = null;
                    // A cancel received before this intent started skips the expansion entirely,
                    // leaving exppl null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.getId());
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander goes into the field before the build, so a cancel
                            // on the main thread can reach it mid-build.
                            expander = new PlaylistExpander(pl.getId(), pl.getFolder());
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id),
                                        titles = res.getStringArray(titles_res_id),
                                        descriptions = res.getStringArray(descriptions_res_id),
                                        track_types = res.getStringArray(track_types_res_id);
                                // Copies title, artist, album, genre and owner from the loaded
                                // playlist, then adds the tracks from the four resource arrays;
                                // build's result is checked below.
                                exppl = expander.setTitle(pl.getTitle())
                                        .setArtist(pl.getArtist())
                                        .setAlbum(pl.getAlbum())
                                        .setGenre(pl.getGenre())
                                        .setOwnerClass(pl.getOwner())
                                        .setTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }

                    // A cancel during the build takes precedence over any result build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl_id);
                    } else if (exppl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (exppl != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later ACTION_SAVE writes the expanded form.
                            setPlaylist(exppl);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, exppl.getId());
                            this.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread and sends PLAYLIST_SAVED or an
                        // error after PLAYLIST_EXPANDED; the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveafter) {
                            savePlaylist(exppl, filename);
                        }
                    } else if (!cancelled) {
                        // Skipped after a cancel, so the cancelled report is not followed by an
                        // error report.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl_id);
                    }
                } else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds; savePlaylist reports ERROR_SAVING when
                // none is loaded or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
}
