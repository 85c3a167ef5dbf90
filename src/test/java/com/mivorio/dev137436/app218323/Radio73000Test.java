package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Radio73000 screen as the app starts it, with its playlist manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio73000Test {

    private static final String P = "com.mivorio.dev137436.app218323";
    private static final String LOAD = P + ".Radio73000.PlaylistManager.action.LOAD";
    private static final String EXPAND = P + ".Radio73000.PlaylistManager.action.EXPAND";
    private static final String SAVE = P + ".Radio73000.PlaylistManager.action.SAVE";
    private static final String FOLDER = "Radio73000/radio_playlist_218323_137436_73000";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;

    @Before
    public void bindRealAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(P + ".audio.action.START")));
    }

    @After
    public void stopPlayer() {
        audio.stopPlayback();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs what the screen started, as the system would: each manager job on a manager service,
     * each player action on the bound AudioService. Returns the actions in order.
     */
    private List<String> runStarted() {
        List<String> actions = new ArrayList<>();
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (AudioService.ACTION_START.equals(i.getAction())) {
                continue; // the bind intent: the service reads it in onBind
            }
            actions.add(i.getAction());
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                audio.onStartCommand(i, 0, 1);
            } else if (Radio73000_PlaylistManager.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(Radio73000_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
        }
        return actions;
    }

    private ActivityController<Radio73000> start(String... expectedJobs) {
        ActivityController<Radio73000> c = Robolectric.buildActivity(Radio73000.class).setup();
        assertEquals(Arrays.asList(expectedJobs), runStarted());
        return c;
    }

    private static PlaylistAdapter adapter(Radio73000 a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static View row(Radio73000 a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /** The options menu the screen built on its toolbar. */
    private static Menu optionsMenu(Radio73000 a) {
        idle();
        return ((android.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Radio73000 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(Radio73000 a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Long-presses a row's context menu and picks Track info; returns the info dialog. */
    private static Dialog trackInfo(Radio73000 a, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, index).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(a.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        assertTrue(a.onContextItemSelected(item));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        Radio73000 a = start(LOAD, EXPAND).get();
        assertEquals(a.getString(R.string.Radio73000_activity_title), a.getTitle().toString());
        assertEquals(PlaylistStatus.SAVED, Radio73000_PlaylistManager.getStatus(a));
        assertEquals(5, adapter(a).getItemCount());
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
        new Playlist.PlaylistLoader(saved.expand(new String[] {"welcome.wav"}, new String[] {"Saved"},
                new String[] {""}, new String[] {"asset"}).build()).save(app, "Radio73000_playlist.json");
        Radio73000 a = start(LOAD, SAVE).get();
        assertEquals(1, adapter(a).getItemCount());
        assertEquals("Saved", adapter(a).getItem(0).title);
    }

    @Test
    public void staleSavedListIsExpandedAgain() throws Exception {
        start(LOAD, EXPAND).pause().stop().destroy();
        runStarted();
        File file = new File(app.getFilesDir(), "Radio73000_playlist.json");
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Radio73000 a = start(LOAD, EXPAND).get();
        assertEquals(5, adapter(a).getItemCount());
    }

    @Test
    public void rowTapPlaysAndControlsFollowThePlayer() {
        Radio73000 a = start(LOAD, EXPAND).get();
        row(a, 0).performClick();
        assertEquals(Collections.singletonList(audio.getPlayAction()), runStarted());
        assertTrue(audio.isPlaying());
        assertEquals("Welcome", audio.getCurrentItem().title);
        assertTrue(text(a, R.id.track_title).contains("Welcome"));
        assertEquals(View.GONE, visibility(a, R.id.play));
        assertEquals(View.VISIBLE, visibility(a, R.id.pause));

        a.findViewById(R.id.pause).performClick();
        runStarted();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));

        a.findViewById(R.id.play).performClick();
        runStarted();
        assertTrue(audio.isPlaying());

        a.findViewById(R.id.stop).performClick();
        runStarted();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(a, R.id.time_current));

        row(a, 3).performClick();
        runStarted();
        assertTrue(audio.isPlaying());
        assertTrue(a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.stop)));
        assertEquals(Collections.singletonList(audio.getStopAction()), runStarted());
        assertTrue(audio.isStopped());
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

        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertTrue(((Animatable) menu.findItem(R.id.refresh).getIcon()).isRunning());
        assertEquals(Collections.singletonList(EXPAND), runStarted());
        assertFalse(menu.findItem(R.id.refresh).getIcon() instanceof Animatable);
        assertEquals(5, adapter(a).getItemCount());
    }

    @Test
    public void trackInfoOnAnAssetRowShowsItsInfoDialog() {
        Radio73000 a = start(LOAD, EXPAND).get();
        Dialog dialog = trackInfo(a, 0);
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone bundled with the app",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertTrue(a.showingTrackInfo);
    }

    @Test
    public void rotationKeepsInfoDialogTitleAndRefreshState() {
        ActivityController<Radio73000> c = start(LOAD, EXPAND);
        Radio73000 a = c.get();
        row(a, 0).performClick();
        runStarted();
        String title = text(a, R.id.track_title);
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
        assertEquals("Latest episode", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(title, text(b, R.id.track_title));
        Menu menu = optionsMenu(b);
        assertTrue(((Animatable) menu.findItem(R.id.refresh).getIcon()).isRunning());
        assertEquals(Collections.singletonList(EXPAND), runStarted());
        assertFalse(menu.findItem(R.id.refresh).getIcon() instanceof Animatable);
        assertEquals(5, adapter(b).getItemCount());
    }

    @Test
    public void anotherPlaylistAlreadyPlayingIsLeftAlone() {
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.path = FOLDER + "/jingles";
        Playlist otherList = other.expand(new String[] {"jingle_1.wav"}, new String[] {"Other"},
                new String[] {""}, new String[] {"asset"}).build();
        audio.setPlaylist(otherList);
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + ".extra.TRACK_INDEX", 0), 0, 1);
        idle();
        assertTrue(audio.isPlaying());

        Radio73000 a = start(LOAD, EXPAND).get();
        assertSame(otherList, audio.getPlaylist());
        assertTrue(audio.isPlaying());
        assertEquals(5, adapter(a).getItemCount());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertFalse(text(a, R.id.track_title).contains("Other"));
        assertNotNull(a.findViewById(R.id.time_current));
    }
}
