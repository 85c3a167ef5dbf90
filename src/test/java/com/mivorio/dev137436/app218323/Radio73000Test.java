/*
 * Runs the Radio73000 screen with its playlist manager and a real AudioService through
 * ScreenHarness. Each start names the manager jobs the screen must send. A new or stale list sends
 * LOAD then EXPAND, giving five rows saved to Radio73000_playlist.json, and a fresh saved file
 * sends LOAD then SAVE. The tests then drive rows, buttons, menus, refresh and rotation, call
 * runStarted after each action and check the service, the stored modes and the views. Refresh
 * replaces the service's playlist with a new object but keeps the current index and the stored
 * shuffle mode.
 */
package com.mivorio.dev137436.app218323;

import static com.mivorio.dev137436.app218323.ScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** The Radio73000 screen as the app starts it, with its playlist manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio73000Test {

    /**
     * Action names of the manager's jobs; the expected jobs given to start and the lists
     * runStarted returns are compared against these.
     */
    private static final String LOAD = P + ".Radio73000.PlaylistManager.action.LOAD";
    private static final String EXPAND = P + ".Radio73000.PlaylistManager.action.EXPAND";
    private static final String SAVE = P + ".Radio73000.PlaylistManager.action.SAVE";
    private static final String FOLDER = "Radio73000/radio_playlist_218323_137436_73000";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHarness screen;

    @Before
    public void bindRealAudioService() {
        // Passing the manager class lets the harness expect and run the LOAD, EXPAND and SAVE
        // jobs.
        screen = new ScreenHarness(Radio73000_PlaylistManager.class);
    }

    @After
    public void stopPlayer() {
        screen.close();
    }

    private ActivityController<Radio73000> start(String... expectedJobs) {
        // The listed jobs must be the ones the screen sends while it starts.
        return screen.start(Radio73000.class, expectedJobs);
    }

    /** Long-presses a row's context menu and picks Track info; returns the info dialog. */
    private static Dialog trackInfo(Radio73000 a, int index) {
        pickTrackInfo(a, index);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        Radio73000 a = start(LOAD, EXPAND).get();
        assertEquals(a.getString(R.string.Radio73000_activity_title), a.getTitle().toString());
        // After LOAD and EXPAND the manager reports SAVED, and the playlist file exists in the
        // app's files dir.
        assertEquals(PlaylistStatus.SAVED, Radio73000_PlaylistManager.getStatus(a));
        assertEquals(5, adapter(a).getItemCount());
        // The expanded list has five rows; the last one, index 4, is titled Jingle: jingle_2.
        assertEquals("Jingle: jingle_2", adapter(a).getItem(4).title);
        assertEquals("Welcome", ((TextView) row(a, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertEquals(View.GONE, visibility(a, R.id.pause));
        assertEquals(View.VISIBLE, visibility(a, R.id.stop));
        assertTrue(new File(a.getFilesDir(), "Radio73000_playlist.json").isFile());
    }

    @Test
    public void freshSavedListIsShownWithoutExpanding() throws Exception {
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.path = FOLDER;
        // A one-row list saved just now counts as fresh, so start sends LOAD then SAVE with no
        // EXPAND and shows only the saved row.
        new Playlist.PlaylistLoader(saved.expand(new String[] {"welcome.wav"}, new String[] {"Saved"},
                new String[] {""}, new String[] {"asset"}).build()).save(app, "Radio73000_playlist.json");
        Radio73000 a = start(LOAD, SAVE).get();
        assertEquals(1, adapter(a).getItemCount());
        assertEquals("Saved", adapter(a).getItem(0).title);
    }

    @Test
    public void staleSavedListIsExpandedAgain() throws Exception {
        // The first start creates the playlist file; the activity is torn down and its pending
        // jobs are run so the file is written.
        start(LOAD, EXPAND).pause().stop().destroy();
        screen.runStarted();
        File file = new File(app.getFilesDir(), "Radio73000_playlist.json");
        // Moving the file's time back two days, 2 * 86400000 ms, makes it stale, so the next start
        // sends EXPAND again and shows all five rows.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Radio73000 a = start(LOAD, EXPAND).get();
        assertEquals(5, adapter(a).getItemCount());
    }

    @Test
    public void rowTapPlaysAndControlsFollowThePlayer() {
        Radio73000 a = start(LOAD, EXPAND).get();
        row(a, 0).performClick();
        assertEquals(Collections.singletonList(screen.audio.getPlayAction()), screen.runStarted());
        assertTrue(screen.audio.isPlaying());
        assertEquals("Welcome", screen.audio.getCurrentItem().title);
        assertTrue(text(a, R.id.track_title).contains("Welcome"));
        assertEquals(View.GONE, visibility(a, R.id.play));
        assertEquals(View.VISIBLE, visibility(a, R.id.pause));

        a.findViewById(R.id.pause).performClick();
        screen.runStarted();
        assertTrue(screen.audio.isPaused());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));

        a.findViewById(R.id.play).performClick();
        screen.runStarted();
        assertTrue(screen.audio.isPlaying());

        a.findViewById(R.id.stop).performClick();
        screen.runStarted();
        assertTrue(screen.audio.isStopped());
        assertEquals("0:00", text(a, R.id.time_current));

        // Row 3 plays after a stop as well, and the Stop menu item then sends the single stop
        // action.
        row(a, 3).performClick();
        screen.runStarted();
        assertTrue(screen.audio.isPlaying());
        assertTrue(a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.stop)));
        assertEquals(Collections.singletonList(screen.audio.getStopAction()), screen.runStarted());
        assertTrue(screen.audio.isStopped());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
    }

    @Test
    public void menuStoresModesGoesToCurrentTrackAndRefreshes() {
        Radio73000 a = start(LOAD, EXPAND).get();
        Menu menu = optionsMenu(a);
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        android.content.SharedPreferences prefs = a.getSharedPreferences(P + ".AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The indicators step on from the current mode.
        for (String mode : new String[] {"ALL_TRACKS", "OFF", "ONE_TRACK"}) {
            // Repeat was left at ONE_TRACK, so the taps step ALL_TRACKS, OFF and back to
            // ONE_TRACK; shuffle was off, so the next tap turns it on.
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        // While EXPAND is pending the refresh item shows a progress bar; running the job removes
        // it and rebuilds the five rows.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        assertEquals(Collections.singletonList(EXPAND), screen.runStarted());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, adapter(a).getItemCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode()); // the stored mode
        // After refresh the shuffle indicator still steps on from the stored SHUFFLE, to
        // SEQUENTIAL.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshDuringPlaybackKeepsThePlayingTrack() {
        Radio73000 a = start(LOAD, EXPAND).get();
        row(a, 3).performClick();
        screen.runStarted();
        String playing = screen.audio.getCurrentItem().title;
        Playlist before = screen.audio.getPlaylist();

        a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.refresh));
        assertEquals(Collections.singletonList(EXPAND), screen.runStarted());
        // A new playlist object replaces the old one, yet index 3 stays current and row 3 stays
        // selected.
        assertNotSame(before, screen.audio.getPlaylist());
        assertEquals(3, screen.audio.getPlaylist().getCurrentIndex());
        assertTrue(row(a, 3).isSelected());

        // Pausing and playing again resumes the same track at index 3, so the new list kept the
        // playing position.
        a.findViewById(R.id.pause).performClick();
        screen.runStarted();
        a.findViewById(R.id.play).performClick();
        screen.runStarted();
        assertTrue(screen.audio.isPlaying());
        assertEquals(playing, screen.audio.getCurrentItem().title);
        assertEquals(3, screen.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOnAnAssetRowShowsItsInfoDialog() {
        Radio73000 a = start(LOAD, EXPAND).get();
        Dialog dialog = trackInfo(a, 0);
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone bundled with the app",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        // The flag is set while the dialog is up; the rotation test below reads it after
        // re-creation.
        assertTrue(a.showingTrackInfo);
    }

    @Test
    public void rotationKeepsInfoDialogTitleAndRefreshState() {
        ActivityController<Radio73000> c = start(LOAD, EXPAND);
        Radio73000 a = c.get();
        row(a, 0).performClick();
        screen.runStarted();
        String title = text(a, R.id.track_title);
        // Track info on row 2 and a refresh leave two pieces of state for the new activity: a
        // showing dialog and a pending EXPAND.
        trackInfo(a, 2);
        a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.refresh));
        // The manager's worker has begun the EXPAND job (its stored status) when the screen turns.
        app.getSharedPreferences(P + ".Radio73000.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();

        c.recreate();
        Radio73000 b = c.get();
        assertTrue(b.showingTrackInfo);
        // A device re-creates the managed dialog from the saved state; Robolectric's showDialog shadow
        // keeps its own table and skips that, so it is replayed on the new activity.
        b.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(b, dialog.getOwnerActivity());
        // The restored dialog is the one for row 2, Latest episode, not the playing row 0.
        assertEquals("Latest episode", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(title, text(b, R.id.track_title));
        Menu menu = optionsMenu(b);
        // The new activity shows the refresh progress bar again, and exactly one EXPAND runs
        // across the turn before the bar clears.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        assertEquals(Collections.singletonList(EXPAND), screen.runStarted());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, adapter(b).getItemCount());
    }

    @Test
    public void anotherPlaylistAlreadyPlayingIsLeftAlone() {
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        // The other list plays a jingle from the jingles subfolder, under the title Other, so that
        // title cannot come from this screen's list.
        other.path = FOLDER + "/jingles";
        Playlist otherList = other.expand(new String[] {"jingle_1.wav"}, new String[] {"Other"},
                new String[] {""}, new String[] {"asset"}).build();
        screen.audio.setPlaylist(otherList);
        screen.audio.onStartCommand(new Intent(screen.audio.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + ".extra.TRACK_INDEX", 0), 0, 1);
        idle();
        assertTrue(screen.audio.isPlaying());

        // The screen still sends LOAD and EXPAND and shows its five rows, while the service keeps
        // the other list playing.
        Radio73000 a = start(LOAD, EXPAND).get();
        assertSame(otherList, screen.audio.getPlaylist());
        assertTrue(screen.audio.isPlaying());
        assertEquals(5, adapter(a).getItemCount());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertFalse(text(a, R.id.track_title).contains("Other"));
        // The time views are laid out even though this screen's list is not the one playing.
        assertNotNull(a.findViewById(R.id.time_current));
    }
}
