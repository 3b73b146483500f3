/*
 * Drives a list screen that plays an audio playlist, with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and elapsed and total times above the track rows. Playback runs in
 * AudioService, which the activity binds in onStart and unbinds in onStop, sending it commands as
 * intents built from the service's own action strings. Three broadcast receivers registered in
 * onStart carry state, position, ringtone and playlist events back into the views. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved as a JSON file through
 * Audio67957_PlaylistManager, whose static playlist slot carries playlists both ways. Shuffle and
 * repeat modes persist in shared preferences and are mirrored onto the local and service
 * playlists, while track details are fetched by background tasks behind dialogs 3 and 2.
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
 * A list activity whose rows are playlist items and whose header holds the music controls inflated
 * from a ViewStub; it acts as the click listener for its own control buttons, so all of their
 * clicks arrive in onClick.
 */
public class Audio67957 extends SherlockListActivity implements View.OnClickListener {

   // Constants
   private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

   // Use this to update the seek bar and current time while playing
   DelayedProgress delayedProgress = new DelayedProgress(new BlinkRunnable67957(this));

   /**
    * Each receiver is created and registered in onStart only while its field is null, and onStop
    * unregisters it and clears the field, so each is registered at most once per start.
    */
   private Audio67957_AudioServiceReceiver audioServiceReceiver;
   private Audio67957_PlaylistManagerReceiver playlistManagerReceiver;
   private Audio67957_SetRingtoneReceiver setRingtoneReceiver;

   /**
    * Views
    */
   SeekBar seekBar;
   /**
    * Looked up lazily by setCurrentTimeText; package-visible so the playback receiver can make it
    * visible again after blinking stops.
    */
   TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageView backgroundImage;
   private ImageButton playButton;
   private ImageButton pauseButton;

   // Textual representation of music player state
   String statusText;

   // Current theme, -1 until it has been loaded
   int theme = -1;

   // Information for track info dialog
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Filled from the dialog's scroll view in onSaveInstanceState and restored after recreation by
    * ScrollToPositionRunnable, which onPrepareDialog posts once the description is set.
    */
   int trackInfoScrollY;
   /**
    * The item whose details are being fetched: the track-info context action sets it before
    * showDialog(3), and onPrepareDialog reads it to pick a loader. It is saved as
    * "GettingTrackInfo", so a recreated activity knows a load was under way.
    */
   AudioItem trackInfoItem;
   View trackInfoView;
   /**
    * The running track-info task; onDestroy cancels it, and a failed asset open clears it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Dialog 2 is filled only while this is true; it is saved and restored with the instance state.
    */
   boolean showingTrackInfo;

   /**
    * When set, it is cancelled and cleared in onStop.
    */
   private CacheSyncTask67957 cacheRefreshTask;

   // Preferred player type
   private StreamType playerType = StreamType.STREAM;
   /**
    * Added to list positions in click and context-menu handling to turn them into playlist
    * indexes; the context menu uses the bare position as item id and adds this offset back when an
    * entry is chosen.
    */
   private int listOffset = 0;

   // Toast which shows alerts during playback and download
   private Toast statusToast = null;

   /**
    * Remembers a request to show the refresh spinner made while the refresh menu item did not
    * exist yet; onCreateOptionsMenu shows the spinner then. It is saved across recreation as
    * "StartProgressWhenActionReady".
    */
   private boolean progressRunning;
   /**
    * Decides whether the options menu keeps the refresh item; onCreate sets it from whether the
    * playlist is expandable.
    */
   private boolean needRefreshAction;
   /**
    * True when the playlist is built from the track resources by the playlist manager rather than
    * fixed; it gates saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * The list's scroll state, taken from the bundle in onRestoreInstanceState and applied once in
    * onResume, then cleared so a later resume does not jump back.
    */
   private Parcelable listState;
   /**
    * When true, updateListAdapter starts track 0 once a service exists; onCreate resets it to
    * false.
    */
   boolean refreshPending;
   private MenuItem refreshItem;
   CacheStore cacheStore;

   /**
    * The activity's own playlist; the playlist manager receiver replaces it whenever a load or
    * expansion finishes.
    */
   Playlist playlist;
   // Service objects
   AudioService audioService;
   /**
    * When this is null, cache actions fall back to starting AudioCacheService with an intent
    * instead of calling it directly.
    */
   AudioCacheService audioCacheService;
   // Tracks if the AudioService is connected
   boolean serviceBound = false;
   /**
    * Set before each bindService call so onStart and playTrack do not bind twice while a
    * connection is pending; onStop unbinds when either this or serviceBound is set and clears
    * both.
    */
   private boolean bindPending = false;

   // Menu options switches
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean showShareAction = true;
   boolean blinkVisible = false;

   // Timing
   private final Handler handler = new Handler();

   // Orientation tracking
   private int lastRotation = -1;
   // Configuration change (rotation) tracking
   private boolean inRetainConfig;

   boolean autoPlay;



   /**
    * Builds the "listening to" text for an item from the string resource. With a title tag the
    * metadata is added in parentheses, e.g. title "Song", album "A", no artist, year "1999" gives
    * "Song (A, 1999)"; a remote item then gets its URI appended after a space. Without a title the
    * URI is used, and a null item gives an empty title inside the resource text.
    */
   private String describeItem(AudioItem item) {
      String album = "";
      String artist = "";
      String title = "";
      if (item != null) {
         title = item.getTitle();
         if ((title != null) && (title.length() > 0)) {
            // Use track's title tag to describe this item
            album = item.getAlbum();
            artist = item.getArtist();
            String year = item.getYear();
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The parenthesised part appears only when at least one of album, artist or year is
            // non-empty; the artist is skipped after an album only when it is empty, so album,
            // artist and year can all appear, separated by commas.
            if (hasAlbum || hasArtist || hasYear) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasArtist) {
                  title += artist;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            if (item.isRemote()) {
               // Append the item's URI
               title = ((title.length() > 0) ? title + " " : "")
                     + item.getUri();
            }
         } else {
            // No title tag: the URI stands in for the title, and a null or empty URI becomes an
            // empty string.
            title = item.getUri();
            if ((title == null) || (title.length() <= 0)) {
               title = "";
            } else {
               // Use the filename to identify this item
               // if there is no title tag
               title = item.getUri();
            }
         }
      }

      return getString(R.string.listening_to, title);
   }

   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the position
    * is a valid index, and that the item is not a live stream; each failure shows a long toast. On
    * success SetRingtoneService receives the item, the playlist folder and the type, and reports
    * back through the broadcasts that Audio67957_SetRingtoneReceiver listens for. The type must be
    * one of the three RingtoneManager types, since getRingtoneTypeName throws for any other.
    */
   private void setAsRingtone(int position, int type) {
      boolean mediaMounted = Environment.MEDIA_MOUNTED
            .equals(Environment.getExternalStorageState());
      if (mediaMounted) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               if (!item.getType().isLiveStream()) {
                  // Only the ringtone type needs telephony; notification and alarm sounds are
                  // still set on devices whose phone type is none.
                  if (!isPhoneAvailable()
                        && (type == RingtoneManager.TYPE_RINGTONE)) {
                     // Show message that user has to establish a cellular
                     // connection
                     Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
                  } else {
                     // Start the SetRingtone service
                     Intent intent = new Intent(this,
                           SetRingtoneService.class);
                     intent.putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_ITEM",
                           item);
                     intent.putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_FOLDER",
                           playlist.getFolder());
                     intent.putExtra("com.teldelor.khaled.SetRingtoneService.RINGTONE_TYPE",
                           type);
                     startService(intent);
                  }

               } else {
                  // Media type is a live stream
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                              getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
               }
            } else {
               // Item is null
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         } else {
            // Playlist is null
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
      } else {
         // External storage is unmounted, unable to set ringtone
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage,
                     getRingtoneTypeName(type)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
    * milliseconds. onCreate passes one day when cached metadata may be used and 0 otherwise, and
    * onRestart passes one day. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast, and the latter makes the receiver expand the playlist instead.
    */
   private void loadPlaylist(long maxAgeMillis) {
      // Start the PlaylistManager service to load the playlist
      Intent intent = new Intent(
            "com.teldelor.khaled.Audio67957.PlaylistManager.action.LOAD",
            null,
            this,
            Audio67957_PlaylistManager.class
            );

      intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67957_playlist.json");
      intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Creates the adapter on first use and afterwards only hands it the new playlist, then restores
    * the list position that saveListPosition stored in this activity's private preferences. These
    * are separate from the shared preferences file that holds the shuffle and repeat modes.
    */
   void updateListAdapter(ListView listView) {
      if (listView != null) {
         // Instantiate new list adapter if necessary
         if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, 
                  R.layout.audio_list_row_audio67957));
         } else {
            // Update adapter
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         // Get preferences object
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            // Restore the position of the playlist
            int index = preferences.getInt("listIndex", 0);
            int top = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
         }

         // We may have to start playing when the track is ready
         if (refreshPending) {
            if (playlist != null) {
               if (audioService != null) {
                  boolean equalPlaylist = playlist.matches(audioService
                        .getPlaylist());
                  if (audioService.isIdle()) {
                     playTrack(0);
                  } else if (audioService.isPaused() && !equalPlaylist) {
                     playTrack(0);
                  }
                  // Reset flag
                  refreshPending = false;
               }
            }
         }
      }
   }

   /**
    * Any play order other than SHUFFLE shows the shuffle-off drawable.
    */
   void updateShuffleIndicator(PlayOrder shuffleMode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (shuffleMode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_shuffle_off));
            break;
         case SHUFFLE:
            indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_shuffle_on));
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_indicator_shuffle_off));
            break;
         }
      }
   }

   /**
    * Changes the play order to shuffle or sequential
    * 
    * @param mode
    * @param toastText
    */
   private void setShuffleMode(PlayOrder mode, String toastText) {
      // Reads the service playlist before changing anything. The local playlist is reshuffled
      // every time SHUFFLE is chosen; the service playlist is reshuffled only when its order
      // differs from the freshly shuffled local one, which avoids shuffling twice when both refer
      // to the same order. The mode is stored under PLAYLIST_MODE in the shared preferences file
      // that getPlaylistMode reads.
      Playlist localPlaylist = playlist;
      Playlist servicePlaylist = (audioService != null) ? audioService
            .getPlaylist() : null;
      if (localPlaylist != null) {
         localPlaylist.setPlayOrder(mode);
         if (mode == PlayOrder.SHUFFLE) {
            localPlaylist.shuffle();
         }
      }
      if (servicePlaylist != null) {
         servicePlaylist.setPlayOrder(mode);
         if (mode == PlayOrder.SHUFFLE) {
            // Make sure not to reshuffle an already shuffled playlist
            if (localPlaylist != null) {
               // The local playlist has already been shuffled above, so this compares the service
               // order against the new local order.
               if (!servicePlaylist.hasSameOrder(localPlaylist)) {
                  servicePlaylist.shuffle();
               }
            } else {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      // Save the selected shuffle / playback mode in preferences
      SharedPreferences preferences = getSharedPreferences(
            "com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor preferencesEditor = preferences.edit();
         if (preferencesEditor != null) {
            preferencesEditor.putString("PLAYLIST_MODE",
                  mode.name());
            preferencesEditor.commit();
         }
      }

      // onClick passes a message and the options menu passes null, so only the toggle buttons show
      // a toast.
      if ((toastText != null) && (toastText.length() > 0)) {
         // Show message indicating current shuffle and/or repeat modes
         showToast(toastText);
      }
   }

   /**
    * Any mode other than the three listed shows the repeat-off drawable.
    */
   void updateRepeatIndicator(RepeatMode repeatMode) {
      // Update repeat button base on repeat mode
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         switch (repeatMode) {
         case OFF:
            repeatView
                  .setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
            break;
         case ONE_TRACK:
            repeatView
                  .setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
            break;
         case ALL_TRACKS:
            repeatView
                  .setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
            break;
         default:
            repeatView
                  .setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
            break;
         }
      }
   }

   /**
    * Applies the mode to the service and the local playlist where present, updates the indicator,
    * and stores it under REPEAT_MODE for getRepeatMode to read back.
    */
   private void setRepeatMode(RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.setRepeatMode(mode);
      }
      // Update repeat button base on repeat mode
      updateRepeatIndicator(mode);

      // Save the selected repeat mode in preferences
      SharedPreferences preferences = getSharedPreferences(
            "com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor preferencesEditor = preferences.edit();
         if (preferencesEditor != null) {
            preferencesEditor.putString("REPEAT_MODE",
                  mode.name());
            preferencesEditor.commit();
         }
      }

      if ((toastText != null) && (toastText.length() > 0)) {
         // Show message indicating current shuffle and/or repeat modes
         showToast(toastText);
      }
   }

   /**
    * Displays a Toast message
    * 
    * @param text
    */
   private void showToast(String text) {
      // A null or empty text is ignored; otherwise the shared toast is created once with empty
      // text and then reused for each message.
      if ((text != null) && (text.length() > 0)) {
         if (statusToast == null) {
            statusToast = Toast.makeText(this, "",
                  Toast.LENGTH_SHORT);
         }
         if (statusToast != null) {
            statusToast.setText(text);
            statusToast.show();
         }
      }
   }

   /**
    * Shows either the play or the pause button
    * 
    * @param playing
    *           whether the player is playing
    */
   void updatePlayPauseButtons(boolean playing) {
      // The pause button shows only when the player is playing and the service is playing this
      // activity's playlist; in every other case the play button shows. Exactly one of the two is
      // visible whenever both views are found.
      boolean playingPlaylist = playing && isPlayingPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playingPlaylist) {
            // Replace play button with pause button
            playButton.setVisibility(View.GONE);
         } else {
            // Show play button
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playingPlaylist) {
            // Show pause button
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            // Replace pause button with play button
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Starts playback at the specified index
    * 
    * @param index
    */
   void playTrack(int index) {
      // Sets the current index first so the playlist handed to the service already points at the
      // chosen track, then starts the play action with TRACK_INDEX. The item is read from the list
      // adapter at the same index, so this relies on adapter positions matching playlist indexes.
      // With no service nothing is sent, although the current index still moves.
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioItem item = (AudioItem) getListAdapter().getItem(index);
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.applyPlaylist();
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
            playIntent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX", index);
            startService(playIntent);

            // updateSeekBar sets the title from the service only while this reference is null, so
            // clearing it makes the next update show the new now-playing text.
            trackTitleView = null; // Reset reference so we can get the
            // updated
            // view from the media player view

            if (!serviceBound) {
               // Start the audio service
               bindPending = true;
               bindService(playIntent, serviceConnection,
                     Context.BIND_AUTO_CREATE);
            } else {
               // Show and update seek bar and refresh
               updateSeekBar();
            }
         }
      }
   }

   private void setTotalTimeText(String totalTimeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTimeText);
      }
   }

   /**
    * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
    * any other value.
    */
   private String getRingtoneTypeName(int type) {
      String name;
      switch (type) {
      case RingtoneManager.TYPE_ALARM:
         name = getString(R.string.alarm_sound);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         name = getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_RINGTONE:
         name = getString(R.string.ringtone);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   /**
    * Looked up lazily; the playback receiver and updateSeekBar both write the elapsed time through
    * this method.
    */
   void setCurrentTimeText(String currentTimeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTimeText);
      }
   }

   /**
    * The text is also kept in statusText, which is saved with the instance state and compared
    * against the no-track text by the playback receiver.
    */
   void setTrackTitle(String text) {
      // Set textual representation of media player state
      statusText = text;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Returns whether the cached file for the given URI exists
    */
   boolean isCached(String uri) {
      return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(audioCacheService.getPath(uri)).exists();
   }

   /**
    * Shares the given playlist with the audio service, keeping the service's
    * current track when both playlists hold the same tracks
    */
   void shareWithService(Playlist newPlaylist) {
      // When the service plays a playlist other than this activity's one, its tracks must match
      // the new playlist or the service keeps its own. When they match, the current index is
      // carried over: the old index if it still names the service's current item, or else that
      // item's position in the new playlist, found by object and then by URI. Example: the service
      // is on the item at index 3 of a matching playlist, so the new playlist is set to index 3.
      // The service's playback state is copied in either case before the playlist is handed over.
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null) {
            if (!oldPlaylist.isIdenticalTo(playlist)) {
               // Keep the service's playlist if the tracks differ
               if (!oldPlaylist.matches(newPlaylist)) {
                  return;
               }
               int currentIndex = oldPlaylist.getCurrentIndex();
               if ((currentIndex == -1)
                     || !AudioItem.isSame(oldPlaylist.getItem(currentIndex),
                           audioService.getCurrentItem())) {
                  // Look up the service's current item in the new
                  // playlist, by object and then by URI
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            newPlaylist.setPlaybackState(audioService.getState());
         }
         // Share this activity's playlist with the service
         audioService.setPlaylist(newPlaylist);
         audioService.applyPlaylist();
      }
   }
   
   @Override 
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The lifecycle helper is told before the superclass finishes the activity.
    */
   @Override
   public void onBackPressed() {
      ActivityLifecycleHelper.onBackPressed(this);
      super.onBackPressed();
   }
   
   /**
    * Play sends the current index of the local playlist, or 0 without one, and player type 0.
    * Previous and next go to the service only while it plays this playlist; otherwise only the
    * local selection moves and the list is redrawn. The shuffle box toggles between SHUFFLE and
    * SEQUENTIAL, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
    */
   @Override
   public void onClick(View v) {
         if (v != null) {
            switch (v.getId()) {
            case R.id.play:
               if (audioService != null) {
                  // Ask the service to begin playing
                  audioService.setPlaylist(playlist);
                  audioService.applyPlaylist();
                  Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                  playIntent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                  playIntent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE",
                        0);
                  startService(playIntent);
               }
               break;
            case R.id.pause:
               if (audioService != null) {
                  Intent playIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                  startService(playIntent);
               }
               break;
            case R.id.stop:
               if (audioService != null) {
                  Intent playIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                  startService(playIntent);
               }
               break;
            case R.id.prev:
               // isPlayingPlaylist returns true only with a non-null service, so audioService can
               // be used directly in this branch.
               if (isPlayingPlaylist()) {
                  // Ask service to play previous track
                  Intent playIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                  startService(playIntent);
               } else {
                  if (playlist != null) {
                     // Change position in playlist
                     playlist.moveToPrevious();
                     BaseAdapter adapter = (BaseAdapter) getListAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.next:
               if (isPlayingPlaylist()) {
                  // Ask service to play next track
                  Intent playIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                  startService(playIntent);
               } else {
                  if (playlist != null) {
                     // Change position in playlist
                     playlist.moveToNext(AdvanceReason.MANUAL);
                     BaseAdapter adapter = (BaseAdapter) getListAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.indicator_shuffle_box:
               // Any stored order other than SEQUENTIAL counts as shuffled, so the next click
               // turns shuffle off.
               if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                  setShuffleMode(PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
               } else {
                  setShuffleMode(PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat_box:
               RepeatMode repeatMode = getRepeatMode();
               switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               break;
            }
         }
   }

   /**
    * The item id carries the list position and the group id chooses the action; the position plus
    * listOffset is the playlist index. Every recognised group returns true even when its switch is
    * off, so the framework does not pass the item on, while an id of -1 or an unknown group goes
    * to the superclass.
    */
   @Override
   public boolean onContextItemSelected(final android.view.MenuItem item) {
      boolean success = false;

      int index = item.getItemId();
      if (index != -1) {
         // Item ID of recipient of context menu item was position in list
         index += listOffset;
         switch (item.getGroupId()) { // Handle various context menu items
         // Groups 1 to 4 and 6 match the entries added in onCreateContextMenu.
         case 1: // RINGTONE
            if (ringtoneEnabled) {
               setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            }
            success = true;
            break;
         case 2: // NOTIFICATION_SOUND
            if (notificationSoundEnabled) {
               setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            success = true;
            break;
         case 3: // ALARM_SOUND
            if (alarmSoundEnabled) {
               setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            }
            success = true;
            break;
         case 4: // SHARE
            if (shareEnabled) {
               // Share a description of this item as text
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(index);
                  if (selectedItem != null) {
                     String shareBody = describeItem(selectedItem);
                     // Falls back to naming the app when the description is empty.
                     if (shareBody.length() == 0) {
                        shareBody = getString(R.string.listening_to,
                              ActivityUtils.getAppName(this, theme));
                     }

                     shareIntent = new Intent(
                           Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent
                           .putExtra(Intent.EXTRA_TEXT, shareBody);
                  } else {
                     // Item is null
                     Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                  }
               } else {
                  // Playlist is null
                  Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            success = true;
            break;
         case 6: // TRACK INFO
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null) {
                  trackInfoItem = selectedItem;
                  // Dialog 3 is the progress dialog; onPrepareDialog starts the loader for
                  // trackInfoItem when it is shown.
                  showDialog(3);
               }
            }
            success = true;
            break;
         // Only cacheable items that are not live streams are downloaded. The bound cache service
         // is called directly when present; otherwise the download is requested by intent, with
         // AUTOPLAY matching the third argument of the direct call.
         case 11: // CACHE AND PLAY
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if ((selectedItem != null) && selectedItem.isCacheable()
                     && !selectedItem.getType().isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(selectedItem.getUri(), false,
                           true);
                  } else {
                     Intent serviceIntent = new Intent(
                           "com.teldelor.khaled.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     serviceIntent.putExtra(
                           "com.teldelor.khaled.extra.FROM_URI",
                           selectedItem.getUri());
                     serviceIntent.putExtra(
                           "com.teldelor.khaled.extra.AUTOPLAY", true);
                     startService(serviceIntent);
                  }

               }
            }
            success = true;
            break;
         // Same as the previous group but with autoplay off, both in the direct call and in the
         // intent.
         case 12: // CACHE WITHOUT PLAYING
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if ((selectedItem != null) && selectedItem.isCacheable()
                     && !selectedItem.getType().isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(selectedItem.getUri(), false,
                           false);
                  } else {
                     Intent serviceIntent = new Intent(
                           "com.teldelor.khaled.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     serviceIntent.putExtra(
                           "com.teldelor.khaled.extra.FROM_URI",
                           selectedItem.getUri());
                     serviceIntent.putExtra(
                           "com.teldelor.khaled.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                  }
               }
            }
            success = true;
            break;
         // Cancelling needs the bound cache service; there is no intent fallback.
         case 13: // CANCEL FILE CACHING
            if (playlist != null) {
               if (audioCacheService != null) {
                  AudioItem selectedItem = playlist.getItem(index);
                  if (selectedItem != null) {
                     audioCacheService.cancelDownload(selectedItem
                           .getUri());
                  }
               }
            }
            success = true;
            break;
         // Groups 14 and 15 both start playback at the chosen index.
         case 14: // PLAY TRACK
            playTrack(index);
            success = true;
            break;
         case 15: // PLAY TRACK
            playTrack(index);
            success = true;
            break;
         // Pauses only when the service plays this playlist and the chosen row is its current
         // track; other rows are ignored.
         case 16: // PAUSE CURRENT TRACK
            if (audioService != null) {
               if (playlist != null) {
                  boolean playingPlaylist = playlist
                        .matches(audioService.getPlaylist());
                  if (playingPlaylist && playlist.isCurrentIndex(index)) {
                     audioService.applyPlaylist();
                     audioService.setAutoPlay(false);
                     Intent playIntent = new Intent(
                           audioService.getPauseAction(), null, this,
                           audioService.getClass());
                     startService(playIntent);
                  }
               }
            }
            success = true;
            break;
         case 17: // STOP CURRENT TRACK
            if (audioService != null) {
               if (playlist != null) {
                  boolean playingPlaylist = playlist
                        .matches(audioService.getPlaylist());
                  if (playingPlaylist && playlist.isCurrentIndex(index)) {
                     audioService.applyPlaylist();
                     audioService.setAutoPlay(false);
                     Intent stopIntent = new Intent(
                           audioService.getStopAction(), null, this,
                           audioService.getClass());
                     startService(stopIntent);
                  }
               }
            }
            success = true;
            break;
         // For the current track of the playing playlist the service also seeks to the start; for
         // any other row the cached progress is reset only when the cache service is bound. The
         // list is redrawn only when something was reset.
         case 18: // RESET CACHE PROGRESS
            if (audioService != null) {
               boolean reset = false;
               if (playlist != null) {
                  boolean playingPlaylist = playlist
                        .matches(audioService.getPlaylist());
                  if (playingPlaylist && playlist.isCurrentIndex(index)) {
                     audioService.applyPlaylist();
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     reset = true;
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(
                              playlist.getUri(index), 0);
                     }
                  } else {
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(
                              playlist.getUri(index), 0);
                        reset = true;
                     }
                  }
               }
               if (reset) {
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            success = true;
            break;
         // Deletes through the bound cache service, or by a DELETE intent when it is not bound.
         case 19: // DELETE FROM CACHE
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteItem(selectedItem.getUri());
                  } else {
                     Intent serviceIntent = new Intent(
                           "com.teldelor.khaled.AudioCache.action.DELETE", null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     serviceIntent.putExtra(
                           "com.teldelor.khaled.extra.FROM_URI",
                           selectedItem.getUri());
                     startService(serviceIntent);
                  }
               }

            }
            success = true;
            break;
         default:
            success = super.onContextItemSelected(item);
            break;
         }
      } else {
         // Superclass handles option item
         success = super.onContextItemSelected(item);
      }

      // Return success so that the framework will handle the item
      return success;
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters here: the controls are inflated before their buttons are looked up, the
      // theme is loaded before the action bar is set up, and saved state is restored before
      // deciding how to load the playlist.
      super.onCreate(savedInstanceState);

      setContentView(R.layout.audio_list);

      // Load the music player control view (top view in list view)
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(ViewStub.NO_ID);
         View stubView = stub.inflate();
         if (stubView == null) {
            stub.setVisibility(View.GONE);
         } else {
            // Set the color of the track title text
            TextView tv = (TextView) stubView
                  .findViewById(R.id.track_title);
            if (tv != null) {
               try {
                  tv.setTextColor(ColorParser
                        .parseColor("#bebebe"));
               } catch (IllegalArgumentException e) {
                  // Could not parse color, keep the default
               }
            }

         }
      }

      // The play, pause, previous, next, shuffle and repeat views all route clicks to onClick.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play); // The
                                                             // button
                                                             // we'll
                                                             // press
                                                             // to
                                                             // play
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause); // The
                                                               // button
         // we'll press to
         // pause
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev); // The
                                                                      // button
                                                                      // for
                                                                      // going
                                                                      // to
                                                                      // the
                                                                      // prev
                                                                      // item
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next); // The
                                                                      // button
                                                                      // for
                                                                      // going
                                                                      // to
                                                                      // the
                                                                      // next
                                                                      // item
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      View shuffleButton = findViewById(R.id.indicator_shuffle_box); // The
                                                                     // button
                                                                     // for
                                                                     // toggling
                                                                     // shuffle
                                                                     // mode
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      View repeatButton = findViewById(R.id.indicator_repeat_box); // The
                                                                   // button
                                                                   // for
                                                                   // toggling
                                                                   // repeat
                                                                   // mode
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // Load the theme from preferences
      if (theme == -1) {
         theme = ActivityUtils.getThemeId(this);
      }

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         ActivityUtils.setupActionBar(actionBar, false, homeAsUpHelper
               .shouldUseHomeAsUp(this, "classic"));
         ActivityUtils.applyTheme(this, actionBar, theme);
      }

      ListView listView = getListView();
      registerForContextMenu(listView);
      
      backgroundImage = (ImageView) findViewById(R.id.background_image);
      if (backgroundImage != null) {
         ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio67957_background_image);
      }
      View frosting = findViewById(R.id.background_frosting);
      if (frosting != null) {
         frosting.setBackgroundColor(0x7F333333);
      }

      // A saved track-info item means a lookup was under way before recreation; in that case, or
      // while the dialog is showing, the saved playlist is loaded with a zero maximum age instead
      // of one day.
      boolean loadingTrackInfo = false;
      boolean useCachedMetadata = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoItem = (AudioItem) savedInstanceState
               .getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            loadingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState
               .getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState
               .getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Restores the title text directly, before any service connection exists.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressRunning = savedInstanceState
               .getBoolean("StartProgressWhenActionReady");

         needRefreshAction = savedInstanceState
               .getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState
               .getBoolean("PlaylistIsExpandable");
      }

      refreshPending = false;

      // If the manager is still loading or expanding, no new request is sent; a fresh start only
      // works out whether the playlist is expandable, and the spinner is shown while expansion
      // continues. Otherwise an expandable playlist is loaded from its saved file, and a fixed one
      // is built from the resource arrays and shown at once.
      if (Audio67957_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            // Determine whether the playlist is expandable from
            // the track resources
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio67957_track_types,
                  R.array.Audio67957_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio67957_PlaylistManager.isExpanding(this)) {
            // The playlist has not finished expanding
            showRefreshProgress();
         }
      } else {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio67957_track_types, 
               R.array.Audio67957_track_files); 
         if (playlistExpandable) {
            needRefreshAction = true;
            useCachedMetadata = !showingTrackInfo && !loadingTrackInfo;
            // Try to load the saved playlist file
            loadPlaylist(useCachedMetadata ? DateUtils.DAY_IN_MILLIS
                  : 0L);
         } else {
            // Playlist is not expandable, use fixed playlist
            playlist = new PlaylistExpander(
                  this).setPath("Audio67957/playlist_486698_503402_67957")
                  .setTracks(this,
                        R.array.Audio67957_track_files,
                        R.array.Audio67957_track_titles,
                        R.array.Audio67957_track_descriptions,
                        R.array.Audio67957_track_types)
                  .setLoadPolicy(LoadPolicy.AUTOMATIC).setPlayOrder(getPlaylistMode())
                  .setRepeatMode(getRepeatMode()).setOwnerClass(this.getClass().getName())
                  .build();
            updateListAdapter(listView);
         }
      }

      // Makes the volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      ActivityLifecycleHelper.onCreate(this);
         
      ActivityTheme.apply(this);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }
   }

   /**
    * Each entry's group id names the action and its item id is the bare list position, which
    * onContextItemSelected turns back into a playlist index. The track info entry is added only
    * for a non-null item, and the ringtone entry only on devices with telephony.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v,
         ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      // Cast the context menu item info to get the item index
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      int index = info.position + listOffset;
      if (playlist != null) {
         if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
               String title = item.getTitle();
               menu.setHeaderTitle(title);
               menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable()) {
               menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
               menu.add(2, info.position, 0,
                     R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
               menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
               menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   /**
    * Dialogs are created once per id and reused by showDialog. Id 0 is the about dialog, 3 is an
    * indeterminate progress dialog whose cancel listener acts on the running lookup, and 2
    * inflates the track info layout and keeps it in trackInfoView for onPrepareDialog to fill.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case 0: // About dialog
         dialog = AboutDialogs.createAboutDialog(this);
         break;
      case 3: // Getting track info
         ProgressDialog progress = new ProgressDialog(this);
         progress.setMessage(this
               .getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         progress.setOnCancelListener(new CancelTaskListener(this));
         dialog = progress;
         break;
      case 2: // Track info
         LayoutInflater trackInfoFactory = LayoutInflater.from(this);
         View textEntryView = trackInfoFactory.inflate(
               R.layout.audio_track_info, null);
         trackInfoView = textEntryView;
         AlertDialog.Builder trackInfoAlertBuilder = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(textEntryView).setPositiveButton(
                     android.R.string.ok,
                     new ClickDismissListener(this))
               .setOnCancelListener(new CancelDialogListener(this));
         dialog = trackInfoAlertBuilder.create();
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /**
    * The share provider gets its intent when the menu is created, so it reflects the track at that
    * moment. The refresh item is kept only when needRefreshAction is set, and a spinner requested
    * before the menu existed is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider shareProvider = (ShareActionProvider) shareItem
                  .getActionProvider();
            if (shareProvider != null) {
               shareProvider.setShareHistoryFileName("share_history.xml");
               shareProvider.setShareIntent(createShareIntent());
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      inflater.inflate(R.menu.default_options_menu, menu);

      if (needRefreshAction) {
         // Set menu item to refresh
         refreshItem = menu.findItem(R.id.refresh);
         // showRefreshProgress clears progressRunning once the item exists, so the spinner request
         // is used only once.
         if (progressRunning) {
            showRefreshProgress();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Cancels the lookup and drops the service and image references so the destroyed activity does
    * not keep them.
    */
   @Override
   protected void onDestroy() {
      ActivityLifecycleHelper.onDestroy(this);
      
      super.onDestroy();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      if (backgroundImage != null) {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   /**
    * Negative indexes are ignored.
    */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      int index = position + listOffset;
      if (index >= 0) {
         playTrack(index);
      }
      super.onListItemClick(l, v, position, id);
   }

   /**
    * A case that leaves success false falls through to ActivityUtils and then the superclass, and
    * the first of them that returns true ends the chain. The repeat entries act only when a local
    * playlist exists, while refresh saves the list position before asking for a new expansion.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean success = false;

      switch (item.getItemId()) {

      case R.id.stop:
         if (audioService != null) {
            Intent playIntent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
            startService(playIntent);
         }

         success = true;
         break;
      case R.id.refresh:
         saveListPosition();
         expandPlaylist();
         success = true;
         break;
        
      case R.id.share:
         startActivity(createShareIntent());
         success = true;
         break;
      case R.id.shuffle_mode_on:
         // Set shuffle mode on
         setShuffleMode(PlayOrder.SHUFFLE, null);
         break;
      case R.id.shuffle_mode_off:
         // Set shuffle mode off
         setShuffleMode(PlayOrder.SEQUENTIAL, null);
         break;
      case R.id.repeat_mode_off:
         // Turn off repeat
         if (playlist != null) {
            setRepeatMode(RepeatMode.OFF, null);
            success = true;
         }
         break;
      case R.id.repeat_mode_single:
         // Turn on repeat mode
         if (playlist != null) {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            success = true;
         }
         break;
      case R.id.repeat_mode_all:
         // Set repeat mode to repeat all
         if (playlist != null) {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            success = true;
         }
         break;
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
         success = true;
         break;
      default:
         break;
      }

      // Return true if successful
      success = success || ActivityUtils.handleOptionsItem(this, item)
            || super.onOptionsItemSelected(item);

      return success;
   }

   /**
    * The list position is saved on every pause so updateListAdapter can restore it later.
    */
   @Override
   protected void onPause() {
      ActivityLifecycleHelper.onPause(this);
      
      super.onPause();

      saveListPosition();

      inRetainConfig = false;
   }

   /**
    * Dialog 2 is filled from the saved strings: the title falls back to a no-title message, and
    * each of artist, album, year, shoutcast and description hides its heading, divider line and
    * text when empty. Dialog 3 starts a loader chosen by item type: DownloadInfoLoader on the URI
    * for live streams, MetadataLoader on an asset file descriptor for assets, and LocalInfoTask on
    * the URI otherwise. Each loader reports to a callback that holds the activity and the item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
      case 2: // Track info
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView trackInfoTextView = (TextView) trackInfoView
                     .findViewById(R.id.title_text);
               if (trackInfoTextView != null) {
                  if ((trackInfoTitle != null)
                        && (trackInfoTitle.length() > 0)) {
                     trackInfoTextView.setText(trackInfoTitle);
                  } else {
                     trackInfoTextView
                           .setText(getString(R.string.track_has_no_title));
                  }
               }
               View artistHeadingView = trackInfoView
                     .findViewById(R.id.artist_heading);
               View artistLineView = trackInfoView
                     .findViewById(R.id.artist_line);
               trackInfoTextView = (TextView) trackInfoView
                     .findViewById(R.id.artist_text);
               if ((trackInfoArtist != null)
                     && (trackInfoArtist.length() > 0)) {
                  if (artistHeadingView != null) {
                     artistHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (artistLineView != null) {
                     artistLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setText(trackInfoArtist);
                     trackInfoTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeadingView != null) {
                     artistHeadingView.setVisibility(View.GONE);
                  }
                  if (artistLineView != null) {
                     artistLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setVisibility(View.GONE);
                  }
               }
               View albumHeadingView = trackInfoView
                     .findViewById(R.id.album_heading);
               View albumLineView = trackInfoView
                     .findViewById(R.id.album_line);
               trackInfoTextView = (TextView) trackInfoView
                     .findViewById(R.id.album_text);
               if ((trackInfoAlbum != null)
                     && (trackInfoAlbum.length() > 0)) {
                  if (albumHeadingView != null) {
                     albumHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (albumLineView != null) {
                     albumLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setText(trackInfoAlbum);
                     trackInfoTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeadingView != null) {
                     albumHeadingView.setVisibility(View.GONE);
                  }
                  if (albumLineView != null) {
                     albumLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setVisibility(View.GONE);
                  }
               }
               View yearHeadingView = trackInfoView
                     .findViewById(R.id.year_heading);
               View yearLineView = trackInfoView
                     .findViewById(R.id.year_line);
               trackInfoTextView = (TextView) trackInfoView
                     .findViewById(R.id.year_text);
               if ((trackInfoYear != null)
                     && (trackInfoYear.length() > 0)) {
                  if (yearHeadingView != null) {
                     yearHeadingView.setVisibility(View.VISIBLE);
                  }
                  if (yearLineView != null) {
                     yearLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setText(trackInfoYear);
                     trackInfoTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeadingView != null) {
                     yearHeadingView.setVisibility(View.GONE);
                  }
                  if (yearLineView != null) {
                     yearLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setVisibility(View.GONE);
                  }
               }
               View shoutcastHeadingView = trackInfoView
                     .findViewById(R.id.shoutcast_heading);
               View shoutcastLineView = trackInfoView
                     .findViewById(R.id.shoutcast_line);
               trackInfoTextView = (TextView) trackInfoView
                     .findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null)
                     && (trackInfoShoutcast.length() > 0)) {
                  if (shoutcastHeadingView != null) {
                     shoutcastHeadingView
                           .setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLineView != null) {
                     shoutcastLineView.setVisibility(View.VISIBLE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setText(trackInfoShoutcast);
                     trackInfoTextView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeadingView != null) {
                     shoutcastHeadingView.setVisibility(View.GONE);
                  }
                  if (shoutcastLineView != null) {
                     shoutcastLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setVisibility(View.GONE);
                  }
               }
               View descriptionHeadingView = trackInfoView
                     .findViewById(R.id.description_heading);
               View descriptionLineView = trackInfoView
                     .findViewById(R.id.description_line);
               trackInfoTextView = (TextView) trackInfoView
                     .findViewById(R.id.description_text);
               if ((trackInfoDescription != null)
                     && (trackInfoDescription.length() > 0)) {
                  if (descriptionHeadingView != null) {
                     descriptionHeadingView
                           .setVisibility(View.VISIBLE);
                  }
                  if (descriptionLineView != null) {
                     descriptionLineView
                           .setVisibility(View.VISIBLE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setText(trackInfoDescription);
                     trackInfoTextView.setVisibility(View.VISIBLE);

                     // Restore the scroll position of the enclosing
                     // ScrollView
                     final ScrollView scrollView = (ScrollView) trackInfoView
                           .findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView
                              .post(new ScrollToPositionRunnable(this,
                                    scrollView));
                     }
                  }
               } else {
                  if (descriptionHeadingView != null) {
                     descriptionHeadingView
                           .setVisibility(View.GONE);
                  }
                  if (descriptionLineView != null) {
                     descriptionLineView.setVisibility(View.GONE);
                  }
                  if (trackInfoTextView != null) {
                     trackInfoTextView.setVisibility(View.GONE);
                  }
               }
            }
         }
         break;
      case 3: // Getting track info
         if (trackInfoItem != null) {
            AudioItem item = trackInfoItem;
            if (item != null) {
               boolean isStream = item.getType().isLiveStream();
               if (isStream) {
                  // Track is a live stream
                  trackInfoItem = item;
                  StreamInfoCallback67957 streamInfoCallback67957 = new StreamInfoCallback67957(this, item);
                  DownloadInfoLoader streamTask = new DownloadInfoLoader(streamInfoCallback67957);
                  trackInfoTask = streamTask;
                  streamTask.execute(item.getUri());
               } else {
                  // Track is a local file or downloaded file
                  trackInfoItem = item;
                  FileInfoCallback67957 fileInfoCallback67957 = new FileInfoCallback67957(this, item);
                  if (item.isAsset()) {
                     // Extract track info from the asset file
                     MetadataLoader task = new MetadataLoader(fileInfoCallback67957);
                     trackInfoTask = task;
                     try {
                        String localName = item.getUri();
                        String path = null;
                        String rootFolder = playlist != null ? playlist.getFolder() : null;
                        // The asset path is relative to the playlist folder. Example: folder
                        // "music" and URI "a.mp3" give "music/a.mp3". A null or empty folder uses
                        // the URI as it is, as does a playlist still loading.
                        if (rootFolder != null && !"".equals(rootFolder)) {
                              path = rootFolder + "/" + localName;
                        } else {
                              path = localName;
                        } 
                        task.execute(this.getAssets().openFd(path));
                     } catch (IOException e) {
                        e.printStackTrace();
                        // Unable to open the asset file
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                           // Display "couldn't get track info" message
                           handler
                                 .post(new ShowTrackInfoRunnable(this, item));
                        }
                     }
                  } else {
                     // Get metadata for the file
                     LocalInfoTask task = new LocalInfoTask(fileInfoCallback67957);
                     trackInfoTask = task;
                     task.execute(item.getUri());
                  }

               }
            }
         } else if (handler != null) {
            // Display "couldn't get track info" message
            handler.post(new TrackInfoErrorRunnable67957(this));
         }
         break;
      default:
         break;
      }
   }

   /**
    * Runs each time the menu is shown, so the checked shuffle and repeat entries follow the stored
    * modes even after changes made with the toggle buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean success = false;
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
         if (shuffleMenu != null) {
            MenuItem item = shuffleMenu
                  .findItem((getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatMenu = repeatModeItem.getSubMenu();
         if (repeatMenu != null) {
            RepeatMode currentMode = getRepeatMode();
            int modeItem = R.id.repeat_mode_off;
            switch (currentMode) {
            case OFF:
               modeItem = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               modeItem = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               modeItem = R.id.repeat_mode_all;
               break;
            default:
               modeItem = R.id.repeat_mode_off;
               break;
            }
            MenuItem item = repeatMenu.findItem(modeItem);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      success = super.onPrepareOptionsMenu(menu);

      return success;
   }

   /**
    * Only expandable playlists are refreshed: an EXPANDED status asks for a fresh expansion and a
    * SAVED status reloads the file with a one-day maximum age; any other status leaves the
    * playlist alone.
    */
   @Override
   protected void onRestart() {
      // Called when the activity is back in the foreground.

      super.onRestart();

      if (playlistExpandable) {
         // Playlist may need refreshing, determine whether
         // to expand or re-load
         ActivityLifecycleHelper.onRestart();
         PlaylistStatus status = Audio67957_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            // Playlist has been expanded
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            // Playlist has been saved
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

      listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      super.onResume();

      // Applied once and then cleared.
      if (listState != null) {
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }

      ActivityLifecycleHelper.onResume(this);
   }

   /**
    * Marks that a configuration change is under way; onPause clears the mark again.
    */
   @Override
   public Object onRetainNonConfigurationInstance() {
      inRetainConfig = true;
      return super.onRetainNonConfigurationInstance();
   }


   /**
    * The dialog's scroll position is read only while it is showing, but the dialog strings and
    * flags are always written, null values included, so onCreate can restore them.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);

      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // Save state of track info dialog (scroll view)
      if (showingTrackInfo && (trackInfoView != null)) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      // Save track info dialog strings
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressRunning);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds to the service with a START intent and player type 0 only when neither bound nor
    * pending, registers the three receivers, then refreshes the seek bar from whatever service
    * state is already known.
    */
   @Override
   protected void onStart() {
      super.onStart();

      ActivityLifecycleHelper.onStart(this);
      ActivityUtils.applyActionBarTheme(getSupportActionBar(), theme);

      // Retrieve the saved preference for stream or download
      playerType = PodcastPreferences.getStreamType(this);

      // must create a new connection with playIntent
      if ((!serviceBound) && (!bindPending)) {
         bindPending = true;
         Intent intent = new Intent("com.teldelor.khaled.audio.action.START", null,
               this, AudioService.class);
         intent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE",
               0);
         bindService(intent, serviceConnection,
               Context.BIND_AUTO_CREATE);
      }

      // The receiver filters add the default category alongside their actions.
      if (audioServiceReceiver == null) {
         // Connect broadcast receiver to receive command feedback
         // from the service
         IntentFilter filter = new IntentFilter(
               "com.teldelor.khaled.broadcast.STATE_CHANGED");
         filter.addAction("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.teldelor.khaled.broadcast.POSITION_CHANGED");
         filter.addAction("com.teldelor.khaled.broadcast.TRACK_CHANGED");
         filter.addAction("com.teldelor.khaled.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Audio67957_AudioServiceReceiver(
               this);
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         // Connect broadcast receiver to receive command feedback
         // from the service
         IntentFilter filter = new IntentFilter(
               "com.teldelor.khaled.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.teldelor.khaled.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new Audio67957_SetRingtoneReceiver(
               this);
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.teldelor.khaled.Audio67957.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new Audio67957_PlaylistManagerReceiver(
               this);
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      updateSeekBar();
   }

   /**
    * The playlist file is saved unless the manager is already saving or expanding. Unbinding also
    * covers a bind still pending, and the cached view references are cleared so the next start
    * looks them up again.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable) {
         if (!Audio67957_PlaylistManager.isSavingOrExpanding(this)) {
            // Update persistent playlist file
            savePlaylist();
         }
      }

      if (cacheRefreshTask != null) {
         cacheRefreshTask.cancel(true);
         cacheRefreshTask = null;
      }

      // Unbind from audio service
      if (serviceBound || bindPending) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindPending = false;
      }

      // Disconnect receivers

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

      // Reset references
      trackTitleView = null;
      seekBar = null;
      // Also resets progressRunning, so a stopped activity does not carry a spinner request
      // forward.
      hideRefreshProgress();
 

      ActivityLifecycleHelper.onStop(this);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Builds an empty playlist with the stored play order and repeat mode and places it in the
    * manager's static slot before starting EXPAND with the resource ids and a request to save
    * afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast. If the builder gives null, a
    * toast is shown and the list is refreshed with the current playlist.
    */
   final void expandPlaylist() {
      // Start the PlaylistManager service to expand the playlist
      Intent intent = new Intent(
            "com.teldelor.khaled.Audio67957.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio67957_PlaylistManager.class
            );
      Playlist newPlaylist = new PlaylistExpander(this)
            .setPath("Audio67957/playlist_486698_503402_67957")
            .setLoadPolicy(LoadPolicy.AUTOMATIC).setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName())
            .build();
      if (newPlaylist != null) {
         Audio67957_PlaylistManager.setPlaylist(newPlaylist);
         intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID",
               R.array.Audio67957_track_files);
         intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID",
               R.array.Audio67957_track_titles);
         intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Audio67957_track_descriptions);
         intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Audio67957_track_types);
         intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67957_playlist.json");
         intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(intent);
         showRefreshProgress();
      } else {
         Toast.makeText(this, R.string.unable_to_expand_playlist,
               Toast.LENGTH_LONG).show();
         updateListAdapter(getListView());
      }
   }

   /**
    * Removes the spinner from the refresh item when it exists and forgets any pending spinner
    * request.
    */
   final void hideRefreshProgress() {
      if (refreshItem != null) {
         refreshItem.setActionView(null);
      }
      progressRunning = false;
   }

   /**
    * Enum.valueOf returns a value or throws, so the fallbacks to the playlist, the service and
    * then SEQUENTIAL are reached only when the preferences object is null. A stored name that is
    * not a PlayOrder constant makes valueOf throw IllegalArgumentException.
    */
   final PlayOrder getPlaylistMode() {
      // Read the play order from shared preferences
      PlayOrder prefPlayOrder = null;
      SharedPreferences preferences = getSharedPreferences(
            "com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         prefPlayOrder = PlayOrder.valueOf(preferences
               .getString("PLAYLIST_MODE",
                     PlayOrder.SEQUENTIAL.name()));
      }
      if (prefPlayOrder == null) {
         if (playlist != null) {
            prefPlayOrder = playlist.getPlayOrder();
         } else if (audioService != null) {
            prefPlayOrder = audioService.getPlayOrder();
         } else {
            prefPlayOrder = PlayOrder.SEQUENTIAL;
         }
      }

      return prefPlayOrder;

   }

   /**
    * Same scheme as getPlaylistMode: the fallbacks run only when the preferences object is null,
    * and an unknown stored name throws.
    */
   final RepeatMode getRepeatMode() {
      // Read the repeat mode from shared preferences
      RepeatMode prefRepeatMode = null;
      SharedPreferences preferences = getSharedPreferences(
            "com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         prefRepeatMode = RepeatMode.valueOf(preferences
               .getString("REPEAT_MODE",
                     RepeatMode.OFF.name()));
      }
      if (prefRepeatMode == null) {
         if (playlist != null) {
            prefRepeatMode = playlist.getRepeatMode();
         } else if (audioService != null) {
            prefRepeatMode = audioService.getRepeatMode();
         } else {
            prefRepeatMode = RepeatMode.OFF;
         }
      }

      return prefRepeatMode;
   }

   /**
    * Stores the first visible row and its top offset, which is 0 for an empty list, in this
    * activity's private preferences, together with the playback state and current index when a
    * playlist exists.
    */
   private void saveListPosition() {
      // Get first visible position
      int index = getListView().getFirstVisiblePosition();
      View firstVisible = getListView().getChildAt(0);
      int top = (firstVisible == null) ? 0 : firstVisible.getTop();
      // Get preferences object
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putInt("listIndex", index);
            editor.putInt("listTop", top);

            // Save player state
            if (playlist != null) {
               editor.putString("playerState", playlist.getPlaybackState()
                     .name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
             
            }
            // Commit changes
            editor.commit();
         }
      }
   }

   /**
    * True only when the service's playlist matches the local one, not merely when the service
    * plays something.
    */
   final boolean isPlayingPlaylist() {
      return (audioService != null)
            && (playlist != null)
            && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Assumes a phone when no TelephonyManager is returned; otherwise a phone type of none means no
    * phone.
    */
   private boolean isPhoneAvailable() {
      boolean result = true;
      TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telManager != null) {
         result = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return result;
   }

   /**
    * Prefers the service's now-playing text, with a remote item's URI appended; without a current
    * service track it describes the local current item, and as a last resort names the app.
    */
   private Intent createShareIntent() {
      String shareBody = "";
      // Attempt to read the currently playing text from
      // the audio service, if we have
      // a reference to it
      if ((audioService != null) && audioService.hasCurrentTrack()) {
         // Service has a current item
         String text = audioService.getNowPlayingText();
         // The placeholder no-track text is not shared as a track name.
         if ((text != null) && (text.length() > 0)
               && !text.equals(getString(R.string.no_track))) {
            // Use the now playing text
            shareBody = getString(R.string.listening_to, text);
         }

         AudioItem item = audioService.getCurrentItem();
         if (item != null) {
            if (item.isRemote()) {
               // Append the item's URI
               shareBody = ((shareBody.length() > 0) ? shareBody
                     + " " : "") + item.getUri();
            }
         }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
         // Determine the currently selected playlist item
         // and use it to create the shareBody text
         shareBody = describeItem(playlist.getCurrentItem());
      }
      if (shareBody.length() == 0) {
         // Use the app name to identify this app
         shareBody = getString(R.string.listening_to,
               ActivityUtils.getAppName(this, theme));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      return shareIntent;
   }

   private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);

   private ServiceConnection cacheServiceConnection = new CacheServiceConnection67957(this);

   /**
    * When the refresh menu item does not exist yet, the request is remembered in progressRunning
    * for onCreateOptionsMenu.
    */
   private void showRefreshProgress() {
      if (refreshItem != null) {
         refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
         progressRunning = false;
      } else {
         progressRunning = true;
      }
   }

   /**
    * The seek bar is enabled only while the service plays this playlist. Its maximum is the
    * service duration, and a position or duration of -1 shows "0:00". While playing,
    * progressRunnable is posted after 1000 ms to keep the bar moving, and a new change listener is
    * attached on each call.
    */
   final void updateSeekBar() {
      // Show and update seek bar and refresh
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if ((audioService != null) && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null) {
                  // Set track title
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int seekto = audioService.getPosition();
               if (seekto != -1) {
                  seekBar.setProgress(seekto);
                  String currTime = TimeFormatter.format(seekto);
                  setCurrentTimeText(currTime);
               } else {
                  seekBar.setProgress(0); // while seek bar is
                  // blank
                  setCurrentTimeText("0:00"); // while elapsed
                  // time is
                  // blank
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  String totalTime = TimeFormatter.format(duration);
                  setTotalTimeText(totalTime);
               } else {
                  setTotalTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // Update the progress bar
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // Hook up listener for when the progress of
            // the seek bar changes
            seekBar.setOnSeekBarChangeListener(new SeekBarListener67957(this));
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   Runnable progressRunnable = new ProgressUpdateRunnable(this);

   /**
    * The current playlist goes into the manager's static slot before the SAVE request, which is
    * how the manager gets it; the PLAYLIST_SAVED reply is ignored by the receiver.
    */
   final void savePlaylist() {
      // Start the PlaylistManager service to save the playlist
      Intent intent = new Intent(
            "com.teldelor.khaled.Audio67957.PlaylistManager.action.SAVE",
            null,
            this,
            Audio67957_PlaylistManager.class
            );
      intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67957_playlist.json");
      Audio67957_PlaylistManager.setPlaylist(playlist);
      startService(intent);
   }
   
}
