/*
 * Tests the Audio67958 screen, opened from launcher row 6 through a Host that stands in for the
 * system and services. contextMenu selects an item by group and row id and then lets the Host
 * deliver whatever the screen started. The tests cover refreshing and saving, a track-info lookup
 * that survives recreation, and the info shown for a remote file and a live stream, plus the
 * refusal to use a live stream as an alarm sound.
 */
package com.teldelor.khaled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio67958's expandable playlist: expanded by its manager from the stub server's list. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {
    private Host host;
    private ActivityController<Audio67958> controller;
    private Audio67958 screen;

    @SuppressWarnings("unchecked")
    @Before
    public void open() throws Exception {
        PlaylistManagerTest.startServer();
        host = new Host();
        // Host.start returns a wildcard controller, hence the unchecked cast.
        controller = (ActivityController<Audio67958>) host.start(LauncherTest.startLauncher(), 6);
        screen = controller.get();
    }

    private void contextMenu(int group, int row) throws Exception {
        // The item id is the row and the group id picks the action; group 6 opens track info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void refreshReExpandsAndLeavingSaves() throws Exception {
        assertEquals(6, screen.getListAdapter().getCount());
        screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, R.id.refresh, 0, 0, ""));
        host.run();
        // Refresh must expand again and end in the SAVED status, still with six rows.
        assertEquals(PlaylistStatus.SAVED, Audio67958_PlaylistManager.readStatus(screen));
        assertEquals(6, screen.getListAdapter().getCount());
        // Deleting the file first shows that pausing and stopping the screen writes it again.
        new File(screen.getFilesDir(), "Audio67958_playlist.json").delete();
        controller.pause().stop();
        host.run();
        assertTrue(new File(screen.getFilesDir(), "Audio67958_playlist.json").length() > 0);
    }

    private Dialog trackInfo(int row) throws Exception {
        contextMenu(6, row);
        // Polls up to 300 times at 10 ms, 3 seconds, while the newest dialog is still the progress
        // dialog.
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAssetLookupRestoredWhileThePlaylistLoadsShowsItsTitle() throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Recreating right after the request leaves the lookup pending across recreation.
        controller.recreate();
        // The system restores the pending dialog 3 before the manager's LOAD is handled;
        // Robolectric keeps no managed dialogs, so it is shown here as the restore would.
        controller.get().showDialog(3);
        host.run();
        assertEquals("Tone A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aRemoteFileShowsItsInfo() throws Exception {
        Dialog info = trackInfo(1);
        assertEquals("Remote tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("http://localhost:8765/tracks/remote_tone.wav",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aLiveStreamShowsItsStatusAndIsNoRingtone() throws Exception {
        Dialog info = trackInfo(2);
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The status line must open with the online text and include the bitrate text formatted
        // with 64.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 64)));

        // Mounted storage means the toast can only come from the live stream check; group 3 here
        // asks for the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
