/*
 * Shows a built-in audio playlist as a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it intents. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or built
 * in the background by Audio67958_PlaylistManager, which reports back through
 * Audio67958_PlaylistManagerReceiver. Playback events come back through
 * Audio67958_AudioServiceReceiver. Both receivers read and write this activity's package-visible
 * fields and call its package-visible methods, so the activity holds the shared state. onStart
 * binds the service and registers the receivers; onStop saves, unbinds and unregisters them.
 * Shuffle and repeat modes persist in shared preferences and the list's scroll position in
 * activity preferences, while a per-row context menu offers sounds, sharing and a metadata dialog
 * filled by a background task.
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
 * Implements OnClickListener for the transport buttons and the shuffle and repeat boxes that
 * onCreate wires to this activity.
 */
public class Audio67958 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Keys in the activity's private preferences (getPreferences). The first two hold the list's
     * first visible row and its pixel offset: savePlaybackPosition writes them and
     * refreshListAdapter reads them to restore the scroll position.
     */
    public static final String ListIndexPref = "listIndex";  //$NON-NLS-1$
    public static final String ListTopPref = "listTop";  //$NON-NLS-1$
    /**
     * Also written by savePlaybackPosition, but only when a playlist exists: the name of the
     * playlist's playback state and its current index.
     */
    public static final String PlaylistStatePref = "playerState";  //$NON-NLS-1$
    public static final String CurrentTrackNumberPref = "currentTrack";  //$NON-NLS-1$

    /**
     * Dialog id that onCreateDialog switches on, alongside TRACK_INFO_DIALOG and
     * GETTING_TRACK_INFO_DIALOG.
     */
    private static final int ABOUT_DIALOG = 0;
    /**
     * Context-menu group ids. onCreateContextMenu puts the action in the group id and the list row
     * in the item id, and onContextItemSelected switches on the group. Menu.FIRST is 1, so these
     * are 1, 2, 3, 4 and 6. Together with 11 to 19 below they must stay distinct, because they are
     * all case labels of one switch.
     */
    private static final int RINGTONE_ID = Menu.FIRST;
    private static final int NOTIFICATION_SOUND_ID = Menu.FIRST + 1;
    private static final int ALARM_SOUND_ID = Menu.FIRST + 2;
    private static final int SHARE_ID = Menu.FIRST + 3;
    private static final int TRACK_INFO_ID = Menu.FIRST + 5;
    private static final int DOWNLOAD_TRACK_ID = 11;
    private static final int DOWNLOAD_ONLY_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;

    /**
     * Shared by every instance. onCreate asks it whether the action bar's home button should act
     * as up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private static final int DELETE_TRACK_ID = 19;

    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Bundle key for the AudioItem whose info is being fetched. Saving it lets onCreate see that a
     * track-info load was under way.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Feature switches for the per-row actions. Both onCreateContextMenu and onContextItemSelected
     * check them, so clearing one hides the item and also ignores a selection of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the action-bar share item; when false, onCreateOptionsMenu removes it instead of
     * setting up a share provider.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Bundle key under which playlistExpandable survives a rotation.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True when the track arrays are loaded or built by Audio67958_PlaylistManager rather than
     * built in place. It decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;

    /**
     * Non-null only between onStart and onStop. onStart registers a receiver only when this field
     * is null, so it is never registered twice.
     */
    private Audio67958_PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask67958 cacheRefreshTask;
    /**
     * Content view of the track-info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View infoView;

    /**
     * When true, the next refreshListAdapter call that finds a playlist and a bound service may
     * start track 0, and then clears it. onCreate sets it to false.
     */
    boolean needsInitialLoad;
    /**
     * Set true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Added to list row positions to turn them into playlist indexes in the click and context-menu
     * handlers.
     */
    private int listOffset = 0;

    /**
     * List view state carried from onRestoreInstanceState to onResume, where it is applied once
     * and then cleared.
     */
    private Parcelable listState;
    /**
     * -1 until onCreate resolves the theme, so the lookup runs once per instance.
     */
    int themeId = -1;
    /**
     * Refresh action item. It is null before the options menu exists and when refresh is not
     * offered. The spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner requested before refreshMenuItem existed, so onCreateOptionsMenu can show
     * it later. Saved across rotations.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog has data to show. Saved and restored so the dialog can be
     * refilled after a rotation.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. The playlist receiver replaces it when a load or expansion
     * finishes, so it can be null until then.
     */
    Playlist playlist;
    CacheStore cacheStore;

    /**
     * seekBar and currentTimeView are package-visible because the service receiver updates them
     * directly.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached lazily by setTrackTitle. onStop clears it so the next lookup finds the view again.
     */
    private TextView trackTitleView;

    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and saved
     * across rotations.
     */
    String statusText;

    /**
     * Bound playback service. It is null until assigned and again after onDestroy, so nearly every
     * control checks it first.
     */
    AudioService audioService;

    private Audio67958_AudioServiceReceiver audioReceiver;

    boolean cacheAvailable;

    /**
     * When null, downloads and deletions fall back to starting AudioCacheService with an intent.
     */
    AudioCacheService cacheService;

    private Audio67958_SetRingtoneReceiver ringtoneReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType playbackType = StreamType.STREAM;

    /**
     * Single Toast created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    boolean serviceBound = false;

    /**
     * Marks a bindService call that has not been undone yet. Together with serviceBound it keeps
     * onStart from binding twice and tells onStop to unbind.
     */
    private boolean bindRequested = false;

    boolean blinkVisible = false;

    /**
     * Used to run track-info follow-ups on the main thread after onPrepareDialog returns.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int screenRotation = -1;

    /**
     * Builds the "listening to" text: the title with album, artist and year in parentheses, plus
     * the URI for remote items, or just the URI when there is no title. For example, title Song,
     * artist Band and year 1999 with no album gives "Song (Band, 1999)". A null item, or one with
     * neither title nor URI, formats an empty description.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = ""; //$NON-NLS-1$
        if (item != null) {
            itemDescription = item.getTitle();
            if (itemDescription != null && itemDescription.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesised part appears only when at least one of album, artist and year
                // is non-empty. The first field present opens it, and the later ones follow after
                // a comma.
                if (haveAlbum || haveArtist || haveYear) {
                    itemDescription += " ("; //$NON-NLS-1$
                    if (haveAlbum) {
                        itemDescription += album;
                        if (haveArtist) itemDescription += ", " + artist; //$NON-NLS-1$
                        if (haveYear) itemDescription += ", " + year; //$NON-NLS-1$
                    } else if (haveArtist) {
                        itemDescription += artist;
                        if (haveYear) itemDescription += ", " + year; //$NON-NLS-1$
                    } else if (haveYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")"; //$NON-NLS-1$
                }

                // Remote items get their URI appended after a space, so shared text points at the
                // source.
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) itemDescription += " "; //$NON-NLS-1$
                    itemDescription += item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    itemDescription = item.getUri();
                } else {
                    itemDescription = ""; //$NON-NLS-1$
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Hands the item at listPosition to SetRingtoneService, to be installed as the sound of the
     * given RingtoneManager type. Each failed precondition shows a toast and stops: external
     * storage not mounted, no playlist, an index out of range or a null item, a live stream, or a
     * ringtone request on a device without telephony. SetRingtoneService.RINGTONE_SET and ERROR
     * are the broadcasts Audio67958_SetRingtoneReceiver listens for.
     */
    private void setAsSound(int listPosition, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(listPosition)) item = this.playlist.getItem(listPosition);
                if (item != null) {
                    // A live stream cannot be used as a sound.
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device that can't receive calls can't have its ringtone set.
                        boolean canSet = true;
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            canSet = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (canSet) {
                            // The service gets the item, the playlist folder and the type as
                            // extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.teldelor.khaled.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                            intent.putExtra("com.teldelor.khaled.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passed to bindService; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection67958(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection67958(this);

    /**
     * Asks Audio67958_PlaylistManager to load Audio67958_playlist.json if it is no older than
     * expirationTime milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the receiver answers the latter with expandPlaylist. onRestart passes one day; onCreate
     * passes one day, or 0 while track info is pending.
     */
    private void loadPlaylist(long expirationTime) {
        Intent intent = new Intent("com.teldelor.khaled.Audio67958.PlaylistManager.action.LOAD",
                null, this, Audio67958_PlaylistManager.class);
        intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67958_playlist.json");
        intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    /**
     * Shows this.playlist in the list and does nothing when listView is null. The first call
     * creates the adapter; later calls swap the playlist into it. It then restores the scroll
     * position saved by savePlaybackPosition. The playlist receiver calls it after each load or
     * expansion.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist,
                        R.layout.audio_list_row_audio67958));
            } else {
                PlaylistAdapter ada = (PlaylistAdapter)getListAdapter();
                if (ada != null) ada.setPlaylist(this.playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(ListIndexPref, 0);
                int listTop = prefs.getInt(ListTopPref, 0);
                // With no saved values both default to 0, which scrolls to the top. For example,
                // saved values 5 and -20 put row 5 first, with 20 pixels of it above the edge.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Auto-play happens at most once per needsInitialLoad. It starts track 0 only when the
            // service is idle, or paused on some other playlist, so a track of this playlist that
            // is already playing or paused is left alone. The flag is cleared even when nothing
            // plays.
            if (needsInitialLoad && this.playlist != null && this.audioService != null) {
                boolean isPlayingPlaylist = this.playlist.matches(audioService.getPlaylist());
                if (this.audioService.isIdle() ||
                        (this.audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon.
     */
    private void updateShuffleIcon(PlayOrder mode) {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a play order to the activity's playlist and to the service's playlist, whichever
     * exist, then persists it, updates the icon and optionally toasts. Choosing SHUFFLE reshuffles
     * the local playlist on every call. A null or empty toastMessage shows nothing.
     */
    private void setPlaylistMode(PlayOrder mode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) playlist.shuffle();
        }

        Playlist smartPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (smartPlaylist != null) {
            smartPlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // The service playlist is shuffled separately only when there is no local playlist
                // or hasSameOrder reports that it differs from the freshly shuffled local one. A
                // service playlist that already matches keeps that order, so both stay in step.
                if (playlist == null || !smartPlaylist.hasSameOrder(playlist)) {
                    smartPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Modes live in the shared preferences file com.teldelor.khaled.AudioActivity, not in
        // getPreferences. getPlaylistMode and getRepeatMode read them back from there. commit
        // writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.teldelor.khaled.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons; OFF and any other mode show the off icon.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, whichever exist, updates the icon, and
     * persists the name under REPEAT_MODE so it outlives both objects.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.setRepeatMode(mode);
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.teldelor.khaled.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Empty or null messages are ignored. The single Toast has its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The lifecycle helper runs before the superclass handles the key.
     */
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and starts playback at the
     * playlist's current index. Previous and next go to the service only while it plays this
     * playlist; otherwise they move the playlist's cursor and redraw the list. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this playlist before the play intent is sent. With no
                    // playlist, the index sent is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.applyPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    intent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Only when the service plays this playlist does the press change playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        // Only the cursor moves and nothing plays; the redraw shows the new
                        // current row.
                        this.playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                PlayOrder mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so that tap turns shuffle off.
                if (mode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Each tap moves to the next mode in the cycle, and its toast names the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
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

    /**
     * The item id carries the list row set in onCreateContextMenu, and the group id carries the
     * action. Adding listOffset to the row gives the playlist index. An id of -1 and unknown
     * groups go to the superclass. Every group handled here returns true, even when a guard skips
     * the action.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int pos = item.getItemId();
        if (pos != -1) {
            pos += this.listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_ID:
                    // The enabled flag is checked again, so a disabled action does nothing even if
                    // its item was selected.
                    if (ringtoneEnabled)
                        setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_ID:
                    if (notificationEnabled)
                        setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_ID:
                    if (alarmEnabled)
                        setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                case SHARE_ID: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(pos);
                            if (audioItem != null) {
                                String title = describeItem(audioItem);
                                // Falls back to naming the app when the description is empty.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                }
                case TRACK_INFO_ID:
                    if (this.playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // trackInfoItem to start loading its metadata.
                            this.trackInfoItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case DOWNLOAD_TRACK_ID:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        // Only cacheable items that are not live streams are downloaded. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent to
                        // AudioCacheService carries the URI and AUTOPLAY true.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.teldelor.khaled.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldelor.khaled.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case DOWNLOAD_ONLY_ID:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        // Same guards as the download-and-play case, but the fallback intent
                        // carries AUTOPLAY false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.teldelor.khaled.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldelor.khaled.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.teldelor.khaled.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_ID:
                    // Cancelling needs the bound cache service; with no bound service nothing
                    // happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Play and play-now both start the track through playTrack.
                case PLAY_MENU_ITEM: {
                    playTrack(pos);
                    break;
                }
                case PLAY_NOW_MENU_ITEM: {
                    playTrack(pos);
                    break;
                }
                case PAUSE_MENU_ITEM: {
                    // Acts only on the row the service is currently playing from this playlist.
                    // Autoplay is turned off before the pause intent is sent.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(pos)) {
                        this.audioService.applyPlaylist();
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case STOP_MENU_ITEM: {
                    // Same guard as pause: only the current row of the playlist the service holds
                    // can be stopped.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(pos)) {
                        this.audioService.applyPlaylist();
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case RESTART_MENU_ITEM: {
                    // For the current track of this playlist in the service, seeks to 0 and clears
                    // the stored progress. For any other row it only clears the stored progress,
                    // which needs the cache service. The list is redrawn only when something
                    // changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(pos)) {
                            this.audioService.applyPlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(pos), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service when there is one, otherwise through a
                // DELETE intent to AudioCacheService.
                case DELETE_TRACK_ID: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(pos);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.teldelor.khaled.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldelor.khaled.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the UI and the playlist. The music controls come from a ViewStub, and the buttons and
     * mode boxes are wired to onClick. Saved state restores the track-info fields, the title and
     * the refresh flags. Unless the playlist manager is already busy, an expandable playlist is
     * then loaded from file and a plain one is built at once from the resource arrays.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub smartRemoteStub = (ViewStub) findViewById(R.id.music_controls);
        if (smartRemoteStub != null) {
            smartRemoteStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with one from the
            // stub.
            smartRemoteStub.setInflatedId(android.view.View.NO_ID);
            View inflatedView = smartRemoteStub.inflate();
            if (inflatedView != null) {
                TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        int titleColor = ColorParser.parseColor("#bebebe");
                        trackTitle.setTextColor(titleColor);
                    } catch (IllegalArgumentException iaex) {
                        // Keep the layout's default color.
                    }
                }
            } else {
                // When inflation yields nothing the stub is hidden so it takes no space.
                smartRemoteStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons toggles their visibility;
        // previous and next only need listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = (View) findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = (View) findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // Resolved once; later calls keep the theme already chosen.
        if (this.themeId == -1) {
            this.themeId = ActivityUtils.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityUtils.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic")); //$NON-NLS-1$
            ActivityUtils.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, getResources(),
                    R.drawable.audio67958_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB colour: alpha 0x7f, about half opaque (127 of 255), over dark grey 0x333333,
            // laid over the background image.
            frostingView.setBackgroundColor(0x7f333333);
        }

        // True when a track-info load or dialog was in progress at save time; it then makes
        // onCreate load the saved playlist whatever its age.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = this.trackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes the text back to statusText.
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-play of track 0 stays off unless something sets this flag again.
        this.needsInitialLoad = false;
        // When Audio67958_PlaylistManager.isLoadingOrExpanding is true, no load or build starts here; only the
        // refresh flag and the spinner are set up.
        if (!com.teldelor.khaled.Audio67958_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio67958_track_types,
                    R.array.Audio67958_track_files);
            if (this.playlistExpandable) {
                // Keeps the refresh item in the options menu.
                this.refreshNeeded = true;

                // While track info is pending, accept the saved playlist at any age.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays with the persisted modes, and shown at once without
                // a round trip to the manager.
                this.playlist = new PlaylistExpander(this)
                        .setPath("Audio67958/playlist_486698_503402_67958")  //$NON-NLS-1$
                        .setTracks(this,
                                R.array.Audio67958_track_files,
                                R.array.Audio67958_track_titles,
                                R.array.Audio67958_track_descriptions,
                                R.array.Audio67958_track_types)
                        .setLoadPolicy(LoadPolicy.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                refreshListAdapter(listView);
            }
        } else {
            // On a fresh start while the manager is busy, this still works out whether the refresh
            // item is needed; after a rotation the saved flags are kept instead.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio67958_track_types,
                        R.array.Audio67958_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (com.teldelor.khaled.Audio67958_PlaylistManager.isExpanding(this)) {
                // Shows the spinner now, or marks it pending if the menu has not been created yet.
                showRefreshProgress();
            }
        }

        // Volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this);
        ActivityTheme.apply(this);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            this.screenRotation = rotation;
        }
    }

    /**
     * Offers per-row actions only for a valid playlist index. Items use the action as group id and
     * the raw row position as item id; onContextItemSelected adds listOffset back. Track info is
     * offered only when the row has an item, and the ringtone action only on a device with
     * telephony.
     */
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int pos = info.position + listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(TRACK_INFO_ID, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony())
                menu.add(RINGTONE_ID, info.position, 0,
                        R.string.audio_context_menu_ringtone);

            if (this.notificationEnabled)
                menu.add(NOTIFICATION_SOUND_ID, info.position, 0,
                        R.string.audio_context_menu_notification_sound);

            if (this.alarmEnabled)
                menu.add(ALARM_SOUND_ID, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (this.shareEnabled)
                menu.add(SHARE_ID, info.position, 0,
                        R.string.audio_context_menu_share);
        }

    }

    /**
     * Creates a dialog the first time each id is shown. Filling in the data happens in
     * onPrepareDialog, which runs on every show.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ABOUT_DIALOG:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.infoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.infoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener67958(this))
                        .setOnCancelListener(new TrackInfoCancelListener67958(this))
                        .create();

                break;
            }
            // Indeterminate progress dialog that stays up while the task started in
            // onPrepareDialog fetches metadata. Cancelling it goes to
            // GettingTrackInfoCancelListener.
            case GETTING_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new GettingTrackInfoCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the audio menu and then the default menu. The share provider gets an intent built
     * now, so its text reflects the track at the time the menu is created.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        mi.inflate(R.menu.default_options_menu, menu);

        // refreshMenuItem is captured only when refresh is offered. A spinner requested earlier
        // (refreshInProgress) is shown now that the item exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a pending metadata task, drops the track-info item and the service reference, and
     * clears the background image's drawables so the view no longer holds the image.
     */
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;

        this.audioService = null;

        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Converts the row into a playlist index and plays it; a negative index is ignored.
     */
    protected void onListItemClick(ListView listView, View view, int pos,
                                   long id) {
        int trackIndex = pos + this.listOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(listView, view, pos, id);
    }

    /**
     * Items not fully handled here fall through to ActivityUtils.handleOptionsItem and then to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the rebuild so refreshListAdapter can
                // restore it afterwards.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
            }
            // The mode is set but handled stays false, so the item is also passed to
            // ActivityUtils.handleOptionsItem and the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists; without one the mode is
            // left as it was.
            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (ActivityUtils.handleOptionsItem(this, item)) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position and playback index on every pause, so a later refreshListAdapter
     * can restore them.
     */
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);

        super.onPause();
        savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * For the track-info dialog, fills the view from the trackInfo fields. For the progress
     * dialog, starts the background task that fetches them. Each optional section shows its
     * heading, divider and text only when its value is non-empty, and hides all three otherwise.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled until metadata has arrived and the view exists.
            if (!this.showingTrackInfo || this.infoView == null) return;

            TextView textView = (TextView)this.infoView
                    .findViewById(R.id.title_text);
            if (textView != null) {
                if (this.trackInfoTitle != null
                        && this.trackInfoTitle.length() > 0) {
                    textView.setText(this.trackInfoTitle);
                } else {
                    textView.setText(getString
                            (R.string.track_has_no_title));
                }
            }
            // Artist
            View header = this.infoView
                    .findViewById(R.id.artist_heading);
            View line = this.infoView.findViewById(R.id.artist_line);
            textView = (TextView)this.infoView
                    .findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null
                    && this.trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Album
            header = this.infoView.findViewById(R.id.album_heading);
            line = this.infoView.findViewById(R.id.album_line);
            textView = (TextView)this.infoView
                    .findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Year
            header = this.infoView.findViewById(R.id.year_heading);
            line = this.infoView.findViewById(R.id.year_line);
            textView = (TextView)this.infoView
                    .findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Shoutcast subtitle
            header = this.infoView.findViewById(R.id.shoutcast_heading);
            line = this.infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.infoView
                    .findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null
                    && this.trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            // Description
            header = this.infoView
                    .findViewById(R.id.description_heading);
            line = this.infoView.findViewById(R.id.description_line);
            textView = (TextView)this.infoView
                    .findViewById(R.id.description_text);
            if (this.trackInfoDescription != null
                    && this.trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The runnable receives the scroll view and is posted, so it runs after this
                    // pass once the new text has been laid out.
                    ScrollView scrollView = (ScrollView)this.infoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new TrackInfoScrollRunnable
                                (this, scrollView));
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Without an item there is nothing to load. MissingTrackInfoRunnable is posted so it
            // runs after onPrepareDialog returns.
            if (this.trackInfoItem == null) {
                if (this.uiHandler != null) {
                    this.uiHandler.post
                            (new MissingTrackInfoRunnable(this));
                }
                return;
            }

            AudioItem item = this.trackInfoItem;

            // Three loaders by source: live streams use DownloadInfoLoader on the URI, assets use
            // MetadataLoader on an asset file descriptor, and other items use LocalInfoTask on the
            // URI. Each is stored in trackInfoTask so onDestroy can cancel it.
            if (item.getType().isLiveStream()) {
                this.trackInfoItem = item;
                StreamInfoCallback67958 callback = new
                        StreamInfoCallback67958(this, item);

                DownloadInfoLoader metadataTask =
                        new DownloadInfoLoader(callback);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(item.getUri());
            } else {
                this.trackInfoItem = item;
                FileInfoCallback callback = new FileInfoCallback(this, item);
                if (item.isAsset()) {
                    MetadataLoader metadataTask = new MetadataLoader(callback);
                    this.trackInfoTask = metadataTask;
                    try {
                        String fileName = item.getUri();
                        // Asset names are relative to the playlist folder when it is non-empty.
                        // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3". While
                        // the playlist is still loading there is no folder.
                        String folder = this.playlist != null ? this.playlist.getFolder() : null;
                        if (folder != null && !"".equals(folder))  //$NON-NLS-1$
                        {
                            fileName = folder + '/' + fileName;
                        }
                        metadataTask.execute(getAssets().openFd(fileName));
                    } catch (IOException ioex) {
                        // If the asset cannot be opened, the task and item are cleared, so
                        // onSaveInstanceState saves no pending item, and the error runnable is
                        // posted.
                        ioex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post
                                    (new TrackInfoErrorRunnable67958
                                            (this, item));
                        }
                    }
                } else {
                    LocalInfoTask metadataTask =
                            new LocalInfoTask(callback);
                    this.trackInfoTask = metadataTask;
                    metadataTask.execute(item.getUri());
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlayOrder curSpec = getPlaylistMode();
                MenuItem it = null;
                if (curSpec == PlayOrder.SEQUENTIAL) {
                    it = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    it = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (it != null) {
                    it.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem it = null;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        it = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        it = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        it = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        it = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (it != null) {
                    it.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, re-syncs with the state the manager last recorded. EXPANDED
     * rebuilds through expandPlaylist, and SAVED reloads a file no older than a day; other
     * statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            ActivityLifecycleHelper.onRestart();

            PlaylistStatus status = com.teldelor.khaled.Audio67958_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Held until onResume, where it is applied to the list.
        this.listState = state.getParcelable("listState"); //$NON-NLS-1$
    }

    protected void onResume() {
        super.onResume();
        // Applied once and cleared, so a later resume does not jump back to this position.
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    public Object onRetainNonConfigurationInstance() {
        // Cleared again by the next onPause.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list view state, the item whose info is loading, the track-info fields, the
     * refresh flags, the expandability and the title, so onCreate can rebuild the same screen. The
     * dialog's scroll offset is written only while it is showing, and onCreate defaults it to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState); //$NON-NLS-1$
        if (this.trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View infoScrollView = this.infoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                this.trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service once, registers the three receivers and redraws the seek bar.
     * Receivers are created only when null; onStop unregisters and nulls them, so each start and
     * stop pair registers each one once.
     */
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        ActivityUtils.applyActionBarTheme(getSupportActionBar(), this.themeId);

        StreamType type = PodcastPreferences.getStreamType(this);
        if (type != this.playbackType) {
            this.playbackType = type;
        }

        // bindRequested is set before binding, so a second onStart before the connection completes
        // does not bind again.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent intent =
                    new Intent("com.teldelor.khaled.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.teldelor.khaled.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.teldelor.khaled.broadcast.STATE_CHANGED");
            audioIntentFilter
                    .addAction("com.teldelor.khaled.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter
                    .addAction("com.teldelor.khaled.broadcast.POSITION_CHANGED");
            audioIntentFilter
                    .addAction("com.teldelor.khaled.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.teldelor.khaled.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Audio67958_AudioServiceReceiver(this);
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, audioIntentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.teldelor.khaled.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.teldelor.khaled.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver =
                    new Audio67958_SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.teldelor.khaled.Audio67958.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio67958_PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }

        // Brings the seek bar, times and buttons up to date with whatever the service is doing
        // now.
        refreshSeekBar();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache task, unbinds, unregisters the receivers and drops cached
     * views.
     */
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio67958_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            // A bind still pending is undone too; unbinding a connection never bound throws
            // IllegalArgumentException, hence the check. bindRequested is reset so the next
            // onStart binds again.
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // With trackTitleView null, the next refreshSeekBar looks the view up again and resets the
        // title from the service's now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Metadata shown in the track-info dialog: onPrepareDialog reads these fields, and they are
     * saved and restored across rotations.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info was requested. It is set on a track-info selection or from saved state, and
     * cleared when an asset cannot be opened and in onDestroy.
     */
    AudioItem trackInfoItem;

    /**
     * Running metadata loader, cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Vertical scroll offset of the dialog's scroll view, kept across rotations.
     */
    int trackInfoScrollY;

    /**
     * More context-menu group ids; 14 to 18 must not collide with the others in the
     * onContextItemSelected switch.
     */
    private static final int PLAY_MENU_ITEM = 14;

    private static final int PAUSE_MENU_ITEM = 16;

    private static final int STOP_MENU_ITEM = 17;

    private static final int RESTART_MENU_ITEM = 18;

    private static final int PLAY_NOW_MENU_ITEM = 15;

    /**
     * Drives the pause blink through BlinkRunnable67958. progressTicker is posted by
     * refreshSeekBar one second after a refresh while playing.
     */
    DelayedProgress progressController = new DelayedProgress(new BlinkRunnable67958(this));
    Runnable progressTicker = new ProgressUpdateRunnable67958(this);

    /*
     * @return repeatMode
     */
    final RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE from the shared preferences, with OFF when absent. valueOf throws
        // IllegalArgumentException for a stored name that is not a constant and never returns
        // null, so the fallback below runs only if getSharedPreferences returned null.
        RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.teldelor.khaled.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = this.playlist != null ? this.playlist.getRepeatMode() :
                    this.audioService != null ? this.audioService.getRepeatMode() :
                            RepeatMode.OFF;
        }
        return mode;
    }

    /*
     * @return playlistMode
     */
    final
    PlayOrder getPlaylistMode() {
        // Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL. The playlist
        // and service orders are consulted only when no preferences object is returned.
        PlayOrder mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.teldelor.khaled.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = PlayOrder.valueOf(prefs.getString(
                    "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            mode = this.playlist != null ? this.playlist.getPlayOrder() :
                    this.audioService != null ? this.audioService.getPlayOrder() :
                            PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it afterwards.
     * The track-less playlist built here carries the path, modes and owner; the manager gets it
     * through setCurrentPlaylist, together with the array resource ids as extras. The spinner
     * stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.teldelor.khaled.Audio67958.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio67958_PlaylistManager.class);
        Playlist playlist = new PlaylistExpander(this)
                .setPath("Audio67958/playlist_486698_503402_67958") //$NON-NLS-1$
                .setLoadPolicy(LoadPolicy.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (playlist != null) {
            Audio67958_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67958_track_files);
            intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67958_track_titles);
            intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67958_track_descriptions);
            intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67958_track_types);
            intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67958_playlist.json");
            intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();

        } else {
            // When no playlist can be built, the list is redrawn with the playlist it already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Saves the first visible row and the top edge of the first child in pixels, 0 when the list
     * has no children. For example, with row 5 first and 20 pixels of it scrolled off, it stores 5
     * and -20. Also stores the playlist's playback state and current index when there is a
     * playlist.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = view == null ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt(ListIndexPref, listIndex);
                prefsEditor.putInt(ListTopPref, listTop);
                if (this.playlist != null) {
                    prefsEditor.putString(PlaylistStatePref, this.playlist.getPlaybackState().name());
                    prefsEditor.putInt(CurrentTrackNumberPref, this.playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this activity's playlist.
     * Transport buttons, the seek bar and both receivers depend on it.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Makes position the current index, then has the service play it. The item is read through the
     * list adapter, so the adapter must already be set; with no item or no bound service nothing
     * plays. If the service is not bound yet, the play intent is also used to bind it.
     */
    void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.applyPlaylist();
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.teldelor.khaled.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces refreshSeekBar to look the title view up again and reset the title from the
            // service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * blocks ringtone actions.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Removes the spinner and clears the pending flag, so onCreateOptionsMenu does not show it
     * again.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. When the service has a current track, the text is
     * the formatted now-playing text (skipped when it equals no_track), plus the URI for remote
     * items. Otherwise the playlist's current item is described. If the text is still empty, the
     * app name is used.
     */
    private Intent createShareIntent() {
        String title = ""; //$NON-NLS-1$
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
            String trackDescription = this.audioService.getNowPlayingText();
            if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, trackDescription);
            }
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (title.length() > 0) title += " "; //$NON-NLS-1$
                title += item.getUri();
            }
        } else {
            if (this.playlist != null) {
                if (this.playlist.getCurrentIndex() != -1) {
                    title = describeItem(this.playlist.getCurrentItem());
                }
            }
        }
        if (title.length() == 0)
            title = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * Syncs the seek bar, the times, the title and the buttons with the service. The bar is
     * enabled only while the service plays this playlist. Its maximum is the duration, so progress
     * uses the same units as getPosition.
     */
    final void refreshSeekBar() {
        this.seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null)
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int sp = this.audioService.getPosition();
                    // A position or duration of -1 shows 0:00 instead of a formatted time.
                    if (sp != -1) {
                        this.seekBar.setProgress(sp);
                        setCurrentTime(TimeFormatter.format(sp));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00"); //$NON-NLS-1$
                    }
                    int dur = this.audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00"); //$NON-NLS-1$
                    }
                    if (this.audioService.isPlaying()) {
                        // The ticker is posted once here, one second later, and only while
                        // playing.
                        this.seekBar.postDelayed(this.progressTicker, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new SeekPositionListener is attached on every refresh, replacing the previous
                // one.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekPositionListener(this));
                updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands this.playlist to the manager and asks it to save it as Audio67958_playlist.json. The
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    final void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.teldelor.khaled.Audio67958.PlaylistManager.action.SAVE", null, this, Audio67958_PlaylistManager.class);
        intent.putExtra("com.teldelor.khaled.PlaylistManager.extra.FILENAME", "Audio67958_playlist.json");
        Audio67958_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Looks up the view on first use and caches it; no view means no update.
     */
    final void setCurrentTime(String timeCode) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeCode);
        }
    }

    private void setTotalTime(String timeCode) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (android.widget.TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeCode);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title survives a rotation.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Shows the spinner on the refresh item. Without the item, it sets refreshInProgress so
     * onCreateOptionsMenu shows the spinner once the menu exists.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * setAsSound passes only those three.
     */
    private String getSoundTypeName(int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
        }
        return s;
    }

    // Shows the pause button while this activity's playlist is playing, the play button otherwise.
    void updatePlayButtons(boolean playing) {
        // When both buttons exist, exactly one is visible: pause only while playing from this
        // playlist, play otherwise.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps it to.
     */
    boolean isTrackCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is playing selected.
    void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service or no loaded playlist nothing happens.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist smartPlaylist = this.audioService.getPlaylist();
            if (smartPlaylist != null) {
                // When isIdenticalTo reports the service already holds the activity's playlist,
                // the index search is skipped. A service playlist that does not match the loaded
                // one is left untouched and not replaced.
                if (!smartPlaylist.isIdenticalTo(this.playlist)) {
                    if (!smartPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it still points at the
                    // service's current item. Otherwise the item is searched in the loaded
                    // playlist, first as an item and then by URI. For example, index 3 holding a
                    // different item leads to a search; a result of -1 leaves the loaded
                    // playlist's index as it was.
                    int index = smartPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(smartPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's playback state before being handed
                // over.
                loadedPlaylist.setPlaybackState(this.audioService.getState());
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.applyPlaylist();
        }
    }

    /**
     * Stops the blink and makes the current-time view visible; it needs currentTimeView to have
     * been looked up already.
     */
    void stopButtonBlink() {
        if (this.progressController != null && this.currentTimeView != null) {
            this.progressController.stopBlinking();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar back to 0 and the time to 0:00, looking the bar up if it is not cached.
     */
    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00"); //$NON-NLS-1$
    }

    /**
     * Starts the pause blink through progressController.
     */
    void startButtonBlink() {
        if (this.progressController != null) {
            this.progressController.startBlinking();
        }
    }

    /**
     * Reads both modes from preferences; the playlist receiver calls it after a load or expansion.
     */
    void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

}
