/*
 * Shows a fixed set of audio tracks as a list with play, pause, previous and next buttons, a seek
 * bar and shuffle and repeat indicators. Playback is delegated to AudioService: onStart binds to
 * it through serviceConnection, and each control sends the service an action intent with
 * startService. When the track list is expandable, the playlist is loaded or built by the
 * Audio67956_PlaylistManager service, which passes playlists through its static
 * setPlaylist/getPlaylist and reports back by broadcast. Three receivers are registered in onStart
 * and unregistered in onStop: one for the audio service, one for the set-ringtone service and one
 * for the playlist manager; each calls back into this activity's package-private fields and
 * methods. Play order and repeat mode persist in the shared preferences file
 * "com.teldelor.khaled.AudioActivity", while the list scroll position lives in this activity's own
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

public class Audio67956 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares one helper; onCreate asks it whether the action bar should
     * use home-as-up for the "classic" style.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private Audio67956_PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog (id 2) displays. onSaveInstanceState
     * stores all of them and onCreate reads them back, so the dialog survives a restart with the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved under "GettingTrackInfo", and a
     * non-null restored value makes onCreate load any saved playlist regardless of its age.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info loader, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the tracks are handled by the playlist manager rather than built directly. It
     * decides whether onCreate loads, onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is idle, or stopped on another playlist, refreshList starts track
     * 0 and then clears the flag. onCreate resets it to false.
     */
    boolean refreshOnResume;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * ListView state captured in onSaveInstanceState. onResume applies it once and then clears it,
     * so a later resume does not jump back to an old position.
     */
    private Parcelable listState;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu honours
     * it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is kept in the saved instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to adapter positions to turn them into playlist indexes. Both the context menu
     * handlers and onListItemClick apply it.
     */
    private int listOffset;
    Playlist playlist;
    CacheStore cacheStore;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The text last shown as the track title.
     */
    String statusText;

    /**
     * Null until the service connection supplies it. Every use is guarded, or sits behind
     * isPlayingThisPlaylist, which is false while it is null.
     */
    AudioService audioService;
    private Audio67956_AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending
     * AudioCacheService an intent.
     */
    AudioCacheService audioCacheService;
    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private Audio67956_SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 means not yet read; onCreate fills it from ActivityUtils only in that case.
     */
    int themeStyle = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Reused by toast().
     */
    private Toast toast = null;

    /**
     * serviceBound and bindRequested together keep onStart from binding twice while a bind is
     * pending. onStop unbinds when either is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These four flags gate both the context menu entries that are added and the actions
     * onContextItemSelected performs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Whether the options menu should contain a 'Share' action.
     */
    private boolean shareMenuEnabled = true;

    boolean blinkVisible = false;

    /**
     * Used in onPrepareDialog to post the error and no-track runnables, so they run on the main
     * thread after the dialog preparation has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    private ServiceConnection serviceConnection = new AudioServiceConnection67956(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection67956(this);

    /**
     * Blinks the current-time text while playback is paused. The receiver starts it on Paused and
     * stops it on Playing, Preparing and Stopped.
     */
    DelayedProgress delayedProgress = new DelayedProgress(new BlinkRunnable67956(this));
    /**
     * Posted by updateSeekBar one second ahead while the service is playing.
     */
    Runnable progressRunnable = new ProgressRunnable(this);

    /*
     * Builds the "listening to" text for the given track.
     */
    private String describeItem(final AudioItem item) {
        // The result is "title (artist, album, year)", with each empty part left out. trackDisp is
        // true when the artist is non-empty, artistDisp when the album is, and yearDisp when the
        // year held in track is. For example, title "Song", empty artist, album "LP" and year
        // "1999" give "Song (LP, 1999)". If all three parts are empty, no parentheses are added.
        String desc = "";
        if (item != null) {
            desc = item.getTitle();
            if ((desc != null) && (desc.length() > 0)) {
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String track = item
                    .getYear();
                final boolean trackDisp = (artist != null)
                    && (artist.length() > 0);
                final boolean artistDisp = (album != null)
                    && (album.length() > 0);
                final boolean yearDisp = (track != null)
                    && (track.length() > 0);
                if (trackDisp || artistDisp || yearDisp) {
                    desc += " ("; //$NON-NLS-1$
                    if (trackDisp) {
                        desc += artist;
                        if (artistDisp) {
                            desc += ", " + album; //$NON-NLS-1$
                        }
                        if (yearDisp) {
                            desc += ", " + track; //$NON-NLS-1$
                        }
                    } else {
                        if (artistDisp) {
                            desc += album;
                            if (yearDisp) {
                                desc += ", " + track; //$NON-NLS-1$
                            }
                        } else {
                            if (yearDisp) {
                                desc += track;
                            }
                        }
                    }
                    desc += ")"; //$NON-NLS-1$
                }
                // For remote items the URI follows after a space, so a shared message still points
                // at the stream.
                if (item.isRemote() == true) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.getUri();
                }
            } else {
                // Without a title the URI stands alone, and a null or empty URI becomes an empty
                // description. No artist, album or year is added in this case.
                desc = item.getUri();
                if ((desc != null) && (desc.length() > 0)) {
                    desc = item
                        .getUri();
                } else {
                    desc = "";
                }
            }
        }
        // The description is inserted into the listening_to format. Even an empty description
        // therefore yields non-empty text.
        String string = getString(R.string.listening_to, desc);
        return string;
    }

    /**
     * Returns the localized name of a ringtone type.
     * 
     * @param type One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
     *            TYPE_ALARM.
     */
    private String ringtoneTypeName(final int type) {

        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            // The callers in this class pass only the three RingtoneManager constants handled
            // above.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The checks run in a fixed order: external storage mounted, playlist present, index valid
     * with a non-null item, not a live stream, and telephony present when a ringtone is requested.
     * The first failing check shows a long toast and stops. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the type, and its result comes back as a
     * broadcast to Audio67956_SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIx, final int type) {
        if (Environment.MEDIA_MOUNTED
            .equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIx) == true) {
                item = playlist.getItem(trackIx);
            }
            if (item == null) {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            } else {
                if (item.getType().isLiveStream() == true) {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if ((hasTelephony() == false)
                    && (type == RingtoneManager.TYPE_RINGTONE)) {
                    /*
                     * Only a ringtone cannot be set on a device without
                     * telephony.
                     */
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The folder goes along with the item, presumably so the service can resolve
                    // the item's URI relative to it.
                    final Intent setSoundIntent = new Intent(this,
                        SetRingtoneService.class);
                    setSoundIntent.putExtra(
                        "com.teldelor.khaled.SetRingtoneService.AUDIO_ITEM", item);
                    setSoundIntent.putExtra(
                            "com.teldelor.khaled.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    setSoundIntent.putExtra("com.teldelor.khaled.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setSoundIntent);
                }
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxAge in milliseconds.
     * onCreate passes one day, or 0 when restoring track info, and onRestart passes one day. The
     * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist from scratch.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent playlistLoadIntent = new Intent(
            "com.teldelor.khaled.Audio67956.PlaylistManager.action.LOAD",
            null, this, Audio67956_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67956_playlist.json");
        playlistLoadIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistLoadIntent);
    }

    void refreshList(ListView list) {
        if (list == null) {
            return;
        }
        // The adapter is created only once; later calls just hand the current playlist to the
        // existing adapter.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio67956));
        } else {
            PlaylistAdapter theAdapter = (PlaylistAdapter) getListAdapter();
            if (theAdapter != null) {
                theAdapter.setPlaylist(this.playlist);
            }
        }
        // Restores the scroll spot saved by saveListPosition. getPreferences is this activity's
        // own file, separate from the "com.teldelor.khaled.AudioActivity" file that holds the play
        // modes. Example: listIndex 12 and listTop -30 put row 12 at the top, shifted 30 pixels
        // above the edge.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            int listTop = settings.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }
        // Auto-start happens only when refreshOnResume was set, and only once, because the flag is
        // cleared afterwards. It starts when the service is idle, or when the service is stopped
        // on a playlist that does not match ours. A paused or playing service is left alone.
        if ((refreshOnResume == true) && (playlist != null) && (audioService != null)) {
            final boolean music = playlist.matches(audioService.getPlaylist());
            if ((audioService.isIdle() == true) || ((audioService.isStopped() == true) && (music == false))) {
                final int trackIx = 0;
                playTrack(trackIx);
            }
            refreshOnResume = false;
        }
    }

    private void updateShuffleIndicator(PlayOrder order) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        // Any order other than SHUFFLE shows the "off" icon.
        switch (order) {
        case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            break;
        case SHUFFLE:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            break;
        default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        }
        
    }
    
    /**
     * Applies the play order to this activity's playlist and the service's
     * playlist, stores it and optionally shows a message.
     */
    private void setPlaylistMode(PlayOrder order, final String message) {
        // Our playlist is shuffled here. The service's playlist is shuffled separately only when
        // hasSameOrder says it is not ours, so a playlist held by both is shuffled once per call.
        if (playlist != null) {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                if ((playlist == null) || (p.hasSameOrder(playlist) == false)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        // The enum name is stored so currentPlaylistMode can turn it back with PlayOrder.valueOf.
        SharedPreferences settings = 
            getSharedPreferences("com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            toast(message);
        }
    }
    
    private void updateRepeatIndicator(RepeatMode repeat) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        switch (repeat) {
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
        }
        
    }
    
    /**
     * Applies the repeat mode to the service and the playlist, stores it and
     * optionally shows a message.
     */
    private void setRepeatMode(RepeatMode repeat, final String message) {
        // Unlike shuffle, repeat is set on the service itself as well as on our playlist. The
        // service's playlist object is not touched here.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        updateRepeatIndicator(repeat);
        SharedPreferences settings = 
            getSharedPreferences("com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name for currentRepeatMode to read back with valueOf.
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            toast(message);
        }
    }

    /**
     * Empty or null messages show nothing. One Toast is created lazily and reused, so repeated
     * calls update its text rather than creating a new toast each time.
     */
    private void toast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    
    /**
     * Exactly one of the two buttons is visible. The pause button shows only when playback is
     * running and the service's playlist matches ours; playback of another playlist still shows
     * the play button. Buttons are looked up lazily in case onCreate could not find them.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean ours = playing && isPlayingThisPlaylist();
        if(playButton == null) {
          playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (ours) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
          pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (ours) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The track is read from the list adapter, so refreshList must have set an adapter before this
     * runs. An out-of-range index reaches the adapter's getItem.
     */
    void playTrack(final int trackIx) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIx);
        }
        final AudioItem item = (AudioItem) getListAdapter()
            .getItem(trackIx);
        if (item != null) {
            if (this.audioService != null) {
                // Our playlist is handed to the service and applied, with auto-play off. The play
                // intent then names the track by TRACK_INDEX.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.applyPlaylist();
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService
                        .getClass());
                startIntent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX", trackIx);
                startService(startIntent);
                // Clearing the cached title view makes the next updateSeekBar refill the title
                // from the service's now-playing text.
                this.trackTitleView = null;
                // If the service is not bound yet, binding is requested here and the seek bar is
                // left for the connection to update. If it is bound, the seek bar is refreshed at
                // once.
                if (this.serviceBound == false) {
                    this.bindRequested = true;
                    bindService(startIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as "no telephony". If the system
     * returns no manager, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows the text as the track title and remembers it.
     * 
     * @param text The text to set as the title.
     */
    final void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so it can be saved in the instance
        // state and compared against the no_track text by the audio service receiver.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist shell with path, load policy, current order, current repeat mode and
     * owner, then places it in the manager's static slot for the EXPAND action to fill. The extras
     * point the manager at the four track resource arrays, and SAVE_AFTER_EXPANDING makes it save
     * the result. The refresh spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it. If the builder returns null, a toast appears and the list is redrawn with
     * the existing playlist.
     */
    final void expandPlaylist() {
        final Intent playlistExpandIntent = new Intent("com.teldelor.khaled.Audio67956.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio67956_PlaylistManager.class);
        final Playlist pl = new PlaylistExpander(this).setPath("Audio67956/playlist_486698_503402_67956")
                .setLoadPolicy(LoadPolicy.AUTOMATIC)
                .setPlayOrder(this.currentPlaylistMode())
                .setRepeatMode(this.currentRepeatMode())
                .setOwnerClass(this.getClass().getName()).build();
        if (pl != null) {
            Audio67956_PlaylistManager.setPlaylist(pl);
            playlistExpandIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio67956_track_files);
            playlistExpandIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio67956_track_titles);
            playlistExpandIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio67956_track_descriptions);
            playlistExpandIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio67956_track_types);
            playlistExpandIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME",
                "Audio67956_playlist.json");
            playlistExpandIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistExpandIntent);
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * The stored name defaults to OFF, and RepeatMode.valueOf throws on a name it does not know.
     * The fallback to the playlist, then the service, then OFF is reached only when no preferences
     * object is returned.
     */
    final RepeatMode currentRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences settings = 
            getSharedPreferences("com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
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
     * Works the same way as currentRepeatMode: the stored PLAYLIST_MODE name defaults to
     * SEQUENTIAL, and the playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object comes back.
     */
    final PlayOrder currentPlaylistMode() {
        PlayOrder mode = null;
        final SharedPreferences settings = 
            getSharedPreferences("com.teldelor.khaled.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = PlayOrder.valueOf(
                settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
     * Saves the first visible row and its top offset for refreshList to restore. The offset is
     * negative when that row is partly scrolled off; for example, row 12 scrolled 30 pixels up
     * stores listIndex 12 and listTop -30. With no visible child the offset is 0. Called from
     * onPause and before a manual refresh.
     */
    private void saveListPosition() {
        final int ix = getListView().getFirstVisiblePosition();
        final View itemView = getListView().getChildAt(0);
        final int top = (itemView == null ? 0 : itemView.getTop());
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", ix);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The playback state and current track are saved only when a playlist exists.
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * @return true if the audio service is playing this activity's playlist
     */
    final boolean isPlayingThisPlaylist() {
        // Uses matches rather than object identity, so a reloaded copy of the same playlist still
        // counts as ours.
        return (audioService != null) && (playlist != null)
            && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The text is chosen in order. If the service has a current track, its now-playing text is
     * used unless it is empty or equals no_track, followed by the URI for remote items. Otherwise
     * our playlist's current item is described by describeItem. If that leaves nothing, the app
     * name is used.
     */
    private Intent createShareIntent() {
        String text = "";
        if ((audioService != null) && (audioService.hasCurrentTrack() == true)) {
            String extra = audioService.getNowPlayingText();
            if ((extra != null) &&
                (extra.length() > 0) &&
                (extra.equals(getString(R.string.no_track)) == false)) {
                text = getString(R.string.listening_to, extra);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && (item.isRemote())) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else {
            // A current index of -1 means no track is selected, so there is nothing to describe.
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = describeItem(playlist.getCurrentItem());
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActivityUtils
                .getAppName(this, themeStyle));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    /**
     * If the menu is not built yet, only the request is recorded; onCreateOptionsMenu shows the
     * spinner once the refresh item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any pending request, so a later menu creation will not show a stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears the cached reference.
     * The bar is enabled only while the service plays our playlist. A position or duration of -1
     * shows 0 and "0:00". While playing, progressRunnable is posted one second ahead to keep the
     * bar moving. The seek listener and play/pause buttons are refreshed on each enabled call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist() == true)) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack() == true) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled from the service only when the cached view is null, as
                    // it is after playTrack or onStop. This keeps the title from being overwritten
                    // on every refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter
                            .format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener67956(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent, because the
     * intent carries only the file name. The PLAYLIST_SAVED broadcast that follows needs no
     * handling.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.teldelor.khaled.Audio67956.PlaylistManager.action.SAVE",
            null, this, Audio67956_PlaylistManager.class);
        saveIntent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67956_playlist.json");
        Audio67956_PlaylistManager.setPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * @return true if the track at the given URI has a file in the audio cache
     */
    boolean isCached(String uri) {
        // Requires a bound cache service and a non-empty URI. The answer comes from whether the
        // file at the cache path exists on disk.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's track selected in it. If
        // the service holds a different playlist that does not match newPlaylist, nothing is
        // handed over. Otherwise the index is the service playlist's current index when that entry
        // is still the service's current item. If not, the current item is searched in newPlaylist
        // by item and then by URI. For example, a service index of -1 while item X plays, with X
        // at position 5 in newPlaylist, selects 5.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newTrack = servicePlaylist.getCurrentIndex();
                    if ((newTrack == -1)
                        || (AudioItem.isSame(servicePlaylist.getItem(newTrack),
                            audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrack = newPlaylist.indexOf(currentItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // An index of -1, or one not found, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The playback state is copied whenever the service already had a playlist,
                // including when that playlist is identical to ours.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.applyPlaylist();
        }
    }

    void stopDelayedProgress() {
        // Blinking may have left the current-time text hidden, so it is forced visible again.
        // Nothing happens before the time view has been looked up.
        if ((delayedProgress != null) && (currentTimeView != null)) {
            delayedProgress.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startDelayedProgress() {
        if (delayedProgress != null) {
            delayedProgress.startBlinking();
        }
    }

    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    void updateIndicators() {
        updateShuffleIndicator(currentPlaylistMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int responseCode,
        final Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityLifecycleHelper sees the back press before the activity handles it.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {

        // For play, our playlist is handed to the service, which then starts at the playlist's
        // current index, or 0 when there is no playlist, with PLAYER_TYPE 0.
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.applyPlaylist();
                Intent startIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
                startIntent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra(
                    "com.teldelor.khaled.extra.PLAYER_TYPE",
                    0);
                startService(startIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null,
                    this, audioService.getClass());

                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopintent = new Intent(audioService.getStopAction(),
                    null,
                    this, audioService.getClass());

                startService(stopintent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays our playlist, it moves to the previous track itself.
            // Otherwise only our playlist's current index moves and the list is redrawn; nothing
            // starts playing.
            if (isPlayingThisPlaylist() == true) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Works like previous: the service advances if it plays our playlist, and otherwise
            // our playlist moves forward with reason MANUAL and the list is redrawn.
            if (isPlayingThisPlaylist() == true) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                AdvanceReason reason = AdvanceReason.MANUAL;
                playlist.moveToNext(reason);
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle_box) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. The repeat box below cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each change.
            PlayOrder mode = this.currentPlaylistMode();
            if (mode == PlayOrder.SEQUENTIAL) {
                this.setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat_box) {
            RepeatMode mode = this.currentRepeatMode();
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

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        // The item id holds the adapter position given in onCreateContextMenu, and the group id
        // selects the action. An id of -1 is left to the superclass. The offset is added here to
        // turn the position into a playlist index.
        final int localListPos = item.getItemId();
        if (localListPos == -1) {
            result = super.onContextItemSelected(item);
        } else {
            result = true;
            final int listPosition = this.listOffset + localListPos;
            switch (item.getGroupId()) {
            case 1: // Set as ringtone
                if (ringtoneEnabled == true) {
                    setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set as notification sound
                if (notificationEnabled == true) {
                    setAsSound(listPosition,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set as alarm sound
                if (alarmEnabled == true) {
                    setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4: // Share
                if (shareEnabled == true) {
                    Intent i = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null) {
                            String msg = describeItem(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(
                                   R.string.listening_to,
                                    ActivityUtils
                                        .getAppName(this, themeStyle));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(listPosition);
                    if (selectedItem != null) {
                        // The item is stored first because onPrepareDialog for dialog 3 reads it
                        // to choose and start the info loader.
                        pendingInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download to cache and play
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(listPosition);
                    // Only cacheable items that are not live streams are downloaded. A bound cache
                    // service is called directly; otherwise a DOWNLOAD intent starts
                    // AudioCacheService. Group 11 sets autoplay and group 12 does not.
                    if ((selectedItem != null) && (selectedItem.isCacheable() == true)
                        && (selectedItem.getType().isLiveStream() == false)) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.getUri(),
                                false, true);
                        } else {
                            final Intent cacheIntent = new Intent(
                                "com.teldelor.khaled.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.teldelor.khaled.extra.FROM_URI",
                                selectedItem.getUri());
                            cacheIntent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 12: // Download to cache only
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(listPosition);
                    if ((selectedItem != null) && (selectedItem.isCacheable() == true)
                        && (selectedItem.getType().isLiveStream() == false)) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.getUri(),
                                false, false);
                        } else {
                            final Intent cacheIntent = new Intent(
                                "com.teldelor.khaled.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.teldelor.khaled.extra.FROM_URI",
                                selectedItem.getUri());
                            cacheIntent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling requires a bound cache service; there is no intent fallback for it.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(listPosition);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.getUri());
                    }
                }
                break;
            case 14:
                playTrack(listPosition);
                break;
            case 15:
                playTrack(listPosition);
                break;
            case 16:
                // Pause and stop act only when the service plays our playlist and the chosen row
                // is its current track. Any other row is ignored.
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.matches(audioService.getPlaylist()) == true)
                        && (playlist.isCurrentIndex(listPosition) == true)) {
                        audioService.applyPlaylist();
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                             this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.matches(audioService.getPlaylist()) == true)
                        && (playlist.isCurrentIndex(listPosition) == true)) {
                        audioService.applyPlaylist();
                        audioService.setAutoPlay(false);
                        final Intent stopintent = new Intent(audioService.getStopAction(), null,
                             this,
                            audioService.getClass());
                        startService(stopintent);
                    }
                }
                break;
            case 18: // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    // For the playing current track, the service seeks to 0 and the cached
                    // progress is reset. For any other row, only the cached progress is reset,
                    // which needs a bound cache service. The list is redrawn only when something
                    // changed.
                    if ((playlist.matches(audioService.getPlaylist()) == true)
                        && (playlist.isCurrentIndex(listPosition) == true)) {
                        audioService.applyPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listPosition);
                    if (track != null) {
                        // Deletion goes to the bound cache service when there is one, and
                        // otherwise a DELETE intent carries the URI to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.getUri());
                        } else {
                            final Intent deleteIntent = new Intent(
                                "com.teldelor.khaled.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra("com.teldelor.khaled.extra.FROM_URI",
                                track.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.audio_list);
        final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout instead of taking the stub's id.
            musicControlStub.setInflatedId(View.NO_ID);
            final View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
            } else {
                TextView v = (TextView)musicControls.findViewById(R.id.track_title);
                if (v != null) {
                    try {
                        // The title color is parsed at runtime; a parse failure leaves the
                        // layout's color.
                        v.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // Keep the default color.
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
          }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
          }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffleLayout =
            this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleLayout != null) {
            shuffleLayout.setOnClickListener(this);
        }
        final View repeatLayout =
            this.findViewById(R.id.indicator_repeat_box);
        if (repeatLayout != null) {
            repeatLayout.setOnClickListener(this);
        }

        // themeStyle is read only while it still holds -1.
        if (themeStyle == -1) {
            themeStyle = ActivityUtils.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityUtils
                    .setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActivityUtils
                    .applyTheme(this, actionBar, themeStyle);
        }
        final ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio67956_background_image);
        }
        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Translucent dark gray.
            frosting.setBackgroundColor(0x7F333333);
        }

        // Set when a pending info item was restored. It makes the load below accept a saved
        // playlist of any age.
        boolean updatePlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                .getBoolean("ShowingTrackInfo");
            if ((pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                updatePlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                .getBoolean("PlaylistIsExpandable");
        }
        refreshOnResume = false;
        // If the manager is idle, an expandable list is loaded from the saved file and arrives
        // later by broadcast. A non-expandable list is built here straight from the four resource
        // arrays and shown at once. If the manager is busy, this activity waits for its broadcast,
        // recomputes expandability only on a fresh start, and shows the spinner during an
        // expansion.
        if (Audio67956_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio67956_track_types, R.array.Audio67956_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                /*
                 * When restoring track info, any saved playlist is used
                 * regardless of its age.
                 */
                final long expansionTime = ((showingTrackInfo == false) &&
                    (updatePlaylist == false) ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(expansionTime);
            } else {
                final PlaylistExpander builder = new PlaylistExpander(this)
                        .setPath("Audio67956/playlist_486698_503402_67956");
                final Playlist pl = builder
                        .setTracks(this,
                            R.array.Audio67956_track_files,
                            R.array.Audio67956_track_titles,
                            R.array.Audio67956_track_descriptions,
                            R.array.Audio67956_track_types)
                        .setLoadPolicy(LoadPolicy.AUTOMATIC)
                        .setPlayOrder(this.currentPlaylistMode())
                        .setRepeatMode(this.currentRepeatMode())
                        .setOwnerClass(this.getClass().getName()).build();
                this.playlist = pl;
                refreshList(listView);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio67956_track_types, R.array.Audio67956_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio67956_PlaylistManager.isExpanding(this) == true) {
                showRefreshProgress();
            }
        }

        // Let the volume buttons control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this);

        ActivityTheme
            .apply(this);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
        final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu item ids below carry itemInfo.position without the offset, because
        // onContextItemSelected adds the offset itself. A position outside the playlist produces a
        // menu with no items.
        final int listPosition = itemInfo.position + this.listOffset;
        
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(listPosition)) {
                AudioItem track = this.playlist.getItem(listPosition);
                if (track != null) {
                    // The track info entry is offered only when a track exists; otherwise a
                    // generic header is used.
                    menu.setHeaderTitle(track.getTitle());
                    menu.add(6, itemInfo.position, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled == true) {
                    // The ringtone entry also requires telephony, matching the check in
                    // setAsSound.
                    if (hasTelephony() == true) {
                        menu.add(1, itemInfo.position, 0,
                            R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled == true) {
                    menu.add(2, itemInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled == true) {
                    menu.add(3, itemInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled == true) {
                    menu.add(4, itemInfo.position, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }

    }

    /**
     * Dialog 0 is the about dialog, 2 the track info dialog and 3 the
     * progress dialog shown while track info is fetched.
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case 0:
            dialog = AboutDialogs.createAboutDialog(this);
            break;
        case 2:
            // The framework creates each managed dialog once, so trackInfoView is inflated once
            // and refilled by onPrepareDialog on every show.
            trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
            builder.setTitle(R.string.track_info_dialog_title).setView(
                trackInfoView);
            builder.setPositiveButton(android.R.string.ok,
                new PositiveClickListener(this));
            builder.setOnCancelListener(new CancelListener(this));

            dialog = builder.create();
            break;
        case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog
                .setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                .setOnCancelListener(new ProgressCancelListener67956(this));
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled == true) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider provider = (ShareActionProvider) item
                    .getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built now, so the share provider offers the text that
                    // applied when the menu was created. The share case in onOptionsItemSelected
                    // builds a fresh intent instead.
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when needRefreshAction is set, and a deferred spinner
        // request is honoured here. Otherwise the item is removed and the reference cleared, so
        // the spinner methods do nothing.
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        // The running info task is cancelled so its callback does not report to a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingInfoItem = null;
        audioService = null;
        // Both background drawables are released so the image is not held past the activity's end.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int listPosition,
        long id) {
        final int trackIx = listPosition + this.listOffset;
        // Negative indexes are skipped, but the click still reaches the superclass.
        if (trackIx >= 0) {
            playTrack(trackIx);
        }
        super.onListItemClick(list, view, listPosition, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left with result false are offered to ActivityUtils and then to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.refresh: {
            // The scroll position is saved before expanding so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        }
        case R.id.share: {
            startActivity(createShareIntent());
            break;
        }
        case R.id.shuffle_mode_on:
            // The shuffle items apply the mode and still return false, so ActivityUtils and the
            // superclass also see them.
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            // Without a playlist the repeat mode is not changed and the item falls through to the
            // other handlers.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        case R.id.goto_current_track: {
            // Always shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            break;
        }
        default:
            result = false;
            break;
        }
        if (result == false) {
            result = ActivityUtils.handleOptionsItem(this, item);
            if (result == false) {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so refreshList can restore it later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // The dialog is filled only while showingTrackInfo is set. Each of artist, album,
            // year, shoutcast and description shows its heading, line and text when its value is
            // non-empty, and hides all three otherwise. A missing title shows track_has_no_title.
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null)
                        && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView
                    .findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView
                    .findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                    && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted to the scroll view's queue so it runs after this preparation
                            // finishes.
                            scrollview.post(new ScrollRunnable(this, scrollview));
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // The loader depends on the item. Live streams use DownloadInfoLoader on the URI,
            // assets use MetadataLoader on the asset file, and anything else uses LocalInfoTask.
            // The task is kept in trackInfoTask so onDestroy can cancel it.
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream() == true) {
                    this.pendingInfoItem = item;
                    final StreamMetadataCallback67956 metadataCallback = new StreamMetadataCallback67956(this, item);
                    final DownloadInfoLoader infoLoader = new DownloadInfoLoader(metadataCallback);
                    trackInfoTask = infoLoader;
                    infoLoader.execute(item.getUri());
                } else {
                    this.pendingInfoItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset() == true) {
                        final MetadataLoader metadataLoader = new MetadataLoader(callback);
                        trackInfoTask = metadataLoader;
                        try {
                            final String fileName = item
                                .getUri();
                            final String folderPath = playlist != null ? playlist.getFolder() : null;
                            // An asset is opened as "folder/uri" when the playlist has a folder,
                            // and as the URI alone otherwise. For example, folder "audio" and URI
                            // "a.mp3" open "audio/a.mp3".
                            final String fullName = (folderPath == null) || "".equals(folderPath) ? fileName
                                : folderPath + "/" + fileName;
                            metadataLoader
                                .execute(
                                    getAssets().openFd(fullName));
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and the error runnable is posted for the item.
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this,
                                    item));
                            }
                        }
                    } else {
                        final LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                        trackInfoTask = localInfoTask;
                        localInfoTask.execute(item.getUri());
                    }
                }
            } else {
                // Opening the dialog without a pending item posts NoTrackRunnable.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The submenu entries matching the stored modes are checked each time the menu is
                // about to show, so they follow changes made with the indicator boxes.
                MenuItem shuffleSetting = shuffleMenu.findItem((currentPlaylistMode() == PlayOrder.SEQUENTIAL ? 
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleSetting != null) {
                    shuffleSetting.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = currentRepeatMode();
                switch (mode) {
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
                MenuItem repeatSetting = repeatMenu.findItem(id);
                if (repeatSetting != null) {
                    repeatSetting.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. If the manager's status reads EXPANDED, the list
        // is expanded again; if it reads SAVED, the saved file is loaded with a one-day maximum
        // age. Any other status leaves the playlist as it is.
        if (playlistExpandable == true) {
            ActivityLifecycleHelper.onRestart();
            final PlaylistStatus status = Audio67956_PlaylistManager
                .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only stored here; onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing. Otherwise the
        // value from the last capture or restore is not written.
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            final View scrollingView = trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollingView != null) {
                trackInfoScrollY = scrollingView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        ActivityLifecycleHelper.onStart(this);
        ActivityUtils
            .applyActionBarTheme(getSupportActionBar(), themeStyle);

        streamType = PodcastPreferences
            .getStreamType(this);
        // Binding happens at most once per start. bindRequested stays set until onStop unbinds.
        if ((serviceBound == false) && (bindRequested == false)) {
            this.bindRequested = true;

            Intent startIntent = new Intent(
                "com.teldelor.khaled.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE",
                0);
            bindService(startIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so every start pairs with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldelor.khaled.broadcast.STATE_CHANGED");
            filter.addAction("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldelor.khaled.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldelor.khaled.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldelor.khaled.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio67956_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                "com.teldelor.khaled.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.teldelor.khaled.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio67956_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldelor.khaled.Audio67956.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio67956_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // The controls are refreshed right away. Before the service connects this just disables
        // the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if ((playlistExpandable == true)
            && (Audio67956_PlaylistManager.isSavingOrExpanding(this) == false)) {
            this.savePlaylist();
        }

        if (this.cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding also covers a bind that is still pending, so the connection is never left
        // bound.
        if (serviceBound == true || this.bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are cleared so updateSeekBar looks them up again and refills the title
        // on the next start.
        trackTitleView = null;
        seekBar = null;
       hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
        }

    @Override
    protected void onUserLeaveHint() {
    }
}
