/*
 * Runs each of seven playlist screens, one per parameter, through the jobs a user reaches after
 * opening it from its launcher row. Before every test the local server starts, a new Host and
 * launcher are made, the screen's name is found in launcher_names, and host.start opens that row.
 * The click, menu, context-menu and row helpers each act on the screen and then call host.run, so
 * assertions only ever see state after host.run. Later tests check toasts, dialogs, started
 * intents, shared preferences and the host's audio state.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of a playlist screen (shared/screen-jobs.md), each through the screen as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The "{0}" pattern puts the screen name into each run's test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio67936"}, {"Audio67950"}, {"Audio67958"}, {"Audio67957"}, {"Audio67956"}, {"Audio67952"}, {"Audio67951"}});
    }

    /**
     * The screen's name, which is also the prefix of its resource arrays, such as name +
     * "_track_titles".
     */
    private final String name;
    private Host host;
    private Launcher launcher;
    /**
     * Kept so that tests can recreate or destroy the screen's activity.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Every screen is used as a ListActivity, for its adapter and list view.
     */
    private ListActivity screen;

    public ScreenJobsTest(String name) {
        this.name = name;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        PlaylistManagerTest.startServer();
        host = new Host();
        launcher = LauncherTest.startLauncher();
        // The launcher row is the position of this screen's name in the launcher_names array.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_names)).indexOf(name);
        controller = host.start(launcher, row);
        screen = (ListActivity) controller.get();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        host.run();
    }

    /**
     * Builds an ActionBarSherlock menu item that carries only the id and passes it to
     * onOptionsItemSelected, as a tap would. It returns whether the screen handled the item, and
     * it needs the screen to be a SherlockListActivity.
     */
    private boolean menu(int id) throws Exception {
        boolean handled = ((com.actionbarsherlock.app.SherlockListActivity) screen).onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        host.run();
        return handled;
    }

    /**
     * The group id chooses the action (6 is track info, 2 sets a sound, 4 shares), and
     * RoboMenuItem's id carries the list row.
     */
    private void contextMenu(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private void playRow(int row) throws Exception {
        // Passes no view; the position and the id are both the row.
        screen.getListView().performItemClick(null, row, row);
        host.run();
    }

    @Test
    public void opensWithItsTracksAndUpReturnsToTheLauncher() throws Exception {
        // An expandable playlist shows more tracks than its arrays name.
        assertTrue(screen.getListAdapter().getCount() >= screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_titles", "array", screen.getPackageName())).length);
        // The background image must already be set when the screen opens.
        assertNotNull(view(R.id.background_image).getBackground());
        // android.R.id.home is the Up button: the screen must handle it, start the Launcher and
        // finish itself.
        assertTrue(menu(android.R.id.home));
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsPausesResumesStepsSeeksAndStops() throws Exception {
        playRow(0);
        String first = ((AudioItem) screen.getListAdapter().getItem(0)).getTitle();
        assertTrue(host.audio.isPlaying());
        assertEquals(first, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // Moves the main looper's clock on by 2.1 s, so the elapsed time reads 0:02; the first
        // track's length is expected to read 1:40, that is 100 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:40", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the current time blinks: after 600 ms its visibility must differ from what
        // it was before.
        int before = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(before == view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(first, host.audio.getCurrentItem().getTitle());
        click(R.id.next);
        assertEquals(((AudioItem) screen.getListAdapter().getItem(1)).getTitle(), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(first, host.audio.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener directly with fromUser true, since nothing drags the SeekBar here;
        // 65000 ms shows as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        host.run();
        assertEquals("1:05", text(R.id.time_current));
        // Uses >= because playback may have gone on past the seek point.
        assertTrue(host.audio.getPosition() >= 65000);

        assertTrue(menu(R.id.stop));
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void modesToggleCycleAndCarryToTheNextScreen() throws Exception {
        // Each click on the repeat box moves to the next mode: first repeat current song, then
        // repeat all, and each change shows a toast.
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        // Both modes are kept as enum names in the preferences file named after AudioActivity.
        assertEquals("OFF", screen.getSharedPreferences("com.teldelor.khaled.AudioActivity", 0).getString("REPEAT_MODE", ""));
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.teldelor.khaled.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        // A screen opened from launcher row 0 must show shuffle on, so the saved mode carries over
        // to it.
        Activity next = host.open(launcher, 0);
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(((android.widget.ImageView) next.findViewById(R.id.indicator_shuffle))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSavedRepeatAllWrapsOnAFreshService() throws Exception {
        // The screen is destroyed first so that reopening reads the preference again; commit
        // writes it before the reopen.
        controller.pause().stop().destroy();
        screen.getSharedPreferences("com.teldelor.khaled.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // Calling this again builds a new Host and launcher, so the saved ALL_TRACKS is read by a
        // service that has just started.
        openFromTheLauncher();
        playRow(screen.getListAdapter().getCount() - 1);
        // 101 s is past the last track's 100 s, so it completes, and ALL_TRACKS wraps playback to
        // row 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
        assertEquals(((AudioItem) screen.getListAdapter().getItem(0)).getTitle(), host.audio.getCurrentItem().getTitle());
        assertTrue(host.audio.isPlaying());
    }

    /**
     * The lookup shows a ProgressDialog while it runs in the background. The loop sleeps and idles
     * the main looper until another dialog takes its place, for at most 200 × 10 ms = 2 s. If time
     * runs out, the progress dialog itself is returned.
     */
    private Dialog trackInfo(int row) throws Exception {
        contextMenu(6, row);
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoFillsDialogTwoAndSurvivesRotation() throws Exception {
        Dialog info = trackInfo(0);
        String title = ((AudioItem) screen.getListAdapter().getItem(0)).getTitle();
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Recreating the activity as on rotation must show the info dialog again with the same
        // title.
        controller.recreate();
        host.run();
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void cancellingTheLookupShowsNoInfo() throws Exception {
        contextMenu(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // The 200 ms sleep and the idle give a finished lookup time to show its result; the latest
        // dialog still being the progress dialog proves no info dialog was shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void setsANotificationSoundThroughTheService() throws Exception {
        // With external storage removed, the notification sound can't be set and a toast gives the
        // reason; once storage is mounted, the same action sets a default notification ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(2, 1);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(2, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesTheListeningToText() throws Exception {
        contextMenu(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String title = ((AudioItem) screen.getListAdapter().getItem(0)).getTitle();
        // The shared text must start with listening_to filled in with row 0's title; the share
        // menu item must also send an ACTION_SEND intent.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, title)));
        menu(R.id.share);
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void menuGoesToCurrentTrackAndShowsAbout() throws Exception {
        // Nothing has been played yet, so going to the current track only shows the
        // no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(menu(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
