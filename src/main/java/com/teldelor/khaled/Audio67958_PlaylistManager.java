/*
 * Runs playlist jobs one at a time on the IntentService worker thread: a LOAD intent reads a
 * playlist file through PlaylistFile, an EXPAND intent rebuilds the current playlist with a
 * PlaylistExpander from four string-array resources, and a SAVE intent writes the current playlist
 * to a file. The static currentPlaylist is the shared result, replaced only after a successful
 * load or expand. Each step's status is written to shared preferences, so the static
 * isExpanding-style helpers can read it from any component. Outcomes are sent as broadcasts
 * carrying filename, playlist id or status extras, while a CANCEL intent is caught on the main
 * thread and flags the running job through volatile fields.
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
 * Intent service that loads, {@link PlaylistExpander expands} and {@link PlaylistFile saves}
 * the current {@link Playlist}. Its status is kept in shared preferences and its results are
 * sent as broadcasts.
 */
public class Audio67958_PlaylistManager extends IntentService {
	/**
	 * The playlist currently held by the manager.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The current status of the manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The {@link PlaylistFile file manager} for loading or saving a playlist.
	 */
	private volatile PlaylistFile store;
	/**
	 * The playlist (node content) expander.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD intents handled by this
	 * instance end as CANCELLED_LOADING, and EXPAND intents with a current playlist end as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a new intent service for it.
	 */
	public Audio67958_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio67958_PlaylistManager");
	}

	/**
	 * Returns the currently loaded playlist, if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets code outside the service replace the shared playlist that EXPAND and SAVE intents act
	 * on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Same preferences file that setStatus() writes; a missing file or key yields UNKNOWN.
		// valueOf would throw for a string that is not a constant name, but setStatus() only
		// stores name() values.
		SharedPreferences pref = context.getSharedPreferences("com.teldelor.khaled.Audio67958.PlaylistManager", MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work without
	 * a reference to the running service and report the last status written, even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Loads the playlist stored in a file.
	 *
	 * @param fileName the playlist filename to load.
	 * @param maxAgeInSecs       the maximum age in milliseconds of the playlist file. If the
	 *                           file's age is negative or larger, the status is set to
	 *                           {@link PlaylistStatus#STALE} and nothing is returned. Max age
	 *                           values that are not positive disable the check.
	 *
	 * @return the playlist read from the file, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInSecs) {
		Playlist playlist = null;

		store = new PlaylistFile();
		if (store != null) {
			try {
				// Taken before the load starts; the age is this time minus store.timestamp.
				long ageInSecs = System.currentTimeMillis();
				store.load(this, fileName);

				// If the load is cancelled, no status is set here, so it stays LOADING; a load
				// that fails without an exception sets ERROR_LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					ageInSecs = ageInSecs - store.timestamp;
					// With the default max age of 86,400,000, a timestamp 90,000,000 older than
					// the start time gives STALE, a timestamp after the start time gives a
					// negative age and also STALE, and a max age of 0 loads regardless.
					if ((maxAgeInSecs > 0) && (ageInSecs < 0 || ageInSecs > maxAgeInSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the playlist into a file.
	 *
	 * @param playlist the playlist to save.
	 * @param fileName the playlist file name to save to.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null or empty filename, or an IOException from save() all fall
		// through to ERROR_SAVING and an error broadcast; only a completed save returns early with
		// SAVED.
		if ((playlist != null) &&
				(fileName != null) &&
				!"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistFile(playlist);
			if (store == null)
				return;
			try {
				store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING) {
			// Only a job still pending or running is marked CANCELLED, so a finished store keeps
			// its final state.
			if ((store != null) && (store.isPending() || store.isRunning()))
				store.state = JobState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences pref = getSharedPreferences("com.teldelor.khaled.Audio67958.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes before returning, so a readStatus() call made right after sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the field's current value, so each caller sets its error status
		// before calling this.
		bcastIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			bcastIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			bcastIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.teldelor.khaled.Audio67958.PlaylistManager.action.LOAD".equals(action)) {
				// Handle action Load.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				final String fileName = intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeInSecs = intent.getLongExtra("com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// A null or empty filename never reaches the store and ends as ERROR_LOADING.
				if ((fileName != null) &&
						!"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeInSecs);

					// Checked before the result: a cancel flagged during the load overrides
					// whatever loadPlaylist() produced, and a loaded playlist is then dropped
					// without becoming current.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The only place a LOAD replaces the shared playlist.
							currentPlaylist = playlist;
							bcastIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bcastIntent);
						}
					} else if (playlist == null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
						bcastIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.STATUS", status.name());
						bcastIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(bcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.teldelor.khaled.Audio67958.PlaylistManager.action.EXPAND".equals(action)) {
				// Handle action Expand.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Read once, so a setCurrentPlaylist() call from another thread during expansion
				// does not change which playlist is expanded.
				Playlist currPlaylist = currentPlaylist;

				if (currPlaylist != null) {
					final String playlistId = currPlaylist.getId();
					// Each resource id defaults to 0 when absent; getStringArray() throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int filesResId =
							intent.getIntExtra("com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra("com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId =
							intent.getIntExtra("com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId =
							intent.getIntExtra("com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName =
							intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test as null and then fails inside
					// savePlaylist() with ERROR_SAVING, while an empty one skips the save.
					final boolean save = (!"".equals(fileName) &&
							intent.getBooleanExtra("com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (currPlaylist != null) {
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currPlaylist.getId());
						} else {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(currPlaylist.getId(),
										currPlaylist.getFolder());
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descs = res.getStringArray(descsResId);
									final String[] types = res.getStringArray(typesResId);
									// The new playlist copies title, artist, album, genre and
									// owner from the current one and takes its tracks from the
									// four arrays.
									playlist =
										expander.setTitle(currPlaylist.getTitle()).
											setArtist(currPlaylist.getArtist()).
											setAlbum(currPlaylist.getAlbum()).
											setGenre(currPlaylist.getGenre()).
											setOwnerClass(currPlaylist.getOwner()).
											setTracks(files, titles, descs, types).
											build();
								}
							}
						}
					}

					// A cancelled expander wins over a built playlist; a null playlist without any
					// cancellation becomes ERROR_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist() see the expanded playlist.
							currentPlaylist = playlist;
							bcastIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(bcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so the stored status moves
						// on from EXPANDED to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, fileName);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.teldelor.khaled.Audio67958.PlaylistManager.action.SAVE".equals(action)) {
				// Handle action Save.
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME"));
			} else if ("com.teldelor.khaled.Audio67958.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread while onHandleIntent() runs on the worker
		// thread, so a CANCEL reaches the running job here instead of waiting behind it in the
		// queue.
		if ((intent != null) &&
				"com.teldelor.khaled.Audio67958.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (store != null)
				store.state = JobState.CANCELLED;
			if (expander != null) {
				expander.cancel();
			}

			// Asks the system to stop the service, which leads to onDestroy() stopping any store
			// or expander still pending or running.
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent() does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
