/*
 * Shows a playlist as a list screen and drives a separately bound audio service through start
 * intents, mirroring its state in a seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. onCreate either builds the playlist straight from resource arrays or, for an
 * expandable track list, asks a playlist manager service to load or expand it in the background,
 * and that manager's broadcasts later install the result in the playlist field. onStart binds the
 * audio service and registers three broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters them, so the two must stay paired. Shuffle and repeat modes are persisted in a named
 * preference file, list scroll position in the activity's own preferences, and static helpers take
 * the activity as an argument so receiver classes can share them.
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
 * Allows user to select and listen to an audio track from a list.
 */
public class Audio67952 extends SherlockListActivity
		implements View.OnClickListener {
	
	/** Identifiers for context menu group items. */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Each group ID is the switch key in onContextItemSelected; onCreateContextMenu adds entries
	 * under the track info, ringtone, notification, alarm and share groups, always with the row's
	 * adapter position as the item ID.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY = 11;
	private static final int GROUP_PLAY_LATER = 12;
	private static final int GROUP_STOP_DOWNLOAD = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_PLAY_IMMEDIATE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_DOWNLOAD = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;
	
	/**
	 * Dialog IDs passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refills it before every showing. The two package-visible IDs can be referred to by other
	 * classes in this package.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/** Decides whether the action bar shows home-as-up. */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/* --- begin property fields --- */
	
	/** Indicates where the device's display is oriented. */
	private int displayRotation = -1;

	/** Indicates track listing can be expanded. */
	private boolean playlistExpandable;
	
	/** Indicates the service state should be checked when the list is next shown. */
	boolean listNeedsRefresh;
	
	/** Indicates data is being retained in a configuration change. */
	private boolean retainingInstance;
	
	/** Type of connection to use to access audio streams. */
	private StreamType streamType = StreamType.STREAM;
	
	/** Progress bar for current playback position and seeking to a new position. */
	SeekBar seekBar;
	
	/** Text of the current playback position. */
	TextView timeCurrentView;
	
	/** Text of the total playback time. */
	private TextView timeTotalView;
	
	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, and
	 * refreshPlaybackUi treats null as the cue to reload the title from the service's now-playing
	 * text.
	 */
	private TextView trackTitleView;
	
	/** Background image view; needed to set to null so drawable can be GC'd. */
	private ImageView backgroundImage;
	
	/**
	 * The two buttons share one slot: updatePlayPauseButtons makes one visible and the other GONE.
	 * Both are found lazily and kept across calls.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/** Provides audio playback and onward navigation. */
	AudioService audioService;
	
	/** Handles audio caching. */
	AudioCacheService audioCacheService;
	
	/** Indicates the cache service is bound. */
	boolean cacheServiceBound;
	
	/** Broadcast receiver for messages from audio service. */
	private Audio67952_AudioServiceReceiver audioServiceReceiver;
	
	/** Broadcast receiver for messages from ringtone setter. */
	private Audio67952_SetRingtoneReceiver setRingtoneReceiver;
	
	/** Receives messages from the playlist manager. */
	private Audio67952_PlaylistManagerReceiver playlistManagerReceiver;

	/** Connection for the service that actually plays the audio. */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection67952(this);

	/**
	 * Connection for the audio cache service; its callbacks live in
	 * AudioCacheServiceConnection67952, which is given this activity.
	 */
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection67952(this);
	
	/** Blinks the current time display while paused. */
	DelayedProgress progressTimer = new DelayedProgress(new BlinkTask67952(this));
	
	/** Updates the seek bar while playing. */
	Runnable progressRunnable = new ProgressUpdater67952(this);
	
	/** Handler for tasks that pertain to the UI thread. */
	private final Handler handler = new Handler();
	
	/** ID of current theme. */
	int themeId = -1;
	
	/** Indicates service is currently bound. */
	boolean serviceBound = false;
	
	/** Indicates service is being bound. */
	private boolean serviceBinding = false;
	
	/** Saved list state, restored in onResume(). */
	private Parcelable listState;
	
	/** Index offset of the first track listed. */
	private int listOffset;
	
	CacheStore cacheStore;
	
	/** Pending refresh task, cancelled when the activity stops. */
	private RefreshTask refreshTask;
	
	/** The on-screen list of tracks and audio items. */
	Playlist playlist;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the Refresh item; set for expandable track lists
	 * and carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh item captured in onCreateOptionsMenu; null before the menu is built or when refresh
	 * is not offered, which is why spinner requests may have to wait in progressPending.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Remembers a spinner request made while refreshItem was still null, so onCreateOptionsMenu
	 * can apply it once the item exists; it is also saved across recreation.
	 */
	private boolean progressPending;
	
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of giving its provider a
	 * share intent.
	 */
	private boolean shareActionEnabled = true;
	
	/** Displays brief messages using a temporary overlay. */
	private Toast statusToast = null;
	
	/**
	 * Last text given to setTrackTitle. It is stored even when the title view is missing, saved in
	 * onSaveInstanceState, and compared against the no-track label by the audio service receiver.
	 */
	String statusText;
	
	/** Item receiving context menu action. */
	AudioItem trackInfoItem;
	
	/** Retrieves metadata for display. */
	TrackInfoTask trackInfoTask;
	
	/** Dialog view of the track information display. */
	private View trackInfoView;
	
	/** Indicates the track information display is visible. */
	boolean showingTrackInfo;
	
	/** Saves the title entry of the metadata display for orientation changes. */
	String trackInfoTitle;
	
	/** Saves the album entry of the metadata display for orientation changes. */
	String trackInfoAlbum;
	
	/** Saves the artist entry of the metadata display for orientation changes. */
	String trackInfoArtist;
	
	/** Saves the year entry of the metadata display for orientation changes. */
	String trackInfoYear;
	
	/** Saves the shoutcast entry of the metadata display for orientation changes. */
	String trackInfoShoutcast;
	
	/** Saves the description entry of the metadata display for orientation changes. */
	String trackInfoDescription;
	
	/** Saves the scroll position of the metadata display for orientation changes. */
	int trackInfoScrollY;

	/**
	 * Each flag gates both adding its context menu entry in onCreateContextMenu and acting on the
	 * choice in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	boolean blinkVisible = false;
	
	/* --- end property fields --- */
	
	/**
	 * Returns the status label to be used for the given item.
	 * @param item the AudioItem that was selected
	 * @return a status label
	 */
	private String buildTrackLabel(AudioItem item) {
		// Stays empty when the item is null or has neither a title nor a URI, in which case the
		// caller still gets the listening_to string formatted with an empty argument.
		String statusLabel = "";
		
		if (item != null) {
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String album = item.getAlbum();
				String performer = item.getArtist();
				String year = item.getYear();
				
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasPerformer = (performer != null) && (performer.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// Non-empty parts are appended inside parentheses in the order album, artist,
				// year, separated by commas; for example title Song, no album, artist Band and
				// year 1999 give "Song (Band, 1999)", and a title alone stays bare.
				if (hasAlbum || hasPerformer || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasPerformer) {
							title += ", " + performer;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasPerformer) {
						title += performer;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				
				// Remote items get their URI appended after a space, so the shared text carries
				// the stream location as well as the description.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
				statusLabel = title;
			} else {
				// Without a title the URI alone becomes the label, provided it is non-empty.
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					statusLabel = item.getUri();
				}
			}
			
		}
		
		// Every path ends in the same listening_to resource, so the result is never null.
		return getString(R.string.listening_to, statusLabel);
	}
	
	/**
	 * Sets the currently selected track as a ringtone, notification sound, or alarm sound. 
	 * @param trackPosition the position of the track on the playlist
	 * @param type ringtone type: 1 for ringtone; 2 for notification; 4 for alarm
	 */
	private void setAsRingtone(int trackPosition, int type) {
		// Setting any sound needs mounted external storage; otherwise the toast names the
		// requested type through getRingtoneTypeLabel, which throws IllegalArgumentException for
		// anything but the three RingtoneManager type constants.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range position leaves item null and ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				}
				if (item != null) {
					// Live streams are refused with a toast naming the requested type; only fixed
					// tracks are handed to the ringtone service.
					if (item.getType().isLiveStream()) {
						// Can't set live stream as ringtone, etc.
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG
						).show();
					} else {
						// Only the ringtone type requires telephony; notification and alarm sounds
						// are allowed on devices without a phone.
						if (this.isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
							// The work is delegated to SetRingtoneService with the item, the
							// playlist's folder and the type; its outcome comes back as a
							// RINGTONE_SET or ERROR broadcast to Audio67952_SetRingtoneReceiver.
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("com.teldelor.khaled.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(setRingtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();	
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON playlist in the background, passing
	 * maxAgeMilliSecs as an age limit (onCreate passes 0 while restoring track info, one day
	 * otherwise). The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
	 * by Audio67952_PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// Initiate load of playlist in a separate thread.
		Intent loadIntent = new Intent(
				"com.teldelor.khaled.Audio67952.PlaylistManager.action.LOAD", null, this, Audio67952_PlaylistManager.class
		);
		loadIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67952_playlist.json");
		loadIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Updates the visible playlist using the provided list view.
	 * @param list the list view where the playlist is displayed
	 */
	void updatePlaylistView(ListView list) {
		if (list != null) {
			// The adapter is created on the first call only; later calls give the existing adapter
			// the current playlist, so a reload keeps the same adapter attached to the list.
			if (this.getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio67952);
				this.setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			
			// Restore saved list position.
			SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				// Reads the values written by savePlaybackPosition; with nothing saved it scrolls
				// to row 0 at offset 0.
				int pos = pref.getInt("listIndex", 0);
				int top = pref.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(pos, top);
			}
			
			// listNeedsRefresh is cleared only once both a playlist and the service are present,
			// so the check repeats on later calls until then.
			if (listNeedsRefresh) {
				if (this.playlist != null) {
					if (this.audioService != null) {
						boolean shouldStart;
						boolean matchesService = this.playlist.matches(this.audioService.getPlaylist());
						
						// Starts track 0 when the service reports a pending auto-play, or when it
						// is idle and holds a playlist that does not match this one; a service
						// idle on a matching playlist is left alone.
						shouldStart = this.audioService.isAutoPlayPending();
						if (!shouldStart) {
							shouldStart = (this.audioService.isIdle() && !matchesService);
						}
						if (shouldStart) {
							this.playTrack(0);
						}
						this.listNeedsRefresh = false;
					}
				}
			}
		}
	}
	
	/**
	 * Updates the shuffle mode indicator graphic.
	 * @param order the order in which tracks will be played
	 */
	private void updateShuffleIndicator(PlayOrder order) {
		// SEQUENTIAL and any unlisted order show the off image; only SHUFFLE shows the on image.
		ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (order) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
				
			default:
				shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}		
	}
	
	/**
	 * Permanently changes the playlist mode.
	 * @param order indicates the new playlist mode
	 * @param notifyText if not null text to notify user of mode
	 */
	private void setPlaylistMode(PlayOrder order, String notifyText) {
		// The local list is shuffled first so the service copy can be compared with the new order
		// below.
		if (this.playlist != null) {
			this.playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		
		// The service keeps its own playlist reference, so the play order must be set on it as
		// well as on the local list.
		Playlist servicePlaylist = (this.audioService != null? this.audioService.getPlaylist(): null);
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				// The service copy is shuffled on its own only when hasSameOrder says it differs
				// from the freshly shuffled local list, or when there is no local list.
				if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		this.updateShuffleIndicator(order);
		
		// Save mode in local preferences.
		SharedPreferences pref = this.getSharedPreferences("com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				// Stored by enum name, which getPlaylistMode parses back with PlayOrder.valueOf; a
				// stored name that no longer matches a constant would make valueOf throw
				// IllegalArgumentException there.
				ed.putString("PLAYLIST_MODE", order.name());
				ed.commit();
			}
		}
		
		// A null or empty notifyText, as the options menu passes, changes the mode without a
		// toast.
		if ((notifyText != null) && (notifyText.length() > 0)) {
			this.showToast(notifyText);
		}
	}

	/**
	 * Maps each repeat mode to its indicator drawable; OFF and any unlisted value show the off
	 * image.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
				
			default:
				repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}		
	}
	
	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores the
	 * enum name under REPEAT_MODE for getRepeatMode; unlike the shuffle mode, nothing is
	 * reordered.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String notifyText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}
		this.updateRepeatIndicator(repeatMode);
		
		// Save mode in local preferences.
		SharedPreferences pref = this.getSharedPreferences("com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		
		if ((notifyText != null) && (notifyText.length() > 0)) {
			this.showToast(notifyText);
		}
	}
	
	/**
	 * Displays a short-lived notification area message.
	 * @param text the text to be displayed
	 */
	private void showToast(String text) {
		// Reuses a single Toast created on first use and only swaps its text, rather than making a
		// new Toast for every message.
		if ((text != null) && (text.length() > 0)) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				this.statusToast.setText(text);
				this.statusToast.show();
			}
		}
	}
	
	/**
	 * Shows the correct Play and Pause buttons depending on playback state.
	 * @param buffering whether the player is active (preparing or playing)
	 */
	void updatePlayPauseButtons(boolean buffering) {
		// Pause shows only when the flag is true and the service plays this screen's playlist; for
		// example buffering=true while the service plays another playlist still shows Play.
		boolean isPlaying = buffering && this.isPlayingThisPlaylist(); 
		
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Requests playback of a selected item.
	 * @param trackPosition position of selected item in audio list
	 */
	void playTrack(int trackPosition) {
		// The current index is recorded before anything else, so the playlist keeps the choice
		// even when the service is still null and nothing is started.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackPosition);
		}
		// Requires the list adapter to be set already; ListActivity returns a null adapter until
		// updatePlaylistView has run.
		AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(trackPosition);
		if (audioItem != null) {
			if (this.audioService != null) {
				// The service is handed this playlist and told to adopt it, and auto-play is
				// switched off, before the play intent carrying the chosen index is sent.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.applyPlaylist();
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX", trackPosition);
				startService(intent);
				
				// Dropping the cached title view makes the next refreshPlaybackUi reload the title
				// from the service.
				this.trackTitleView = null;
				// When not yet bound, the same intent is used to bind and serviceBinding stops
				// onStart from binding twice; when bound, the controls are refreshed right away.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					this.refreshPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Updates the total time view.
	 * @param text text to be re-displayed, formatted h:mm:ss or m:ss
	 */
	private void setTotalTimeText(String text) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(text);
		}
	}
	
	/**
	 * Returns a label describing the type of ringtone. 
	 * @param type the type of ringtone (see RingtoneManager)
	 * @return a label describing the type of ringtone
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Reached for any type besides the three single RingtoneManager constants, for example
		// TYPE_ALL, so callers must pass exactly one type.
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Updates the current time view.
	 * @param text text to be re-displayed, formatted h:mm:ss or m:ss
	 */
	void setCurrentTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Updates the track title view.
	 * @param text text to be re-displayed
	 */
	final void setTrackTitle(String text) {
		// statusText is stored even when the view cannot be found, so the text still survives
		// recreation through onSaveInstanceState.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	
	/**
	 * Unlike the fixed-list path in onCreate, the playlist is built here without setTracks; it is
	 * published through the manager's static setter and the track, title, description and type
	 * arrays travel as resource IDs in the EXPAND intent, which also asks for a save after
	 * expanding.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.teldelor.khaled.Audio67952.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio67952_PlaylistManager.class
		);
		
		Playlist playlist = new PlaylistExpander(this)
				.setPath("Audio67952/playlist_486698_503402_67952")
				.setLoadPolicy(LoadPolicy.AUTOMATIC)
				.setPlayOrder(this.getPlaylistMode())
				.setRepeatMode(this.getRepeatMode())
				.setOwnerClass(this.getClass().getName())
				.build();
		// If the builder returns null, a toast is shown and the list is redrawn with whatever
		// playlist is already held.
		if (playlist != null) {
			Audio67952_PlaylistManager.setCurrentPlaylist(playlist);	
			
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio67952_track_files
			);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio67952_track_titles
			);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio67952_track_descriptions
			);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio67952_track_types
			);
			
			// Initiate expansion of the playlist in a separate thread.
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67952_playlist.json"
			);
			intent.putExtra(
					"com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
			);
			startService(intent);
			// Starts the refresh spinner; the manager receiver clears it on PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING status.
			this.showProgressAction();
		} else {
			Toast.makeText(
					this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG
			).show();
			this.updatePlaylistView(this.getListView());
		}
	}
	
	/**
	 * Retrieves the preferred repeat mode from local preferences, falling back to what's set
	 * on the playlist if no user setting is found.
	 * @return the current repeat mode
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences pref = this.getSharedPreferences("com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			// The stored name defaults to OFF when absent; a name matching no constant makes
			// valueOf throw IllegalArgumentException.
			mode = RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Retrieves the preferred playlist mode from local preferences, falling back to what's set
	 * on the playlist if no user setting is found.
	 * @return the current playlist mode
	 */
	final PlayOrder getPlaylistMode() {
		// Check for local preferences.
		PlayOrder order = null;
		SharedPreferences pref = this.getSharedPreferences("com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			// The stored name defaults to SEQUENTIAL when absent; a name matching no constant
			// makes valueOf throw IllegalArgumentException.
			order = PlayOrder.valueOf(pref.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		// Even if preferences are unavailable, try to get playlist or service modes.
		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.getPlayOrder();
			} else if (this.audioService != null) {
				order = this.audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * Saves the current scrolled position of the playlist along with the playlist's
	 * player state and current track. The saved list position is restored in
	 * updatePlaylistView().
	 */
	private void savePlaybackPosition() {
		// Records the first visible row and its pixel offset; for example row 12 scrolled up by 30
		// pixels stores listIndex 12 and listTop -30, which setSelectionFromTop in
		// updatePlaylistView replays. An empty list gives offset 0.
		int index = this.getListView().getFirstVisiblePosition();
		View view = this.getListView().getChildAt(0);
		int top = (view == null? 0: view.getTop());
		
		SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);
				// Player state and current track are stored only when a playlist exists.
				if (this.playlist != null) {
					ed.putString("playerState", this.playlist.getPlaybackState().name());
					ed.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns whether the service is playing tracks from the playlist on display.
	 * @return true if service is playing these tracks
	 */
	final boolean isPlayingThisPlaylist() {
		// Needs both a connected service and a loaded playlist; most UI updates and the audio
		// service receiver use this to ignore service activity for other playlists.
		return ((this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()));
	}
	
	/**
	 * Returns whether a phone is present and ready to receive calls.
	 * @return true if a phone is available
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being present; only an explicit
		// PHONE_TYPE_NONE reports none.
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	/**
	 * Initializes the sharing intent.
	 * @return the new sharing intent
	 */
	private Intent createShareIntent() {
		boolean nothingPlaying = true;
		String message = "";
		
		// Get item from audio service, if available.
		if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
			nothingPlaying = false;
			String statusLabel = this.audioService.getNowPlayingText();
			
			if ((statusLabel != null) && (statusLabel.length() > 0) && !statusLabel.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, statusLabel);
			}
			
			AudioItem item = this.audioService.getCurrentItem();
			if (item != null) {
				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.getUri();
				}
			}
		} else {
			// With no service track, falls back to the local playlist's current item, labelled
			// through buildTrackLabel.
			if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
				nothingPlaying = false;
				message = this.buildTrackLabel(this.playlist.getCurrentItem());
			}
		}
		
		// As a last resort the message names the app, for example when nothing has played yet.
		if (nothingPlaying || (message.length() == 0)) {
			message = getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeId));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}
	
	/**
	 * Initializes the spinner on the Refresh MenuItem, or sets a flag to initialize it on Create
	 * Options Menu. Call this on the foreground thread.
	 */
	private void showProgressAction() {
		// Called from the refresh action, onCreate and onCreateOptionsMenu; the pending flag is
		// also saved across recreation so a spinner requested before rotation appears again.
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}
	
	/**
	 * Clears the spinner on the Refresh MenuItem.
	 */
	final void hideProgressAction() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		// Clearing the flag stops a later onCreateOptionsMenu from restarting a spinner that is no
		// longer wanted.
		this.progressPending = false;
	}
	
	/**
	 * Finds and updates the playback progress bar and time displays.
	 */
	final void refreshPlaybackUi() {
		// Looked up afresh on every call because onStop sets the field to null.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The bar is disabled whenever the service is absent or busy with another playlist.
			if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				
				if (this.audioService.hasCurrentTrack()) {
					// Bar max and progress use the service's duration and position directly, and
					// TimeFormatter turns them into labels; -1 from either is shown as 0:00.
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					
					if (this.audioService.isPlaying()) {
						// While playing, schedules one progress update a second from now on the
						// seek bar's queue.
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				
				// A new seek listener is attached on every refresh, replacing the previous one.
				this.seekBar.setOnSeekBarChangeListener(new SeekBarListener67952(this));
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}		
	}
	
	/**
	 * Saves the current playlist to JSON format.
	 */
	final void savePlaylist() {
		// Initiate save of playlist in a separate thread.
		Intent saveIntent = new Intent(
				"com.teldelor.khaled.Audio67952.PlaylistManager.action.SAVE", null,
				this, Audio67952_PlaylistManager.class
		);
		saveIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67952_playlist.json");
		// The playlist is published through the manager's static slot before SAVE starts, because
		// the intent itself carries only the file name.
		Audio67952_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}
	
	/* --- helpers used by the receivers and listeners --- */
	
	/**
	 * Returns whether the given item has a cached file.
	 */
	static boolean isItemCached(Audio67952 activity, String uri) {
		// Counts as cached when a file exists at the cache service's path for the URI; with no
		// cache service or a null or empty URI the answer is false.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the service's current
	 * track selected in it when the service plays an equivalent playlist.
	 */
	static void relinkServicePlaylist(Audio67952 activity, Playlist playlist) {
		// Does nothing when the service or the new playlist is missing.
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist isIdenticalTo the activity's, the index is left
				// alone and only the playback state is copied below.
				if (!servicePlaylist.isIdenticalTo(activity.playlist)) {
					// A service playlist that does not match the new one is left untouched: the
					// method returns before handing anything over, so the service keeps its own
					// list.
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the new playlist is searched for that item, first with
					// indexOf and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem selectedItem = activity.audioService.getCurrentItem();
						if (selectedItem != null) {
							index = playlist.indexOf(selectedItem);
							if (index == -1) {
								index = playlist.indexOfUri(selectedItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or otherwise invalid leaves the new playlist's current index
					// as it was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copies the service's playing, paused or stopped state onto the new playlist.
				playlist.setPlaybackState(activity.audioService.getState());
			}
			// Reached when the service has no playlist or one matching the new list, so the new
			// list always replaces the service's there.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.applyPlaylist();
		}
	}
	
	/**
	 * Stops blinking the current time and shows it.
	 */
	static void stopTimeBlinking(Audio67952 activity) {
		// Shows the time label after stopping the blink so it is not left hidden.
		if (activity.progressTimer != null && activity.timeCurrentView != null) {
			activity.progressTimer.stopBlinking();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets the seek bar and the current time to the start.
	 */
	static void resetSeekBar(Audio67952 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}
	
	/**
	 * Begins the paused-state blink through DelayedProgress, whose BlinkTask67952 is given this
	 * activity.
	 */
	static void startTimeBlinking(Audio67952 activity) {
		if (activity.progressTimer != null) {
			activity.progressTimer.startBlinking();
		}
	}
	
	/**
	 * Redraws both indicators from the stored preferences; the manager receiver calls it after a
	 * new playlist is installed.
	 */
	static void updateModeIndicators(Audio67952 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always hands the local playlist to the service and plays from its current
			// index, or 0 with no playlist; the PLAYER_TYPE extra is 0 as in onStart's bind
			// intent.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.applyPlaylist();
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX", (this.playlist != null? this.playlist.getCurrentIndex(): 0));
					intent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and Next go to the service only when it plays this list; otherwise they
				// just move the local current index and redraw the rows without starting playback.
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two orders, with any mode other than SEQUENTIAL counted as
				// on.
				if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					this.setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = this.getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the
				// new mode.
				switch (mode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						
					default:
						break;
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean wasHandled;
		int itemId = menuItem.getItemId();
		
		// An item ID of -1 goes straight to the superclass.
		if (itemId != -1) {
			// Item IDs are adapter positions set in onCreateContextMenu, so listOffset is added
			// back to get the playlist index; for example row 3 with offset 0 is track 3.
			int position = listOffset + itemId;
			switch (menuItem.getGroupId()) {
			case GROUP_RINGTONE:
				if (this.ringtoneEnabled) {
					this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case GROUP_NOTIFICATION:
				if (this.notificationEnabled) {
					this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case GROUP_ALARM:
				if (this.alarmEnabled) {
					this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			// Both play groups start the chosen track through playTrack.
			case GROUP_PLAY_NOW:
				this.playTrack(position);
				break;
				
			case GROUP_PLAY_IMMEDIATE:
				this.playTrack(position);
				break;
				
			// Pause and Stop act only when the service plays this list and the chosen row is its
			// current track.
			case GROUP_PAUSE:
				if ((this.audioService != null) && (this.playlist != null)) {
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.applyPlaylist();
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
				
			case GROUP_STOP:
				if ((this.audioService != null) && (this.playlist != null)) {
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.applyPlaylist();
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				}
				break;
				
			case GROUP_DOWNLOAD:
				if (this.audioService != null && this.playlist != null) {
					boolean operating;
					// For the current track the service is also rewound to 0 and auto-play is
					// turned off before the item's cache progress is reset to 0.
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.applyPlaylist();
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}
						operating = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						operating = true;
					} else {
						operating = false;
					}
					// The rows are redrawn whenever either branch ran, including the current-track
					// branch without a cache service.
					if (operating) {
						// Redraw list item.
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Deletes through the bound cache service when present, otherwise sends a DELETE
			// intent with the URI to start the cache service.
			case GROUP_DELETE_FROM_CACHE:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(item.getUri());
						} else {
							Intent intent = new Intent(
									"com.teldelor.khaled.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class
							);
							intent.putExtra("com.teldelor.khaled.extra.FROM_URI", item.getUri());
							this.startService(intent);
						}
					}
				}
				break;
				
			// Shares the chosen row's label, not the current track's; errors are reported by toast
			// and nothing is sent.
			case GROUP_SHARE:
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							String statusLabel = this.buildTrackLabel(item);
							if (statusLabel.length() == 0) {
								statusLabel = getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, statusLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
				
			// Track info is shown in two steps: the progress dialog opens here, and
			// onPrepareDialog starts the loader for trackInfoItem.
			case GROUP_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null) {
						this.trackInfoItem = item;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
				
			// Play and Play later both start a download for cacheable, non-live items and differ
			// only in the auto-play flag; without a bound cache service the request goes by
			// intent.
			case GROUP_PLAY:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if ((item != null) && item.isCacheable() && !item.getType().isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(item.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.teldelor.khaled.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class
							);
							intent.putExtra("com.teldelor.khaled.extra.FROM_URI", item.getUri());
							intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", true);
							this.startService(intent);
						}
					}
				}
				break;
				
			case GROUP_PLAY_LATER:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(position);
					if ((item != null) && item.isCacheable() && !item.getType().isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(item.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.teldelor.khaled.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class
							);
							intent.putExtra("com.teldelor.khaled.extra.FROM_URI", item.getUri());
							intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
				
			// Cancelling a download needs the bound cache service; without it nothing happens.
			case GROUP_STOP_DOWNLOAD:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem item = this.playlist.getItem(position);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
				
			// Unknown groups return the superclass's answer directly, skipping wasHandled.
			default:
				return super.onContextItemSelected(menuItem);
			}
			wasHandled = true;
		} else {
			wasHandled = super.onContextItemSelected(menuItem);
		}
		
		return wasHandled;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		
		// The playback controls are inflated into the stub; if inflation yields no view the stub
		// is hidden instead.
		ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(-1);
			View controlsView = controlStub.inflate();
			if (controlsView == null) {
				controlStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A parse failure leaves the title colour at its layout default.
					try {
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		// Routes each control that exists in the inflated layout to this activity's onClick.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleButton = this.findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		View repeatButton = this.findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Resolved only while the field is still unset.
		if (this.themeId == -1) {
			this.themeId = ActivityUtils.getThemeId(this);
		}
		
		{
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				boolean showHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "classic");
				ActivityUtils.setupActionBar(actionBar, false, showHomeAsUp);
				ActivityUtils.applyTheme(this, actionBar, this.themeId);
			}
		}
				
		ListView list = this.getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		this.registerForContextMenu(list);
		
		this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.loadImage(
					this.backgroundImage,
					this.getResources(),
					R.drawable.audio67952_background_image
			);
		}

		// Translucent gray frosting over the background image.
		View frosting = this.findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}
		
		// Records whether a track-info request was in flight, so the playlist load below accepts a
		// saved playlist of any age.
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				restoredTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Starts false; updatePlaylistView only consults the service once something sets it.
		this.listNeedsRefresh = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will supply the playlist and only the spinner is restored.
		if (!Audio67952_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio67952_track_types,
				R.array.Audio67952_track_files
			);
			
			// An expandable list is loaded from the saved JSON file, and the receiver turns
			// PLAYLIST_NOT_LOADED into an expansion; a fixed list is built straight from the
			// resource arrays and shown at once.
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// Load the saved playlist; any age will do when track info is being restored.
				this.loadPlaylist(	
					(this.showingTrackInfo || restoredTrackInfo? 0: DateUtils.DAY_IN_MILLIS)
				);
			} else {
				this.playlist = new PlaylistExpander(this)
						.setPath("Audio67952/playlist_486698_503402_67952")
						.setTracks(
								this,
								R.array.Audio67952_track_files,
								R.array.Audio67952_track_titles,
								R.array.Audio67952_track_descriptions,
								R.array.Audio67952_track_types
						)
						.setLoadPolicy(LoadPolicy.AUTOMATIC)
						.setPlayOrder(this.getPlaylistMode())
						.setRepeatMode(this.getRepeatMode())
						.setOwnerClass(this.getClass().getName())
						.build();
				this.updatePlaylistView(list);
			}
		} else {
			// After recreation the flags restored from the bundle are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio67952_track_types,
					R.array.Audio67952_track_files
				);
			}
			
			// Show progress while the playlist manager is expanding.
			if (Audio67952_PlaylistManager.isExpanding(this)) {
				this.showProgressAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHelper.onCreate(this);
		ActivityTheme.apply(this);
		
		// Save the display rotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is kept in displayRotation.
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The playlist index adds listOffset, but menu item IDs keep the raw adapter position and
		// onContextItemSelected adds the offset again.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + this.listOffset;

		// Rows outside the playlist get no menu entries at all.
		if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(
						GROUP_TRACK_INFO, info.position, 0,
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// The ringtone entry also requires telephony, matching the check in setAsRingtone.
			if (this.ringtoneEnabled && this.isPhoneAvailable()) {
				menu.add(
						GROUP_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone
				);
			}
			if (this.notificationEnabled) {
				menu.add(
						GROUP_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound
				);
			}
			if (this.alarmEnabled) {
				menu.add(
						GROUP_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound
				);
			}
			if (this.shareEnabled) {
				menu.add(
						GROUP_SHARE, info.position, 0,
						R.string.audio_context_menu_share
				);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		
		switch (id) {
			case DIALOG_ABOUT:
				ret = AboutDialogs.createAboutDialog(this);
				break;
				
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				ret = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				ret = new ProgressDialog(this);
				if (ret != null) {
					ProgressDialog dialog = (ProgressDialog) ret;
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new ProgressCancelListener(this));
				}
				break;
				
			default:
				ret = super.onCreateDialog(id);
				break;
		}
		
		return ret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share provider receives an intent built from the playback state at menu creation
		// time.
		if (this.shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = this.createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Keeps the Refresh item only for expandable lists and applies a spinner that was
		// requested before the menu existed.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showProgressAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		// Cancels any metadata task still running and drops the item and service references.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		
		// Be sure background image is GC'd by clearing its views when done.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Adds listOffset to turn the row into a playlist index; negative results are ignored,
		// though the superclass is still called.
		int listPosition = position + this.listOffset;
		
		if (listPosition >= 0) {
			this.playTrack(listPosition);
		}
		super.onListItemClick(list, view, position, id);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;
		
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					wasHandled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG
				).show();
				wasHandled = true;
				break;
				
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				wasHandled = true;
				break;
				
			// The scroll position is saved first so updatePlaylistView can restore it once the
			// manager reports PLAYLIST_EXPANDED.
			case R.id.refresh:
				// Save list position before refreshing.
				this.savePlaybackPosition();
				this.expandPlaylist();
				wasHandled = true;
				break;
				
			case R.id.share:
				Intent intent = this.createShareIntent();
				this.startActivity(intent);
				wasHandled = true;
				break;
		}
		
		// Items not handled here fall through to ActivityUtils and then the superclass.
		return (
				wasHandled ||
				ActivityUtils.handleOptionsItem(this, item) ||
				super.onOptionsItemSelected(item)
		);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		
		// Saving on every pause lets updatePlaylistView restore the scroll position after any
		// return to this screen.
		this.savePlaybackPosition();
		this.retainingInstance = false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled from the trackInfo strings, which survive rotation through
			// instance state, rather than from the item.
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView textView;
					
					textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text = this.trackInfoTitle;
						if ((text != null) && (text.length() > 0)) {
							textView.setText(text);
						} else {
							textView.setText(this.getString(R.string.track_has_no_title));
						}
					}
					
					View subView;
					subView = this.trackInfoView.findViewById(R.id.artist_heading);
					View lineView = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Each optional field's heading, rule and text are shown together when its
					// value is non-empty and hidden together otherwise; the same pattern repeats
					// for album, year, shoutcast and description.
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if (subView != null) {
							subView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (subView != null) {
							subView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					subView = this.trackInfoView.findViewById(R.id.album_heading);
					lineView = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if (subView != null) {
							subView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (subView != null) {
							subView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					subView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if (subView != null) {
							subView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (subView != null) {
							subView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					subView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
						if (subView != null) {
							subView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (subView != null) {
							subView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					subView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
						if (subView != null) {
							subView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// Restore the scroll position of the panel.
							ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posting defers the scroll until the scroll view has been laid
								// out with the new text.
								scrollview.post(new ScrollToEndRunnable(this, scrollview));
							}
						}
					} else {
						if (subView != null) {
							subView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Called from the context menu's track info selector.
			AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams read stream metadata from the URI, assets open a descriptor below
				// the playlist folder, and other items run LocalInfoTask on the URI; each loader
				// is kept in trackInfoTask so onDestroy can cancel it.
				if (item.getType().isLiveStream()) {
					// Cache the item, as we'll need it when it's time
					// to show the display.
					this.trackInfoItem = item;
					
					StreamMetadataCallback67952 listener = new StreamMetadataCallback67952(
							this,
							item
					);
					DownloadInfoLoader loader = new DownloadInfoLoader(listener);
					this.trackInfoTask = loader;
					loader.execute(new String[] {item.getUri()});
				} else {
					// Cache the item, as we'll need it when it's time
					// to show the display.
					this.trackInfoItem = item;
					
					TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(listener);
						this.trackInfoTask = loader;
						
						// Open the track from the assets folder.
						try {
							String path = item.getUri();
							String baseFolder = this.playlist != null ? this.playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder; for example folder
							// songs and URI a.mp3 open songs/a.mp3.
							if ((baseFolder != null) && !"".equals(baseFolder)) {
								path = baseFolder + "/" + path;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(path);
							loader.execute(new AssetFileDescriptor[] {fd});
						} catch (IOException e) {
							// A failed open clears the task and item, and the error report is
							// posted to the handler instead of running inline.
							e.printStackTrace();
							
							// Notify user that metadata display is unavailable.
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new InfoErrorRunnable(this, item));
							}
						}
					} else {
						LocalInfoTask task = new LocalInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[] {item.getUri()});
					}
				}
			} else {
				// With no item to describe, NoItemRunnable is posted to report it.
				if (this.handler != null) {
					this.handler.post(new NoItemRunnable(this));
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry matching the stored shuffle mode each time the menu
				// opens.
				int selectedId = (this.getPlaylistMode() == PlayOrder.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				item = subMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int selectedId;
				RepeatMode repeatMode = this.getRepeatMode();
				// Checks the entry matching the stored repeat mode, treating unlisted values as
				// off.
				switch (repeatMode) {
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						selectedId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists react; a fixed list built from resources needs no reload.
		if (this.playlistExpandable) {
			// Reset the activity lifecycle tracker.
			ActivityLifecycleHelper.onRestart();

			// Resume the work the playlist manager last reported.
			PlaylistStatus status = Audio67952_PlaylistManager.readStatus(this);
			// An EXPANDED status re-runs expansion and a SAVED status reloads from the file with a
			// one-day age limit; other statuses do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it to the list once and clears it.
		this.listState = savedInstanceState.getParcelable("listState");
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is in progress; onPause resets the flag.
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list's own scroll state is saved under listState for onRestoreInstanceState.
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		
		// An item whose info was being fetched is saved so onCreate knows to accept any playlist
		// age.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null) {
					this.trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		
		// Restore the themed background color.
		ActivityUtils.applyActionBarTheme(this.getSupportActionBar(), this.themeId);		
		
		// The stream type is re-read from preferences on every start.
		this.streamType = PodcastPreferences.getStreamType(this);
		
		// Both flags prevent a second bind while one is pending or done; onStop clears them after
		// unbinding.
		if (!this.serviceBound) {
			if (!this.serviceBinding) {
				this.serviceBinding = true;
				Intent serviceIntent = new Intent(
						"com.teldelor.khaled.audio.action.START", null, this, AudioService.class
				);
				serviceIntent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
				this.bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
		
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start/stop pair registers each one once.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldelor.khaled.broadcast.STATE_CHANGED");
			filter.addAction("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldelor.khaled.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldelor.khaled.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldelor.khaled.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Audio67952_AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldelor.khaled.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.teldelor.khaled.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Audio67952_SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldelor.khaled.Audio67952.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Audio67952_PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		
		// Brings the controls in line with whatever service state is already known.
		this.refreshPlaybackUi();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (this.playlistExpandable && !Audio67952_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist unless the playlist manager is busy with it.
			this.savePlaylist();
		}
		
		// Cancel the pending refresh task.
		if (this.refreshTask != null) {
			// Cancelled with interruption allowed, and the reference dropped.
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}
				
		// Unbinds when bound or binding; the audioService reference itself is kept.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// Views are dropped so the next start looks them up again, and any refresh spinner is
		// stopped.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideProgressAction(); 
		
		ActivityLifecycleHelper.onStop(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
}
