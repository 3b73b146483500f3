/*
 * Queues playlist work for a service: onHandleIntent handles one LOAD, EXPAND or SAVE intent at a
 * time, reading a PlaylistFile, extending the current Playlist through a PlaylistExpander, or
 * writing the current playlist to a file. Every step records a PlaylistStatus in the status field
 * and in private SharedPreferences, which the static readStatus and busy checks read from any
 * component. The static currentPlaylist carries results between jobs: loads and expansions replace
 * it on success, and SAVE and EXPAND use it as input. Outcomes go out as broadcasts, and a CANCEL
 * intent is acted on in onStartCommand so it can stop a job in progress.
 */
package com.teldelor.khaled;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio67952_PlaylistManager extends IntentService {

    /**
     * The current jobs; volatile because the worker thread sets them while onStartCommand and
     * onDestroy cancel them on the main thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Becomes true only on a CANCEL intent; LOAD and EXPAND check it to report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last writeStatus call; the error and not-loaded broadcasts read it, so the
     * status has to be written before sending them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * One playlist for the whole process; only a successful load or expansion or
     * setCurrentPlaylist changes it.
     */
    private static Playlist currentPlaylist;


    public Audio67952_PlaylistManager() {
        super("Audio67952_PlaylistManager");

    }


    ///////////////
    //  GETTERS  //
    ///////////////

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /////////////////
    //  UTILITIES  //
    /////////////////

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Returns a Playlist only when loading succeeds without cancel or failure and the file is
        // fresh enough; otherwise returns null with the reason in the status.
        Playlist p = null;

        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            try {
                // Read before the load, so age is measured from the start of loading.
                long nowMillisecs = System.currentTimeMillis();
                playlistFile.load(this, fileName); // does not create corresponding Playlist object
                // If the file was cancelled, null is returned and the status stays as it was,
                // LOADING for a normal load; failing without throwing sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long ageMillisecs = nowMillisecs - playlistFile.timestamp;
                    // Zero or a negative maxAgeMillisecs skips the check, and a future timestamp
                    // gives a negative age, treated as stale. With the 86,400,000 ms default, a
                    // file saved 36 hours ago has age 129,600,000 and yields STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistFile.createPlaylist(this); // creates corresponding Playlist object
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException  e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }


    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = c.getSharedPreferences("com.teldelor.khaled.Audio67952.PlaylistManager", MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws unless the stored text is a PlaylistStatus constant name; with no
                // key, UNKNOWN is returned.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    private void savePlaylist(Playlist playlist, String fileName) {
        // Without a playlist, or with a null or empty name, the save stops at once with
        // ERROR_SAVING and an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set again because a save can follow an expansion, whose status is EXPANDED.
        writeStatus(PlaylistStatus.SAVING);

        playlistFile = new PlaylistFile(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, fileName); // does not create corresponding Playlist object
                // Stored before broadcasting, so receivers calling readStatus see SAVED.
                writeStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }


    private void writeStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences sp = getSharedPreferences("com.teldelor.khaled.Audio67952.PlaylistManager", MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit is synchronous, so the status is stored before the job goes on.
                editor.commit();
            }
        }

    }


    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so writeStatus has to run first for this extra to show the
        // failure.
        i.putExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS", status.name());

        // Name and id are added only when given; receivers must cope with either missing.
        if (fileName != null) {
            i.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            i.putExtra("com.teldelor.khaled.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(i);
    }


    static boolean isExpanding(ContextWrapper c) {
        // These checks read the stored status, so any ContextWrapper can call them without a
        // service instance.
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }


    ////////////////////
    //  OVERRIDDENS   //
    ////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {

        // A save in progress is allowed to finish; any other pending or running file job is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = JobState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        if ("com.teldelor.khaled.Audio67952.PlaylistManager.action.LOAD".equals(action)) {
            writeStatus(PlaylistStatus.LOADING);


            String fileName = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME");
            // Default one day, 1000*60*60*24 = 86,400,000 ms; zero or less turns off the age check
            // in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra("com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    1000*60*60*24 // Default: 1 day
            );

            if (fileName == null || "".equals(fileName)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

            // A cancel may show in the flag or in either job, so all three are tested; it wins
            // even if a playlist was built, which is then discarded.
            boolean cannotContinue = cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());
            if (cannotContinue) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else {
                if (playlist != null) {

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting, so receivers can read it immediately through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        i.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(i);
                    }
                } else {
                    // With no playlist, the status left by loadPlaylist gives the reason, such as
                    // STALE or NOT_FOUND.
                    Intent i = new Intent();
                    i.setAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(i);
                }
            }

        } else if ("com.teldelor.khaled.Audio67952.PlaylistManager.action.EXPAND".equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            String parentPlaylistId = null;

            if (currentPlaylist != null) {
                parentPlaylistId = currentPlaylist.getId();
                // Each id must name a string-array resource; the arrays hold file names, titles,
                // descriptions and track type names for the new tracks.
                int filesResId = intent.getIntExtra("com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String optionalSaveAsFileName = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME");
                // A null name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(optionalSaveAsFileName) && intent.getBooleanExtra("com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel before the build skips the expander; the outcome checks below keep
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.getId());
                } else {
                    if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Held in the field so a CANCEL can stop it while it builds.
                            playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getFolder());
                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                // Copies the title, artist, album, genre and owner of the current
                                // playlist, then adds the tracks built from the four arrays.
                                playlist = playlistExpander.setTitle(currentPlaylist.getTitle()).setArtist(currentPlaylist.getArtist()).setAlbum(currentPlaylist.getAlbum()).setGenre(currentPlaylist.getGenre()).setOwnerClass(currentPlaylist.getOwner()).setTracks(fileNames, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                }

                // A cancelled expander takes priority, then a built playlist, then an error unless
                // the service was cancelled.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                } else if (playlist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("com.teldelor.khaled.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(i);
                    }

                    // Runs after the broadcast on the same worker thread; status goes from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, optionalSaveAsFileName);
                    }
                } else if (!cancelled) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            } else {
                // With no current playlist, the error broadcast has neither a file name nor a
                // playlist id.
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.teldelor.khaled.Audio67952.PlaylistManager.action.SAVE".equals(action)) {
            // Written before any check; savePlaylist writes ERROR_SAVING if the playlist or the
            // name is missing.
            writeStatus(PlaylistStatus.SAVING);

            String fileName = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);

        } else if ("com.teldelor.khaled.Audio67952.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing to do here -- cancelling is handled in onStartCommand
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread outside the queue, so a CANCEL reaches the job onHandleIntent is
        // running.
        if (intent != null && "com.teldelor.khaled.Audio67952.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                // Once load returns, the cancelled check in loadPlaylist skips building a
                // playlist.
                playlistFile.state = JobState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Requests the stop, which leads to onDestroy cancelling jobs still pending or
            // running.
            stopSelf();
        }


        // The superclass still queues this intent, so onHandleIntent also gets CANCEL and ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
