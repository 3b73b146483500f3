/*
 * Shows one bundled playlist as a list screen and drives its playback through AudioService.
 * onCreate either asks Audio67950_PlaylistManager to load a persisted copy, for expandable
 * playlists, or builds the playlist straight from resource arrays; the manager's results come back
 * as broadcasts to Audio67950_PlaylistManagerReceiver. onStart binds AudioService and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters them, so every start is
 * paired with one stop. updateSeekBar refreshes the seek bar, time labels and play/pause buttons
 * from the service's state. Shuffle and repeat modes persist in the shared preferences file
 * "com.teldelor.khaled.AudioActivity", while the list scroll position uses the activity's own
 * preferences.
 */
package com.teldelor.khaled;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List activity for one bundled playlist. It loads or builds the playlist, binds to AudioService
 * for playback, and mirrors the service's state in the seek bar, buttons and list rows. All
 * playlist manager requests go through startService with this class's action strings and the file
 * "Audio67950_playlist.json".
 */
public class Audio67950 extends SherlockListActivity implements View.OnClickListener {
	// Activity status
	AudioService audioService;
	/**
	 * One connection object is used for every bind of AudioService (onStart and playTrack) and for
	 * the unbind in onStop; unbindService must be given the same object that bindService was
	 * given.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	/**
	 * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
	 * it and sets it back to null, so the null check in onStart prevents a second registration.
	 */
	private Audio67950_AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; registered in onStart
	 * and dropped in onStop, like the other two receivers.
	 */
	private Audio67950_SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts,
	 * which is how the results of loadPlaylist, expandPlaylist and savePlaylist reach this screen.
	 */
	private Audio67950_PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cached title view; setting it to null (playTrack, onStop) makes updateSeekBar rewrite the
	 * title from the service's now-playing text and makes setTrackTitle look the view up again.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setCurrentTimeText; stopTimeBlinking does nothing until this has been
	 * found.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up again on every updateSeekBar call and set to null in onStop; resetProgress finds
	 * it if it is still null.
	 */
	SeekBar seekBar;
	/**
	 * Found lazily in onCreate or updatePlayPauseButtons; a layout without the button simply skips
	 * the visibility change.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds the background image loaded in onCreate; onDestroy clears its drawables and drops the
	 * reference.
	 */
	private ImageView backgroundImageView;
	/**
	 * Bound cache service or null; the context menu actions call it directly when it is set and
	 * otherwise send a start intent to AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);
	CacheStore cacheStore;
	/**
	 * onStop cancels this task with interruption allowed and clears the field.
	 */
	private StreamCacheSyncTask cacheRefreshTask;
	/**
	 * Whether the resource arrays describe an expandable playlist; it decides whether onStop saves
	 * and whether onRestart resumes manager work, and it is kept across recreation under the
	 * bundle key PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;
	private boolean retainingConfig;

	// Preferences
	private StreamType streamType = StreamType.STREAM;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityUtils.getThemeId.
	 */
	int themeStyle = -1;

	// Options menu
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then shows the spinner. Saved under StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
	 * playlists, and it is saved under NeedRefreshAction.
	 */
	private boolean needRefreshAction;

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	// Playlist
	Playlist playlist;
	/**
	 * When true, the next updateListAdapter call with a bound service may start track 0;
	 * updateListAdapter clears it after the check and onCreate resets it on each creation.
	 */
	boolean needsPlaylistSync;
	/**
	 * Added to list view positions to form playlist indexes in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;

	// List view position
	private Parcelable listState;
	boolean cacheServiceBound;

	// Progress
	DelayedProgress progressHandler = new DelayedProgress(new AudioBlinkRunnable(this));
	/**
	 * Created on the thread that builds the activity, so the runnables posted from
	 * onPrepareDialog's error paths run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	// Toasts
	private Toast toast = null;

	// Service binding state
	boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop unbinds; it stops onStart from
	 * binding again while a connection is still pending.
	 */
	private boolean serviceBindRequested = false;

	// Context menu options
	private boolean ringtoneEnabled = true;
	/**
	 * Each of these enable flags is checked twice: when onCreateContextMenu adds the item and
	 * again when onContextItemSelected handles it.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;

	// Track info dialog
	AudioItem trackInfoItem;
	/**
	 * The running metadata task for the track info dialog; onDestroy cancels it, and the asset
	 * error path in onPrepareDialog clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The trackInfo strings are shown by onPrepareDialog for dialog 2 and are written to and read
	 * back from the instance state bundle, so the dialog's content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is meant to be on screen; together with a saved
	 * trackInfoItem it tells onCreate that a dialog transition is in progress.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view, read in onSaveInstanceState only while the
	 * dialog is showing and restored in onCreate.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	// Share menu options
	private boolean shareMenuEnabled = true;

	boolean blinkVisible = false;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists; saved under
	 * StatusText and reapplied in onCreate.
	 */
	String statusText;

	/****************************************************************************
	 * Main tasks
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager to load the persisted JSON copy, passing maxAgeMillis as
		// MAX_AGE_MILLISECS (onCreate passes one day or 0, onRestart one day). The outcome arrives
		// later as a broadcast to playlistManagerReceiver, not as a return value.
		Intent intent = new Intent("com.teldelor.khaled.Audio67950.PlaylistManager.action.LOAD",
				null, this, Audio67950_PlaylistManager.class);
		intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME",
				"Audio67950_playlist.json");
		intent.putExtra(
				"com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a playlist spec with the saved shuffle and repeat modes but without setting tracks
	 * here, then asks the manager to fill it from the four resource arrays and save the result. A
	 * null spec shows a toast and rebinds the list to the existing playlist instead.
	 */
	final void expandPlaylist() {
		Playlist playlistSpec = null;

		Intent intent = new Intent(
				"com.teldelor.khaled.Audio67950.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio67950_PlaylistManager.class);
		playlistSpec = new PlaylistExpander(this).setPath(
				"Audio67950/playlist_486698_503402_67950")
				.setLoadPolicy(LoadPolicy.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName()).build();
		if (playlistSpec != null) {
			// The spec reaches the manager through this static setter, not the intent; only
			// resource ids, the file name and the save flag travel as extras.
			Audio67950_PlaylistManager.setCurrentPlaylist(playlistSpec);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio67950_track_files);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio67950_track_titles);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio67950_track_descriptions);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio67950_track_types);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.FILENAME",
					"Audio67950_playlist.json");
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);

			// The spinner stays until hideRefreshProgress runs; onStop also calls it, so the
			// spinner never outlives a stop.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Hands the current playlist to the manager through the static setter and asks it to write
	 * Audio67950_playlist.json. onStop calls this only for expandable playlists, and only when the
	 * manager isn't already saving or expanding.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.teldelor.khaled.Audio67950.PlaylistManager.action.SAVE", null, this,
				Audio67950_PlaylistManager.class);
		intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME",
				"Audio67950_playlist.json");
		Audio67950_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the share text for one item: the title, then whichever of artist, album and year
	 * exist in parentheses separated by commas, then the URI for remote items, all passed through
	 * the listening_to string. Example: title "Song", no artist, album "Best", year "2001" gives
	 * "Song (Best, 2001)". Without a title the URI alone is used; a null item or an empty URI
	 * gives an empty text, which is still formatted.
	 */
	private String describeItem(AudioItem item) {
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the available details in parentheses
				if (hasArtist || hasAlbum || hasYear) {
					// Only reached when at least one detail is present, so the parentheses are
					// never empty.
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// Remote items also carry their address: the title text, one space, then
				// item.getUri().
				if (item.isRemote()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.getUri();
				}
			} else {
				// An item with no title falls back to its URI, or to an empty text when the URI is
				// empty too.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
					text = item.getUri();
				else
					text = "";
			}
		} else
			text = "";
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item isn't a live stream, and that a ringtone request isn't made on a device
	 * without a phone. Each failed check shows a long toast; only when all pass do the item,
	 * playlist folder and type go to SetRingtoneService, whose result comes back through
	 * setRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		// Check that the external media is available
		boolean gotExternalStorage = false;
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			gotExternalStorage = true;
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}

		if (gotExternalStorage) {
			// Make sure we have a playlist
			if (playlist != null) {
				// Get the selected audio track
				AudioItem selectedItem = null;
				// An invalid position leaves selectedItem null and leads to the could-not-get-item
				// toast rather than a getItem call.
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// Show an alert if the item is a live stream
					if (selectedItem.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						// Show an alert if it's a Wifi-only device
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Set the ringtone in a background service
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.teldelor.khaled.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra(
								"com.teldelor.khaled.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.teldelor.khaled.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Moves the playlist to position, hands it to the service and sends the service's play action
	 * with TRACK_INDEX. The item is read from the list adapter, so position must be a valid
	 * adapter position; without a service nothing is sent.
	 */
	void playTrack(int position) {
		// Tell the playlist which track to play
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(
				position);
		if (audioItem != null && audioService != null) {

			// Play the track
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces the next updateSeekBar to rewrite the title from the service's now-playing
			// text.
			trackTitleView = null;

			// If the service isn't bound yet, the same play intent is used to bind; otherwise the
			// controls are refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}
	}

	/**
	 * Mirrors the service into the controls: the seek bar is enabled only while the service holds
	 * this playlist; max and progress come from the service's duration and position, and a value
	 * of -1 shows as 0:00. Example: position 65000 and duration 180000 set progress 65000 of max
	 * 180000 and each time label to TimeFormatter's text. While the service is playing,
	 * progressUpdater is posted after 1000 ms.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// Max is set before progress, since a progress bar clamps progress to the
					// current max.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// A duration of -1 shows 0:00 as the total time instead of a formatted value.
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// Start the progress updater if it's currently playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);

				// Listen for the user dragging the seek bar thumb
				seekBar.setOnSeekBarChangeListener(
							new StreamSeekBarListener(this));

				// Set the play/pause button state
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable the seek bar if the service isn't playing this
				// playlist
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Periodically updates the seek bar and current time as the track plays.
	 */
	Runnable progressUpdater = new AudioProgressRunnable(this);

	/**
	 * Brings the service's playlist in line with the given playlist and hands
	 * it to the service.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. When the service holds a different playlist object,
		// the playing track's index in newPlaylist is found first from the service playlist's
		// current index if that slot still holds the playing item, then by item, then by URI. A
		// service playlist that is neither identical to this.playlist nor matching newPlaylist
		// stops the method before the service is touched. Example: the service is at index 3
		// playing X while its slot 3 holds Y; newPlaylist.indexOf(X) is 5, so newPlaylist's
		// current index becomes 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Make sure the playlist position matches the track that's
				// playing
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// First try the track index
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.isSame(
									servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						// Use the track itself, then its location, to find
						// the position
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							trackIndex = newPlaylist.indexOf(nowPlaying);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(nowPlaying
										.getUri());
						} else
							trackIndex = -1;
					}
					// An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				// Update the player's state
				newPlaylist.setPlaybackState(audioService.getState());
			}

			// Update the audio service's playlist
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache service gives for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/****************************************************************************
	 * Main activity methods
	 */
	void updateListAdapter(final ListView listView) {
		// Creates the adapter on the first call and afterwards swaps the playlist into it, then
		// restores the scroll position saved by savePlaylistPosition. With needsPlaylistSync set
		// and a bound service it may start track 0, once per request.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio67950));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Defaults of 0 and 0 put the first row at the top when nothing was saved.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				ListView lv = getListView();
				lv.setSelectionFromTop(index, top);
			}

			if (needsPlaylistSync && playlist != null
					&& audioService != null) {
				// Start playback if the service isn't busy with this playlist
				boolean serviceHasItem = playlist
						.matches(audioService.getPlaylist());
				// && binds tighter than ||: playback starts when the service is idle, or when it
				// is stopped and holds a different playlist. Example: a stopped service holding
				// this same playlist stays stopped.
				if (audioService.isIdle()
						|| audioService.isStopped()
						&& !serviceHasItem) {
					playTrack(0);
				}
				// Cleared even when nothing was started, so the check runs only once per request.
				needsPlaylistSync = false;
			}
		}
	}

	/**
	 * True when the service's playlist matches this one; whether audio is actually playing is
	 * checked separately, for example in updatePlayPauseButtons.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device reporting
	 * PHONE_TYPE_NONE is treated as phoneless.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Each of these setters looks its view up once and then reuses it; a layout without the view
	 * silently skips the update.
	 */
	void setCurrentTimeText(String timeString) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * statusText is recorded before the view lookup, so the text is kept for onSaveInstanceState
	 * even when no title view exists.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Puts the seek bar at 0 and the current time at 0:00; a missing seek bar still gets the time
	 * reset.
	 */
	void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Only acts once currentTimeView has been found, and then makes the label visible again after
	 * the blinking stops.
	 */
	void stopTimeBlinking() {
		if (progressHandler != null && currentTimeView != null) {
			progressHandler.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlinking() {
		if (progressHandler != null)
			progressHandler.startBlinking();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three type constants.
	 */
	private String ringtoneTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Consecutive messages reuse one Toast instance instead of creating a new one each time; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * If the refresh menu item already exists the spinner goes on it now; otherwise
	 * refreshInProgress records the request so onCreateOptionsMenu can show it when the item is
	 * created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else
			refreshInProgress = true;
	}

	/**
	 * Clears both the spinner and any pending request, so a later onCreateOptionsMenu won't show
	 * it again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshInProgress = false;
	}

	// Update the shuffle indicator
	private void updateShuffleIndicator(PlayOrder playOrder) {
		// Any play order other than SHUFFLE shows the off icon.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				shuffleIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	// Update the repeat indicator
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		// Each of the three repeat modes has its own icon; any other value falls back to the off
		// icon.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	// Update the shuffle and repeat indicators from the saved modes
	void updateModeIndicators() {
		// Uses the saved modes rather than the service's, so the indicators follow the
		// preferences.
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, and persists the enum
	 * name under REPEAT_MODE; commit writes synchronously. Indicator clicks pass a toast text,
	 * menu selections pass null, so only clicks show a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// Set the player's repeat mode
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		// Update the repeat indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode
		SharedPreferences prefs = this.getSharedPreferences(
				"com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		// Show a toast
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The stored name goes through RepeatMode.valueOf, which throws IllegalArgumentException for a
	 * string that isn't a constant name; an absent key yields OFF.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Sets the order on this playlist and on the service's playlist, shuffling each when switching
	 * to SHUFFLE, then updates the icon and saves the name under PLAYLIST_MODE. The service's
	 * playlist is shuffled only when there is no local playlist or hasSameOrder reports a
	 * different order.
	 */
	private void setPlaylistMode(PlayOrder playOrder,
			String toastText) {
		// Set the playlist's play order
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		// Set the player's play order
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			// When switching to shuffle mode, reshuffle the service's
			// playlist unless its order matches this playlist
			if (playOrder == PlayOrder.SHUFFLE) {
				if (playlist == null || servicePlaylist
						.hasSameOrder(playlist) == false)
					servicePlaylist.shuffle();
			}
		}

		// Update the shuffle indicator
		updateShuffleIndicator(playOrder);

		// Save the playlist mode
		SharedPreferences prefs = this.getSharedPreferences(
				"com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",
						playOrder.name());
				prefsEditor.commit();
			}
		}

		// Show a toast
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Reads PLAYLIST_MODE the same way getRepeatMode reads REPEAT_MODE; an absent key yields
	 * SEQUENTIAL, and a stored name that isn't a constant makes valueOf throw.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			playlistMode = PlayOrder.valueOf(prefs
					.getString("PLAYLIST_MODE",
							PlayOrder.SEQUENTIAL
									.name()));
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.getPlayOrder();
			else if (audioService != null)
				playlistMode = audioService.getPlayOrder();
			else
				playlistMode = PlayOrder.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and its top pixel offset, which is negative when that row is
	 * partly scrolled off, plus the playback state and current index. Example: row 12 scrolled up
	 * by 30 px saves listIndex 12 and listTop -30, which updateListAdapter passes to
	 * setSelectionFromTop.
	 */
	private void savePlaylistPosition() {
		// Save the position of the first item in the list
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlaybackState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Play is shown unless the service is playing this playlist, and pause only in that case, so
	 * when both buttons exist exactly one of them is visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentPlaylist = false;
		if (playing && isServicePlayingPlaylist())
			playingCurrentPlaylist = true;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Prefers the service's now-playing text, unless it is empty or equals no_track, plus the URI
	 * of a remote current item. Without a current service track it describes the playlist's
	 * current item; if the text is still empty it falls back to listening_to with the app's name.
	 */
	private Intent createShareIntent() {
		// Set the intent
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& nowPlayingText
							.equals(getString(R.string.no_track)) == false) {
				text = getString(R.string.listening_to,
						nowPlayingText);
			}
			AudioItem trackItem = audioService.getCurrentItem();
			if (trackItem != null) {
				if (trackItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += trackItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem trackItem = playlist.getCurrentItem();
			text = describeItem(trackItem);
		}
		if (text.length() == 0)
			text = getString(R.string.listening_to,
					ActivityUtils.getAppName(this, themeStyle));

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return intent;
	}

	/****************************************************************************
	 * Activity lifecycle methods
	 ***************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the super method
		super.onCreate(savedInstanceState);

		// Set the content view
		setContentView(R.layout.audio_list);

		// Set up the music controls
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's own
		// id.
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			controlsViewStub.setInflatedId(View.NO_ID);
			View inflated = controlsViewStub.inflate();
			if (inflated == null) {
				controlsViewStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) inflated
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						trackTitleView.setTextColor(ColorParser
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color
					}
				}
			}
		}

		// Set up the playback button listeners
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// Set up the shuffle and repeat indicators
		View view = findViewById(R.id.indicator_shuffle_box);
		// The shuffle and repeat boxes route through onClick, which toggles or cycles the modes.
		if (view != null)
			view.setOnClickListener(this);
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null)
			view.setOnClickListener(this);

		// Set up the action bar
		if (themeStyle == -1)
			themeStyle = ActivityUtils.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Home-as-up is turned on only when homeAsUpHelper says so for this activity; the logo
			// is never used.
			ActivityUtils.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityUtils.applyTheme(this, actionBar, themeStyle);
		}

		// Set up the list view
		ListView listView = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// Set up the background image view
		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null)
			ImageLoader.loadImage(backgroundImageView, getResources(),
					R.drawable.audio67950_background_image);

		view = findViewById(R.id.background_frosting);
		// The value is an ARGB color, and its alpha byte 0x7f makes the grey layer about half
		// transparent over the background image.
		if (view != null)
			view.setBackgroundColor(0x7f333333);

		boolean inTrackInfoTransition;
		if (savedInstanceState != null) {
			// Restore the track info dialog state
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved trackInfoItem means track info was still loading, so either it or a showing
			// dialog counts as a track info transition.
			inTrackInfoTransition = trackInfoItem != null ? true
					: showingTrackInfo;
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			// Set the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restore the refresh progress state
			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else
			inTrackInfoTransition = false;

		// Reset on every creation; only a later setter can make updateListAdapter start playback.
		needsPlaylistSync = false;

		// Check if the playlist manager is already working on the playlist
		if (!Audio67950_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio67950_track_types,
					R.array.Audio67950_track_files);

			// If the playlist is expandable then read the persisted copy
			if (playlistExpandable) {
				// Enable the refresh action
				needRefreshAction = true;

				// Normal starts accept a persisted copy up to one day old; during a track info
				// transition 0 is passed instead.
				loadPlaylist(!showingTrackInfo
						&& !inTrackInfoTransition ? DateUtils.DAY_IN_MILLIS
						: 0L);
			} else {
				// Create the playlist from the resource arrays
				playlist = new PlaylistExpander(this)
						.setPath(
								"Audio67950/playlist_486698_503402_67950")
						.setTracks(this,
								R.array.Audio67950_track_files,
								R.array.Audio67950_track_titles,
								R.array.Audio67950_track_descriptions,
								R.array.Audio67950_track_types)
						.setLoadPolicy(LoadPolicy.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName()).build();

				// Update the list adapter
				updateListAdapter(listView);
			}
		} else {
			// Get the expandable status if there's no saved state
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio67950_track_types,
						R.array.Audio67950_track_files);

			// Show the refresh progress if the playlist is expanding
			if (Audio67950_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Set the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// These hooks run after the playlist request has been sent and the volume stream set.
		ActivityLifecycleHelper.onCreate(this);
		ActivityTheme.apply(this);

		// Save the window orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The rotation is read from the default display of the window manager; lastRotation keeps
		// -1 when no display is returned.
		if (display != null)
			lastRotation = display.getRotation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Play sends TRACK_INDEX set to the playlist's current index (0 without a playlist) and
		// PLAYER_TYPE 0. Previous and Next go to the service only while it holds this playlist;
		// otherwise they move the local cursor and redraw the rows, so the choice takes effect on
		// the next Play.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE, based on the saved mode.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				// Cycle through the repeat modes
				switch (getRepeatMode()) {
				// The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// with its own toast.
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set up the share action provider
		MenuInflater inflater = getSupportMenuInflater();
		// Two menu resources are inflated into the same menu: the share menu first, then the
		// default items.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is computed when the menu is built, from whatever track is
					// current at that moment.
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);

		// Set up the options menu
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is captured here so showRefreshProgress can put the spinner on it, and a
		// request recorded earlier in refreshInProgress is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		ProgressDialog progressDialog;
		switch (id) {
		case 0:
			// Dialog ids: 0 is the about dialog, also opened through
			// ActivityUtils.handleOptionsItem; 2 is the track info dialog; 3 is the loading
			// progress whose onPrepareDialog starts the metadata task.
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case 2:
			// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
					new StreamDialogClickListener(this));
			builder.setOnCancelListener(new StreamDialogCancelListener(this));
			dialog = builder.create();
			break;
		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new StreamTaskCancelListener(
					this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, the submenu item matching the saved shuffle mode is
		// checked.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				PlayOrder playlistMode = getPlaylistMode();
				MenuItem playlistModeItem = submenu
						.findItem(playlistMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (playlistModeItem != null)
					playlistModeItem.setChecked(true);
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				// Select the repeat mode option
				int id = R.id.repeat_mode_off;
				// Maps the saved repeat mode to its submenu item id, with off as the fallback.
				switch (getRepeatMode()) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeItem = submenu.findItem(id);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave handled false, so they also reach ActivityUtils.handleOptionsItem
		// and then the superclass; the repeat items count as handled only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// The scroll position is saved first so updateListAdapter can restore it once the
		// expansion arrives.
		case R.id.refresh:
			// Save the playlist position
			savePlaylistPosition();

			// Expand the playlist
			expandPlaylist();

			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		// Let ActivityUtils handle the remaining items, such as the home button
		return handled || ActivityUtils.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		// Call the super method
		super.onStart();

		// Runs before the binding and receiver setup below.
		ActivityLifecycleHelper.onStart(this);

		// Set the theme for the action bar
		ActivityUtils.applyActionBarTheme(getSupportActionBar(), themeStyle);

		// Get the preferences
		streamType = PodcastPreferences.getStreamType(this);

		// Bind to the audio service
		if (serviceBound == false && serviceBindRequested == false) {
			// The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
			// the service if it isn't running.
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.teldelor.khaled.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Set up the broadcast receiver for the audio service
		if (audioServiceReceiver == null) {
			// The audio receiver listens for state, now-playing text, position, track and error
			// broadcasts from the service.
			IntentFilter intentFilter = new IntentFilter(
					"com.teldelor.khaled.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.teldelor.khaled.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.teldelor.khaled.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.teldelor.khaled.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio67950_AudioServiceReceiver(
					this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Set up the broadcast receiver for the set ringtone service
		if (setRingtoneReceiver == null) {
			// Set up the intent filter
			IntentFilter intentFilter = new IntentFilter(
					"com.teldelor.khaled.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.teldelor.khaled.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Set up the broadcast receiver for this context
			setRingtoneReceiver = new Audio67950_SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Set up the broadcast receiver for the playlist manager broadcast
		if (playlistManagerReceiver == null) {
			// Set up the intent filter
			IntentFilter intentFilter = new IntentFilter(
					"com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.teldelor.khaled.Audio67950.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Set up the broadcast receiver for this context
			playlistManagerReceiver = new Audio67950_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Update the seek bar
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists resume manager work: an EXPANDED status re-runs
		// expandPlaylist, a SAVED status reloads with a one-day maximum age, and any other status
		// does nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();

			// Continue with whatever the playlist manager finished
			PlaylistStatus status = Audio67950_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume() {
		// Call the super method
		super.onResume();

		// Restore the list state
		if (listState != null) {
			// listState comes from onRestoreInstanceState; clearing it after use keeps a later
			// resume from jumping back to the old position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		// Call the super method
		super.onPause();

		// Save the scroll position
		savePlaylistPosition();

		// The configuration is only retained once
		// onRetainNonConfigurationInstance() sets this flag again
		retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The list state is also kept in the field, so onResume of this same instance can reapply
		// it.
		super.onSaveInstanceState(savedInstanceState);

		// Write the list state to the bundle
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Save the track info dialog if it's showing
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the last saved
		// value is not written under TrackInfoScrollY.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		// Save the refresh progress flags
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshInProgress);
		savedInstanceState
				.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save the playlist is expandable flag
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		// Save the status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the current list position
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Initialize the dialog contents
		if (id == 2) {
			// Update the track info dialog contents
			if (showingTrackInfo && trackInfoView != null) {
				// The title is always shown, with track_has_no_title when empty. Each optional
				// field below shows its heading, line and text together when its value is
				// non-empty, and hides all three otherwise.
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null)
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView
								.setText(getString(R.string.track_has_no_title));

				// Show or hide the optional fields
				// "Artist"
				View artistHeadingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// "Album"
				View albumHeadingView = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				// "Year"
				View yearHeadingView = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				// "Shoutcast"
				View shoutcastHeadingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				// "Description"
				View descriptionHeadingView = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// After setting the text, set the scroll view
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						// The scroll runnable is posted rather than run at once, so it runs after
						// onPrepareDialog returns and the view holds its new text.
						if (scrollView != null)
							scrollView
									.post(new StreamScrollRunnable(
											this, scrollView));
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Start loading the track info
			final AudioItem trackItem = trackInfoItem;
			// Picks the loader by item: live streams read stream metadata from the URI, assets
			// open the file from the app's assets, and anything else is read by URI. The running
			// task goes into trackInfoTask so onDestroy can cancel it.
			if (trackItem != null) {
				if (trackItem.getType().isLiveStream()) {
					// Read the stream's metadata
					trackInfoItem = trackItem;
					DownloadInfoLoader downloadLoader = new DownloadInfoLoader(
							new AudioMetadataCallback(this, trackItem));
					trackInfoTask = downloadLoader;
					downloadLoader.execute(new String[] { trackItem.getUri() });
				} else {
					trackInfoItem = trackItem;
					StreamTrackInfoListener callback = new StreamTrackInfoListener(this,
							trackItem);
					if (trackItem.isAsset()) {
						MetadataLoader metadataLoader = new MetadataLoader(
								callback);
						trackInfoTask = metadataLoader;

						// Start loading the metadata in the background
						try {
							String itemFilename = trackItem.getUri();
							String playlistFolder = playlist != null ? playlist.getFolder() : null;
							if (playlistFolder != null
									&& "".equals(playlistFolder) == false) {
								// Example: folder "Audio67950" and URI "a.mp3" open the asset
								// "Audio67950/a.mp3".
								itemFilename = playlistFolder + "/"
										+ itemFilename;
							}
							// openFd throws IOException when the asset can't be opened; the task
							// and item are then cleared and the unavailable message is posted to
							// the main handler.
							metadataLoader.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(itemFilename) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							// Alert the user that the track info is
							// unavailable
							if (mainHandler != null)
								mainHandler.post(new StreamTrackInfoUpdater(
										this, trackItem));
						}
					} else {
						// Read the metadata of a non-asset item
						LocalInfoTask localTask = new LocalInfoTask(callback);
						trackInfoTask = localTask;
						localTask.execute(new String[] { trackItem.getUri() });
					}
				}
			} else {
				// Show an error message
				if (mainHandler != null)
					mainHandler.post(new StreamTrackErrorToast(this));
			}
		}
	}

	@Override
	protected void onStop() {
		// Call the super method
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if (playlistExpandable
				&& Audio67950_PlaylistManager.isSavingOrExpanding(this) == false) {
			// A save is skipped while the manager is already saving or expanding, so two writes of
			// the same file don't overlap.
			savePlaylist();
		}

		// Cancel the task that refreshes the cache
		if (cacheRefreshTask != null) {
			// cancel(true) allows the running task to be interrupted.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBindRequested) {
			// A bind that was only requested is unbound too, since bindService was called for it;
			// both flags are then reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister the broadcast receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again and updateSeekBar
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		// The hook runs before the superclass method, the reverse of onStart's order.
		ActivityLifecycleHelper.onDestroy(this);

		// Call the super-class method
		super.onDestroy();


		// Cancel the track info task
		if (trackInfoTask != null) {
			// An unfinished metadata task is cancelled so its callback won't run against a
			// destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		// Clear the background image view
		if (backgroundImageView != null) {
			// Both the image and the background drawable are released along with the view
			// reference.
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean superFlag;
		int itemId = item.getItemId();
		// An item id of -1 carries no row, so the superclass handles it.
		if (itemId != -1) {
			// Item ids are list positions, since onCreateContextMenu passes info.position, and
			// group ids choose the action; listOffset turns the position into a playlist index.
			int position = listOffset + itemId;
			switch (item.getGroupId()) {
			case 1:
				// Set as ringtone
				if (ringtoneEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				// Set as notification sound
				if (notificationSoundEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// Set as alarm sound
				if (alarmSoundEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// Make sure the share menu item is enabled
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist
								.getItem(position);
						if (selectedItem != null) {
							// Uses the same text builder as the share intent, with the app-name
							// fallback when the text is empty.
							String text = describeItem(selectedItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										ActivityUtils.getAppName(
												this,
												themeStyle));

							intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									android.content.Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Dialog 3 shows a progress dialog, and its onPrepareDialog starts the loader for
			// trackInfoItem.
			case 6:
				// Show the track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 differ only in the autoplay flag: true for 11 and false for 12,
			// passed as the third startDownload argument, or as the AUTOPLAY extra when the cache
			// service isn't bound.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist
							.getItem(position);

					// Only download items that can be downloaded and aren't
					// live streams
					if (selectedItem != null && selectedItem.isCacheable()
							&& selectedItem.getType().isLiveStream() == false) {
						if (audioCacheService != null) {
							audioCacheService
							.startDownload(selectedItem.getUri(),
									false, true);
						} else {
							Intent intent = new Intent(
									"com.teldelor.khaled.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.teldelor.khaled.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist
							.getItem(position);

					// Only download items that can be downloaded and aren't
					// live streams
					if (selectedItem != null && selectedItem.isCacheable()
							&& selectedItem.getType().isLiveStream() == false) {
						if (audioCacheService != null) {
							audioCacheService
							.startDownload(selectedItem.getUri(),
									false, false);
						} else {
							Intent intent = new Intent(
									"com.teldelor.khaled.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.teldelor.khaled.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs a bound cache service; without one, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist
							.getItem(position);
					if (selectedItem != null)
						audioCacheService.cancelDownload(selectedItem
								.getUri());
				}
				break;
			// Groups 14 and 15 both play the selected row.
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			// Pause and stop (groups 16 and 17) act only on the row the service is currently on,
			// and only while the service holds this playlist.
			case 16:
				// Pause the track if it's the one being played
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.applyPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the track if it's the one being played
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.applyPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 18:
				// If this row is the service's current track, the service is reset to track 0. In
				// either case, with the cache service bound, the track's progress is reset and the
				// list is redrawn.
				if (audioService != null && playlist != null) {
					boolean playlistChanged;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// Reset the player to the first track
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						audioService.setCurrentIndex(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(
									playlist.getUri(position), 0);
						// Either branch that touches the service or the cache marks the playlist
						// as changed, so the rows redraw with the reset progress.
						playlistChanged = true;
					} else if (audioCacheService != null) {
						// Tell the audio cache service to reset the progress
						// of this track
						audioCacheService.setProgress(
								playlist.getUri(position), 0);
						playlistChanged = true;
					} else
						playlistChanged = false;

					// Notify the list adapter if the player or playlist changed
					if (playlistChanged) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound cache service, or by sending a DELETE
			// intent with FROM_URI when it isn't bound.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist
							.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null)
							audioCacheService
									.deleteItem(selectedItem
											.getUri());
						else {
							Intent intent = new Intent(
									"com.teldelor.khaled.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.teldelor.khaled.extra.FROM_URI",
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// An unknown group returns the superclass result directly, skipping the true
				// below.
				return super.onContextItemSelected(item);
			}
			// Every known group reports true, even when its guards skipped the action.
			superFlag = true;
		} else
			superFlag = super.onContextItemSelected(item);
		return superFlag;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast expects the menu to come from the list view registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		// Nothing is added for an invalid position, so the menu then has no items.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem playlistItem = playlist
					.getItem(position);
			if (playlistItem != null) {
				// The track info item is added only when the row has an item; a null item gets the
				// generic header and no info option.
				menu.setHeaderTitle(playlistItem.getTitle());
				// Show the option to show the track info
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Show the ringtone option if the device has a phone
			if (ringtoneEnabled && hasPhone()) {
				// The ringtone option also needs a phone, unlike notification and alarm sounds.
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			// Show the set notification sound option
			if (notificationSoundEnabled) {
				menu.add(2,
						info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			// Show the set alarm sound option
			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			// Show the share option
			if (shareEnabled)
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onListItemClick(final ListView listView, View view,
			int position, long id) {
		// Negative indexes are ignored; others go to playTrack, which reads the adapter at that
		// index.
		int theIndex = listOffset + position;
		if (theIndex >= 0) {
			// Play the selected track
			playTrack(theIndex);
		}
		super.onListItemClick(listView, view, position, id);
	}
}
