/*
 * Drives the Radio73001 screen in Robolectric through a ScreenHarness whose manager is
 * Radio73001_PlaylistManager, so the LOAD, EXPAND and SAVE jobs the screen starts run
 * synchronously and are checked in order. Every test opens the screen with start, which asserts
 * the exact jobs started during setup. The test then taps rows, buttons, menu items and
 * indicators, and calls screen.runStarted so the intents those actions started reach the bound
 * AudioService or the manager. The @Before and @After methods build and close a fresh harness for
 * each test.
 */
package com.mivorio.dev137436.app218323;

import static com.mivorio.dev137436.app218323.ScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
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

import java.util.Collections;

/** The Radio73001 screen as the app starts it, with its playlist manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio73001Test {

    /**
     * Compared with the Intent actions that runStarted returns, so each must equal the manager's
     * action name exactly, built on the package prefix P.
     */
    static final String LOAD = P + ".Radio73001.PlaylistManager.action.LOAD";
    static final String EXPAND = P + ".Radio73001.PlaylistManager.action.EXPAND";
    static final String SAVE = P + ".Radio73001.PlaylistManager.action.SAVE";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before every test, so each test gets its own AudioService and its own binding.
     */
    ScreenHarness screen;

    @Before
    public void bindRealAudioService() {
        screen = new ScreenHarness(Radio73001_PlaylistManager.class);
    }

    @After
    public void stopPlayer() {
        // Stops playback and resets DataSource, so a player started in one test leaves no state
        // for the next.
        screen.close();
    }

    /**
     * Setup fails at once if the screen starts a different list of manager jobs, or the same jobs
     * in another order.
     */
    ActivityController<Radio73001> start(String... expectedJobs) {
        return screen.start(Radio73001.class, expectedJobs);
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        // With no saved playlist, the first start runs LOAD and then EXPAND, and those runs leave
        // the status SAVED.
        Radio73001 a = start(LOAD, EXPAND).get();
        assertEquals(a.getString(R.string.Radio73001_activity_title), a.getTitle().toString());
        assertEquals(a.getTitle(), a.toolbar.getTitle());
        assertEquals(PlaylistStatus.SAVED, Radio73001_PlaylistManager.getStatus(a));
        assertEquals("Latest episode", adapter(a).getItem(2).title);
        assertEquals("Welcome", ((TextView) row(a, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertEquals(View.GONE, visibility(a, R.id.pause));
        assertEquals(View.VISIBLE, visibility(a, R.id.stop));

        Menu menu = a.toolbar.getMenu(); // the options menu the toolbar shows
        assertEquals(a.getString(R.string.options_menu_preferences), menu.findItem(R.id.preferences).getTitle().toString());
        // The menu action only starts PodcastPreferences; getNextStartedActivity reads back the
        // intent it started.
        assertTrue(menu.performIdentifierAction(R.id.preferences, 0));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freshSavedListIsLoadedWithoutExpanding() {
        // The first start leaves a saved playlist behind; after teardown, the second start must
        // run SAVE instead of EXPAND after LOAD.
        start(LOAD, EXPAND).pause().stop().destroy();
        // Drains anything left over from teardown, so those intents are not counted among the
        // second start's jobs.
        screen.runStarted();
        Radio73001 a = start(LOAD, SAVE).get();
        assertEquals("Welcome", adapter(a).getItem(0).title);
    }

    @Test
    public void rowTapPlaysAndControlsFollowThePlayer() {
        Radio73001 a = start(LOAD, EXPAND).get();
        row(a, 0).performClick();
        // A row tap starts exactly one service intent, the player's play action, and the service
        // reports playing only after runStarted delivers it.
        assertEquals(Collections.singletonList(screen.audio.getPlayAction()), screen.runStarted());
        assertTrue(screen.audio.isPlaying());
        assertEquals("Welcome", screen.audio.getCurrentItem().title);
        assertEquals(screen.audio.getNowPlayingText(), text(a, R.id.track_title));
        // Once the player is playing, the controls show pause in place of play.
        assertEquals(View.GONE, visibility(a, R.id.play));
        assertEquals(View.VISIBLE, visibility(a, R.id.pause));

        a.findViewById(R.id.pause).performClick();
        // Each button only starts an intent, so the player state and the controls change only
        // after this call delivers it.
        screen.runStarted();
        assertTrue(screen.audio.isPaused());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));

        a.findViewById(R.id.play).performClick();
        screen.runStarted();
        assertTrue(screen.audio.isPlaying());

        a.findViewById(R.id.stop).performClick();
        screen.runStarted();
        assertTrue(screen.audio.isStopped());
        // Stopping resets the elapsed-time display to "0:00".
        assertEquals("0:00", text(a, R.id.time_current));

        row(a, 0).performClick();
        screen.runStarted();
        // The options menu's stop must report it handled the item and start exactly the service's
        // stop action.
        assertTrue(a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.stop)));
        assertEquals(Collections.singletonList(screen.audio.getStopAction()), screen.runStarted());
        assertTrue(screen.audio.isStopped());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
    }

    @Test
    public void menuStoresModesGoesToCurrentTrackAndRefreshes() {
        Radio73001 a = start(LOAD, EXPAND).get();
        Menu menu = optionsMenu(a);
        // Mode items write their names to the "AudioActivity" preferences under PLAYLIST_MODE and
        // REPEAT_MODE.
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        SharedPreferences prefs = a.getSharedPreferences(P + ".AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // No row has been played in this test, so going to the current track only shows the
        // no_current_track toast.
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The indicators step on from the current mode.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            // The repeat mode is OFF here, so three taps go OFF to ONE_TRACK, then ALL_TRACKS,
            // then back to OFF.
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        a.findViewById(R.id.indicator_shuffle).performClick();
        // Two taps starting from SEQUENTIAL come back to SEQUENTIAL, so the shuffle indicator
        // toggles between two values.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        // A ProgressBar replaces the refresh item's view until the EXPAND job the refresh started
        // has run; after that the view is removed and the reloaded list has "Live radio" in row 1.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        assertEquals(Collections.singletonList(EXPAND), screen.runStarted());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals("Live radio", adapter(a).getItem(1).title);
    }

    @Test
    public void rotationKeepsInfoDialogTitleAndRefreshState() {
        ActivityController<Radio73001> c = start(LOAD, EXPAND);
        Radio73001 a = c.get();
        // Playing row 0 fills track_title, which must read the same after the activity is
        // re-created.
        row(a, 0).performClick();
        screen.runStarted();
        String title = text(a, R.id.track_title);
        pickTrackInfo(a, 0);
        idle();
        // The EXPAND job this refresh starts is left queued, so it is still pending when the
        // activity is re-created.
        a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.refresh));
        // The rotation happens while the manager's worker is expanding (the status it stores first).
        app.getSharedPreferences(Radio73001_PlaylistManager.SHARED_PREFERENCES_NAME, 0).edit()
                .putString(Radio73001_PlaylistManager.PREFERENCE_STATUS, PlaylistStatus.EXPANDING.name()).commit();

        // The new activity must read the EXPANDING status, show the refresh spinner again and then
        // take the queued job.
        c.recreate();
        Radio73001 b = c.get();
        // The dialog flag survives re-creation through the saved state.
        assertTrue(b.showingTrackInfo);
        // A device re-creates the managed dialog from the saved state; Robolectric's showDialog shadow
        // keeps its own table and skips that, so it is replayed on the new activity.
        b.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The replayed dialog must belong to the new activity, not to the destroyed one.
        assertSame(b, dialog.getOwnerActivity());
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals(title, text(b, R.id.track_title));
        Menu menu = b.toolbar.getMenu(); // the options menu the toolbar shows
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        assertEquals(Collections.singletonList(EXPAND), screen.runStarted());
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }
}
