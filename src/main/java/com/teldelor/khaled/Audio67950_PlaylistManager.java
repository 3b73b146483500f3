/*
 * Runs playlist jobs on the IntentService worker thread: each LOAD, EXPAND or SAVE intent is
 * handled in turn by onHandleIntent, which reads its extras, calls loadPlaylist, a
 * PlaylistExpander or savePlaylist, and reports the outcome as a broadcast. Each outcome is
 * recorded through setStatus, which updates the status field and commits the same value to private
 * shared preferences, so the static helpers can query progress from any context. A CANCEL intent
 * is acted on in onStartCommand, on the main thread, by flagging the instance and cancelling
 * whatever file job or expander it holds. The static currentPlaylist links the operations: LOAD
 * and EXPAND store their result there, and EXPAND and SAVE read it.
 */
package com.teldelor.khaled;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for managing playlists.
 *
 * The requested operation (load, expand, save or cancel) is determined by the action
 * of the Intent passed to startService. Results are reported by broadcasts, and the
 * current status is kept in the shared preferences.
 */
public class Audio67950_PlaylistManager extends IntentService {
    // Actions for this IntentService to process
    private final static String INTENT_ACTION_LOAD = "com.teldelor.khaled.Audio67950.PlaylistManager.action.LOAD";
    private final static String INTENT_ACTION_EXPAND ="com.teldelor.khaled.Audio67950.PlaylistManager.action.EXPAND";
    private final static String INTENT_ACTION_SAVE = "com.teldelor.khaled.Audio67950.PlaylistManager.action.SAVE";
    private final static String INTENT_ACTION_CANCEL = "com.teldelor.khaled.Audio67950.PlaylistManager.action.CANCEL";

    // Extras used to specify additional behaviour in this IntentService (e.g. which file is to be loaded)
    private final static String INTENT_ACTION_EXTRA_FILENAME = "com.teldelor.khaled.PlaylistManager.extra.FILENAME";
    private final static String INTENT_ACTION_EXTRA_STATUS = "com.teldelor.khaled.PlaylistManager.extra.STATUS";
    private final static String INTENT_ACTION_EXTRA_MAX_AGE_MILLISECS = "com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String INTENT_ACTION_EXTRA_SAVE_AFTER_EXPANDING = "com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private final static String INTENT_ACTION_EXTRA_FILES_RES_ID = "com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID";
    private final static String INTENT_ACTION_EXTRA_TITLES_RES_ID = "com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID";
    private final static String INTENT_ACTION_EXTRA_DESCRIPTIONS_RES_ID = "com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_ACTION_EXTRA_TRACK_TYPES_RES_ID = "com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_ACTION_EXTRA_PLAYLIST_ID = "com.teldelor.khaled.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast actions; every broadcast also carries Intent.CATEGORY_DEFAULT plus some of the
     * extras above, chiefly the file name, the status name or the playlist id.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preferences file holding the STATUS entry; readStatus and setStatus must use the
     * same name or the static queries see UNKNOWN.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.teldelor.khaled.Audio67950.PlaylistManager";
    private static final String SHARED_PREFERENCES_ENTRY_KEY_STATUS = "STATUS";

    /**
     * Mirror of the last value given to setStatus; broadcastError and the NOT_LOADED broadcast
     * read it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * no code in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Job for the current load or save; replaced by each call to loadPlaylist and savePlaylist,
     * and marked CANCELLED from the main thread on cancel or destroy.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Builder for the latest EXPAND request; it stays set after the expansion ends, so later
     * isCancelled checks see the last one created.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Shared by all instances in the process and by callers through getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE act on whatever it holds when they start.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor: Creates a new Audio67950_PlaylistManager instance.
     */
    public Audio67950_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio67950_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the entry is absent. The stored string goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException if it is not the name of a
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(SHARED_PREFERENCES_ENTRY_KEY_STATUS))
            statusValue = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_ENTRY_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return statusValue;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here too; an EXPAND with SAVE_AFTER_EXPANDING moves from EXPANDING to
     * EXPANDED and then SAVING within one onHandleIntent call.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the shared reference as is; it is null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replacing the playlist changes the template for the next EXPAND and the data written by the
     * next SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While SAVING the file job is left alone; in any other state a pending or running job is
        // marked CANCELLED by setting its state directly.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null))
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = JobState.CANCELLED;
            }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread for every start, before the intent reaches
        // the queue, so CANCEL takes effect while the worker is still busy with an earlier intent.
        if ((intent != null)) {
            if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is set first so that onHandleIntent, which checks it after loadPlaylist
                // and before expanding, reports a cancellation.
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = JobState.CANCELLED;
                }
                if(null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still handed to IntentService to be queued;
        // onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so load, expand and save never overlap
        // within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is committed before the extras are checked, so an empty file name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(INTENT_ACTION_EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(INTENT_ACTION_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing extra gives null; null and empty names are both rejected before any
                // file work, and a null name is left out of the error broadcast.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH, or leaves LOADING
                // for a cancelled job, and returns a playlist only with FRESH.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation outranks a result: a playlist that did load is dropped if the flag
                // or either job reports cancelled. The expander check sees whatever expander an
                // earlier EXPAND left behind.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))  {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the template for later EXPAND requests and
                        // the source for SAVE; the status stays FRESH.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(INTENT_ACTION_EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // This branch is reached for STALE, NOT_FOUND or ERROR_LOADING, and the status
                    // extra tells them apart.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(INTENT_ACTION_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(INTENT_ACTION_EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                // The template is copied from the static field once, so a setCurrentPlaylist call
                // during expansion does not change what is expanded.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String templateId = null;
                Playlist templatePlaylist = currentPlaylist;
                if(null != templatePlaylist) {
                    templateId = templatePlaylist.getId();
                    // Each resource id defaults to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless all four extras are
                    // given.
                    int filesResId = intent.getIntExtra(INTENT_ACTION_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(INTENT_ACTION_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_ACTION_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_ACTION_EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(INTENT_ACTION_EXTRA_FILENAME);
                    // A null name passes this test, since only the empty string is excluded;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(INTENT_ACTION_EXTRA_SAVE_AFTER_EXPANDING, false));

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.getId());
                    } else if (null != templatePlaylist) {

                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(templatePlaylist.getId(), templatePlaylist.getFolder());
                            if (null != playlistExpander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The four arrays go to setTracks in this order; a null result
                                // from build is reported as ERROR_EXPANDING below.
                                playlist = playlistExpander.setTitle(templatePlaylist.getTitle()).setArtist(templatePlaylist.getArtist())
                                        .setAlbum(templatePlaylist.getAlbum()).setGenre(templatePlaylist.getGenre()).setOwnerClass(templatePlaylist.getOwner()).
                                                setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during build gives CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (playlist != null) {
                        // EXPANDED is committed and broadcast before any save, so receivers learn
                        // of the new playlist even when the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template in the shared field, and
                            // the broadcast carries its own id, not the template's.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(INTENT_ACTION_EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same worker thread, so the status goes on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        // Reached when no playlist was built and no cancellation was flagged; a
                        // flagged one was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    // No template was loaded or set, so templateId is still null and the error
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(INTENT_ACTION_EXTRA_FILENAME);
                // Saves whatever the shared field holds now; null gives ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is young enough; every other outcome
     * returns null and is told apart by status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load so onStartCommand and onDestroy on the main thread can
        // mark it CANCELLED while load runs.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so time spent loading does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled job leaves the status at LOADING and a failed one sets ERROR_LOADING;
                // both return null.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: a file saved 2 hours ago gives 7,200,000 ms, under the one-day
                    // default of 86,400,000, so FRESH; one saved 25 hours ago gives 90,000,000 and
                    // STALE.
                    long age = now - playlistFile.timestamp;
                    // A maxAgeMillis of zero or less turns the check off; otherwise a timestamp in
                    // the future gives a negative age and counts as stale.
                    if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // createPlaylist runs only on this path, so a stale file is never turned
                        // into a playlist.
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Used by both SAVE and EXPAND; writes through a new PlaylistFile and ends with either the
     * SAVED broadcast or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, null name or empty name is refused before any job is created; the error
        // includes the name only when it is non-null.
        if ((playlist == null) ||
                (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new job replaces any load job in the field, and onDestroy leaves it running while
        // status is SAVING.
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(INTENT_ACTION_EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_ENTRY_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so setStatus must be called first;
     * the file name and id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistIdOrExpandedPlaylistTemplateId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_ACTION_EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(INTENT_ACTION_EXTRA_FILENAME, fileName);
        if (playlistIdOrExpandedPlaylistTemplateId != null)
            broadcastIntent.putExtra(INTENT_ACTION_EXTRA_PLAYLIST_ID, playlistIdOrExpandedPlaylistTemplateId);
        sendBroadcast(broadcastIntent);
    }
}
