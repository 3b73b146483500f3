/*
 * Shows a playlist of tracks in a list and lets the user play, pause, skip, shuffle and repeat
 * them through a bound AudioService, with long-press actions for ringtones, sharing, track info
 * and caching. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded or expanded by the playlist manager service and delivered back by broadcast. onStart
 * binds to the player service and registers three broadcast receivers, which call into this
 * activity's package-private fields and methods to update the seek bar, title, buttons and list.
 * onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat choices are stored
 * in a shared preferences file and read back on each use, and the list scroll position is saved on
 * pause and restored whenever the adapter is bound.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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

public class Audio67936 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means "not resolved yet"; onCreate asks ActivityUtils for the theme only while it still
	 * holds -1, and the value is also passed when building share text.
	 */
	int themeId = -1;
	
	/**
	 * Replaced in every onStart with the value read from PodcastPreferences.
	 */
	private StreamType streamType = StreamType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * When this is non-null, the cache actions in the context menu call it directly; otherwise
	 * they send intents to AudioCacheService instead, and isCached always returns false.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	private TextView trackTitleView;
	private ImageView backgroundImage;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved in
	 * the instance state and compared against the "no track" string by the audio service receiver.
	 */
	String statusText;
	private Audio67936_AudioServiceReceiver audioServiceReceiver;
	private Audio67936_SetRingtoneReceiver setRingtoneReceiver;
	private Audio67936_PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The trackInfo* strings fill the sections of the track info dialog (id 2) in onPrepareDialog
	 * and are saved and restored across activity recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Metadata loader started in onPrepareDialog for the "getting track info" dialog (id 3);
	 * onDestroy cancels it.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * Item whose info is being fetched; a non-null value at save time is stored as
	 * "GettingTrackInfo" and makes onCreate treat the activity as restoring track info.
	 */
	AudioItem trackInfoItem;
	Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * When true, the next bindPlaylistToList may auto-start track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	boolean pendingSelection;
	/**
	 * List view state saved in onSaveInstanceState, read in onRestoreInstanceState and applied
	 * once in onResume, then cleared.
	 */
	private Parcelable listState;
	/**
	 * Set when the refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it finds the item.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * One Toast is reused so quick repeated toggles replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast statusToast = null;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * These flags decide which long-press menu entries are added and acted on, and whether the
	 * share action provider stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True from the moment bindService is called; it stops onStart from binding a second time and
	 * makes onStop unbind even if the connection has not yet been made.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Whether the track info dialog is up; saved in the instance state, and while it is true
	 * onCreate asks for a playlist load with a zero age limit.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private int lastRotation = -1;
	private AudioCacheSyncTask cacheRefreshTask;
	/**
	 * Scroll offset of the track info dialog, read from its scroll view when saving and restored
	 * on the next show.
	 */
	int trackInfoScrollY;
	
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's queue;
	 * onPrepareDialog uses it to report track info failures.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Posted by updateSeekBar with a one second delay while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdater(this);

	boolean serviceBound = false;
	AudioService audioService;
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	
	/**
	 * Makes the current-time label blink while paused; the audio service and playlist manager
	 * receivers start and stop it.
	 */
	DelayedProgress progressUpdater = new DelayedProgress(new BlinkRunnable(this));
	
	CacheStore cacheStore;
	/**
	 * Added to list adapter positions to turn them into playlist indices.
	 */
	private int listOffset;

	// Builds the "listening to" text for an item: its title with any artist, album and year.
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
				// Details are added only when at least one of artist, album or year is non-empty;
				// e.g. title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// Remote items also show their URI after a space, e.g. "Song (A) " followed by the
				// item's URI.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				// With no title, the URI alone is used (remote or not); with neither, the text is
				// empty and only the surrounding listening_to wording remains.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for TYPE_RINGTONE; each failure shows a long toast. On success the
	 * item, its folder and the type go to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.teldelor.khaled.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing the age limit
	 * through; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.teldelor.khaled.Audio67936.PlaylistManager.action.LOAD", null, this,
				Audio67936_PlaylistManager.class);
		intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67936_playlist.json");
		intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The first call creates the adapter; later calls swap the playlist into the existing adapter
	 * so its rows follow the new list.
	 */
	void bindPlaylistToList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio67936));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the last saved list position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				// Values written by saveListPosition: the first visible row and its pixel offset
				// from the top.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (pendingSelection && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-plays track 0 when the service has auto-play pending, or when it is idle
				// and holds another playlist (the && binds before the ||).
				if (audioService.isAutoPlayPending() || audioService.isIdle() && !samePlaylist) {
					playTrack(0);
				}
				// Cleared whether or not playback started, so the auto-selection is tried once per
				// request.
				pendingSelection = false;
			}
		}
	}

	void updateShuffleIndicator(PlayOrder mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// Any mode other than SHUFFLE shows the "off" icon.
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode under PLAYLIST_MODE for getPlaylistMode, and shows the message only when it
	 * is non-empty (menu paths pass null).
	 */
	private void setPlaylistMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			// The service playlist is shuffled on its own only when there is no local playlist or
			// it does not report the same order as the local one.
			if (mode == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.teldelor.khaled.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getPlaylistMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showStatusToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores it under
	 * REPEAT_MODE for getRepeatMode, and toasts only a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.teldelor.khaled.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showStatusToast(message);
		}
	}

	private void showStatusToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	// Shows the pause button while this playlist is playing, the play button otherwise.
	void updatePlayPauseButtons(boolean playing) {
		// Playing alone is not enough: if the service is playing a different playlist, this screen
		// keeps showing the play button.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			// Buttons are looked up lazily and cached in their fields.
			playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * service gives for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Moves the local cursor, then pushes the playlist to the service with auto-play off and
	 * starts the play action with the track index.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Without a service only the local cursor moves.
		if (getListAdapter().getItem(position) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar reload the title from the
			// service's now-playing text.
			trackTitleView = null;
			// If not yet bound, binds with the same intent; otherwise the seek bar is refreshed at
			// once.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	void setCurrentTimeText(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * Stores the text first so it is kept even when the title view is absent.
	 */
	final void setTrackTitle(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist descriptor with the stored modes and publishes it through the static
	 * Audio67936_PlaylistManager.setCurrentPlaylist. The manager service then expands it from the track
	 * resource arrays and saves the result. The refresh animation runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.teldelor.khaled.Audio67936.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio67936_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
				.setPath("Audio67936/playlist_486698_503402_67936")
				.setLoadPolicy(LoadPolicy.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();
		// If the builder yields nothing, the user is told and the current playlist is rebound as
		// it is.
		if (newPlaylist != null) {
			Audio67936_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67936_track_files);
			intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67936_track_titles);
			intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio67936_track_descriptions);
			intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67936_track_types);
			intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67936_playlist.json");
			intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The animation waits for the refresh menu item if it does not exist yet.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindPlaylistToList(getListView());
		}
	}

	/**
	 * Reads the stored mode, with OFF as the default for a missing key; valueOf throws if the
	 * stored name is not a RepeatMode constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.teldelor.khaled.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// Since getString already supplies OFF, this fallback (local playlist, then service, then
		// OFF) runs only if no preferences object is returned.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode: stored PLAYLIST_MODE first with SEQUENTIAL as default, then
	 * the local playlist, the service, and SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences preferences = getSharedPreferences("com.teldelor.khaled.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its top offset for bindPlaylistToList, plus the playlist's
	 * playback state and current track.
	 */
	private void saveListPosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when both objects exist and the service's playlist matches this activity's
	 * playlist.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE turns
		// the ringtone option off.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service's now-playing text when it has a current track; otherwise describes the
	 * local current item; with no text at all it falls back to "listening to" plus the app name.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The "no track" placeholder is never shared as a title.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	// Starts the refresh animation now, or once the refresh action item exists.
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears the pending flag, so a later menu creation will not restart the animation.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop drops the reference; the bar is
	 * enabled only while the service is playing this playlist.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 means the position is unknown, shown as 0 and "0:00"; the duration below
					// is handled the same way.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Progress polling is scheduled only while the service is playing; when
						// paused the bar stays put.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The change listener is reinstalled on each refresh.
				seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot, not through
	 * the intent, so that slot must be set before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.teldelor.khaled.Audio67936.PlaylistManager.action.SAVE", null, this,
				Audio67936_PlaylistManager.class);
		intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67936_playlist.json");
		Audio67936_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
		
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {	// Play track.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX", trackIndex);
					startService(intent);
				}
			} else if (viewId == R.id.pause) { // Pause track.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) { // Stop track.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) { // Play previous track.
				// Only when the service is playing this playlist do prev/next go to the service;
				// otherwise they just move the local cursor and redraw the list.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} }
			} else if (viewId == R.id.next) { // Play next track.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} }
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				final RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
				case    OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				} 
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean status;
		int position = item.getItemId();
		// An id of -1 is not a row position, so the item is passed to super.
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
			case 1: // Ringtone.
				if (ringtoneMenuEnabled) {
					// Each ringtone-type action is also gated by its flag, matching the entries
					// onCreateContextMenu adds.
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); }
				break;
			case 2: // Notification sound.
				if (notificationMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); }
				break;
			case 3: // Alarm sound.
				if (alarmMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				} 
				break;
			case 4: // Share.
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null) {
							String shareText = describeItem(audio); 
							// describeItem always wraps its text in the listening_to string, so
							// this fallback only applies if that string yields empty text.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} 
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} 
					if (shareIntent != null) {
						startActivity(shareIntent); } }
				break;
			case 6: // Item info.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the info
						// loader for trackInfoItem.
						showDialog(3);
					}
				} 
				break;
			case 11: // Cache and play.
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					// Only cacheable items that are not live streams can be downloaded; others are
					// ignored silently.
					if (audio != null && audio.isCacheable() && !audio.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// The last argument asks for auto-play after download; without a bound
							// service the same choice goes in the AUTOPLAY extra.
							audioCacheService.startDownload(audio.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.teldelor.khaled.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldelor.khaled.extra.FROM_URI", audio.getUri());
							intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				} 
				break;
			case 12: // Download only.
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null && audio.isCacheable() && !audio.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// Same as "cache and play" but with auto-play off.
							audioCacheService.startDownload(audio.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.teldelor.khaled.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldelor.khaled.extra.FROM_URI", audio.getUri());
							intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				} 
				break;
			case 13: // Cancel download.
				// Cancelling needs the bound cache service; with none, nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				} 
				break;				
			case 14: // Play (from menu).
				playTrack(position);
				break;
			case 15: // Play.
				playTrack(position);
				break;
			case 16: // Pause (from menu).
				if (audioService != null && playlist != null) {
					boolean audioChanged = false;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// Pause, stop and reset act on the player only when the row is the current
					// track of the playlist the service is playing.
					if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(position)) {
						audioChanged = true;
					}
					if (audioChanged) {
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} 
				break;
			case 17: // Stop.
				if (audioService != null && playlist != null) {
					boolean audioChanged = false;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(position)) {
						audioChanged = true;
					}
					if (audioChanged) {
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} 
				break;
			case 18: // Reset.
				if (audioService != null && playlist != null) {
					boolean audioChanged = false;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(position)) {
						audioChanged = true;
					}
					if (audioChanged) {
						audioService.applyPlaylist();
						audioService.setAutoPlay(false);
						// For the playing track, reset rewinds the player and clears its saved
						// cache progress.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0); }
					} else {
						if (audioCacheService != null) {
							// For any other row, only the saved cache progress is cleared, and the
							// list is redrawn if a cache service was there to do it.
							audioCacheService.setProgress(playlist.getUri(position), 0);
							audioChanged = true;
						} 
					}
					if (audioChanged) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						} 
					} 
				} 
				break;					
			case 19: // Delete.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.getUri());
						} else {
							// The cache service is not bound, so ask it to delete the item.
							Intent intent = new Intent("com.teldelor.khaled.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.teldelor.khaled.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
						}
					}
				} 
				break;
			default:
				return super.onContextItemSelected(item);
			}
			status = true;
		} else {
			status = super.onContextItemSelected(item);
		}
		return status;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// Inflate the music controls stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
			else
			{
				TextView titleText = (TextView) inflated.findViewById(R.id.track_title);
				if (titleText != null)
				{
					try {
						// If the color string fails to parse, the title keeps its default color.
						titleText.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color.
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) {
			playButton.setOnClickListener(this); }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this); }
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this); }
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this); }
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this); }
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this); }

		if (themeId == -1) {
			themeId = ActivityUtils.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityUtils.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActivityUtils.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		// Long-presses on rows open the menu built in onCreateContextMenu.
		this.registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio67936_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// An ARGB color whose alpha byte is 0x7F, so the dark frosting is about half
			// transparent.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// Restore saved activity state, if any.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An unfinished track info request counts as showing track info.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText); }
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		} else {
			restoringTrackInfo = false;
		}

		pendingSelection = false;
		// If the manager is already loading or expanding (for example after a rotation), no new
		// request is made; the flags are restored and the animation is shown for an expansion in
		// progress.
		if (!Audio67936_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are loaded by the playlist manager; others are built
			// from the bundled resources.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio67936_track_types, R.array.Audio67936_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// fire up load of playlist
				long maxAgeMillisecs = 0;
				// While track info is shown or being restored, a zero age limit is passed instead
				// of 24 hours.
				if (!showingTrackInfo && !restoringTrackInfo) {
					maxAgeMillisecs = 24*60*60*1000; // 24 hours
				}
				loadPlaylist(maxAgeMillisecs);
			} else {
				final Playlist newPlaylist =
					new PlaylistExpander(this)
					.setPath("Audio67936/playlist_486698_503402_67936")
					.setTracks(this,
							R.array.Audio67936_track_files,
							R.array.Audio67936_track_titles,
							R.array.Audio67936_track_descriptions,
							R.array.Audio67936_track_types)
							.setLoadPolicy(LoadPolicy.AUTOMATIC)
							.setPlayOrder(getPlaylistMode())
							.setRepeatMode(getRepeatMode())
							.setOwnerClass(getClass().getName())
							.build();

				// For the non-expandable case the playlist is ready at once and bound straight
				// away.
				playlist = newPlaylist;

				bindPlaylistToList(listView);
			}
		} else {
			// After recreation the saved flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio67936_track_types, R.array.Audio67936_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio67936_PlaylistManager.isExpanding(this)) {
				showRefreshProgress(); }
		}

		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this);
		
		ActivityTheme.apply(this);

		// The current rotation is recorded in lastRotation.
		Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null) {
			lastRotation = currentDisplay.getRotation();
		}		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The track info entry appears only when the row has an item.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The phone ringtone entry also needs telephony, checked again when the action runs.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone); }
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound); }
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound); }
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			} 
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = AboutDialogs.createAboutDialog(this);
			break;


		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new
					AudioDialogClickListener(this))
					.setOnCancelListener(new AudioDialogCancelListener
							(this))
							.create();
			break;
			

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog is handled by AudioTaskCancelListener.
			progressDialog.setOnCancelListener(new AudioTaskCancelListener(this));
			break;
			

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// The share intent is built once here, from the playback state at the time the
				// menu is created.
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The default options menu is inflated after the audio items, so its items follow them.
		inflater.inflate(R.menu.default_options_menu, menu);

		// Keep the refresh item for the progress animation, starting it if it was requested earlier.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// After the helper and super run, the info task is cancelled and the service, item and
		// background image references are released.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		// Cancel and free the track info task, and track info.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows below the offset (negative track indices) are ignored.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.stop: // Stop.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so the rebind after expansion can restore it.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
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
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		// Later handlers are consulted only when this switch did not handle the item.
		return handled || ActivityUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		// Remember the list position.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle); }
					else {
						// An empty title still shows a placeholder, unlike the other sections,
						// which are hidden.
						titleView.setText(getString(R.string.track_has_no_title)); } }

				View lineView = trackInfoView.findViewById(R.id.artist_heading);
				View ruleView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE); } }
				else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE); }
					if (textView != null) {
						textView.setVisibility(View.GONE); } }

				lineView = trackInfoView.findViewById(R.id.album_heading);
				ruleView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE); } }
				else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE); }
					if (textView != null) {
						textView.setVisibility(View.GONE); } }

				lineView = trackInfoView.findViewById(R.id.year_heading);
				ruleView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE); } }
				else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE); }
					if (textView != null) {
						textView.setVisibility(View.GONE); } }

				lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE); } }
				else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE); }
					if (textView != null) {
						textView.setVisibility(View.GONE); } }

				lineView = trackInfoView.findViewById(R.id.description_heading);
				ruleView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Scrolling is posted so it runs after the dialog has laid out its
							// text.
							scroll.post(new AudioScrollRunnable(this, scroll)); } } }
				else {
					if (lineView != null) {
						lineView.setVisibility(View.GONE); }
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE); }
					if (textView != null) {
						textView.setVisibility(View.GONE); } } } } 
		else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are queried through their URI with DownloadInfoLoader.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					MetadataDialogCallback downloadCallback = new MetadataDialogCallback(this, item);
					DownloadInfoLoader infoLoader = new DownloadInfoLoader(downloadCallback);
					infoLoadTask = infoLoader;
					infoLoader.execute(item.getUri());
				}
				else {
					// Asset items are read from the asset file itself, others from their URI.
					trackInfoItem = item;
					AudioTrackInfoListener infoCallback = new AudioTrackInfoListener(this, item);
					if (item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(infoCallback);
						infoLoadTask = loader;
						try {
							// Qualify the asset name with the playlist's folder, if any.
							final String filename = item.getUri();
							final String playlistFolder = playlist != null ? playlist.getFolder() : null;
							final String assetName;
							// E.g. folder "music" and URI "a.mp3" open the asset "music/a.mp3"; a
							// null or empty folder uses the URI as it is.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetName = playlistFolder + "/" + filename;
							} else {
								assetName = filename;
							}

							loader.execute(getAssets().
									openFd(assetName));

						} catch (IOException e) {
							// If the asset cannot be opened, no task is kept and the fetch state
							// is cleared before the updater is posted.
							e.printStackTrace();
							
							infoLoadTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new AudioTrackInfoUpdater(this, item)); } } }
					else {
						// Items that are neither live streams nor assets are read from their URI
						// by LocalInfoTask.
						LocalInfoTask loader = new LocalInfoTask(infoCallback);
						infoLoadTask = loader;
						loader.execute(item.getUri());
					} } }
			else {
				// With no item to query, only an error toast is posted.
				if (mainHandler != null) {
					mainHandler.post(new AudioTrackErrorToast(this)); } } } }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playlistOption = menu.findItem(R.id.shuffle_mode);
		if (playlistOption != null) {
			SubMenu playlistMenu = playlistOption.getSubMenu();
			if (playlistMenu != null) {
				final PlayOrder mode = getPlaylistMode();
				int menuItemId = R.id.shuffle_mode_off;				
				if (mode == PlayOrder.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				playlistOption = playlistMenu.findItem(menuItemId);
				if (playlistOption != null) {
					playlistOption.setChecked(true); } } }

		MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
		if (repeatOption != null) {
			SubMenu repeatMenu = repeatOption.getSubMenu();
			if (repeatMenu != null) {
				final RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode) {
				case    OFF: menuItemId = R.id.repeat_mode_off;    break;
				case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: menuItemId = R.id.repeat_mode_all;    break;
				default:      menuItemId = R.id.repeat_mode_off;    break;
				}
				repeatOption = repeatMenu.findItem(menuItemId);
				if (repeatOption != null) {
					repeatOption.setChecked(true); } } }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio67936_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist(); }
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000); } } // 24 hours.		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only read here; onResume applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once, so later resumes without a saved state keep the current scroll.
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		ListView listView = getListView();
		// Also kept in the field, so an onResume without recreation applies it once.
		listState = listView.onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Stored only while an info request is in progress; onCreate uses its presence to restore
		// track info.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is up.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		
		ActivityUtils.applyActionBarTheme(getSupportActionBar(), themeId);
		streamType = PodcastPreferences.getStreamType(this);

		// Prevents a second bind while an earlier one has not completed.
		if (!serviceBound && !bindingInProgress) {
			// Bind to the audio service, starting it if needed.
			bindingInProgress = true;
			Intent intent = new Intent("com.teldelor.khaled.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent on binding, as on the play button.
			intent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Register to receive messages whenever the player state, now playing text, or
			// playback position changes.
			IntentFilter filter = new IntentFilter("com.teldelor.khaled.broadcast.STATE_CHANGED");
			filter.addAction("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldelor.khaled.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldelor.khaled.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldelor.khaled.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio67936_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter); } }

		if (setRingtoneReceiver == null) {
			// Register to receive messages about the set ringtone service.
			IntentFilter filter = new IntentFilter("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldelor.khaled.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio67936_SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter); } }

		if (playlistManagerReceiver == null) {
			// Register to receive messages about playlist loading and saving status.
			IntentFilter filter = new IntentFilter("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldelor.khaled.Audio67936.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio67936_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter); } }

		// Let the UI catch up with any changes that may have occurred since the activity
		// was stopped.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist when exiting the activity.
		if (playlistExpandable && !Audio67936_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist(); }

		// Free any running background task.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbind the service for a clean shutdown.
		if (serviceBound || bindingInProgress) {
			// Unbinding also covers a bind still in progress, so no connection outlives the
			// visible activity.
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			// Receivers are nulled after unregistering so the next onStart registers fresh ones.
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

		// Free references to widgets that are looked up again when needed.
		trackTitleView = null;
		seekBar = null;

		// Any running refresh animation is stopped and its pending flag cleared.
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
