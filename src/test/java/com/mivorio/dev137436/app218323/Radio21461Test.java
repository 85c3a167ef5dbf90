/*
 * Runs the Radio21461 screen, whose fixed three-row playlist sends no manager job, against a real
 * AudioService through ScreenHarness. Each test starts the activity and acts on rows, buttons,
 * menus or the track-info context menu. It then checks the service state, the modes the screen
 * stores and the views that follow the player. After each click the tests call runStarted and
 * compare the service actions it reports before asserting on the service. Media durations, tags
 * and status pages are prepared beforehand through Robolectric shadows and the harness's page
 * server, and track-info lookups are held or cancelled through the AsyncTask executor.
 */
package com.mivorio.dev137436.app218323;

import static com.mivorio.dev137436.app218323.ScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Radio21461 screen as the app starts it (list built from its arrays), with a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio21461Test {

    /**
     * Asset folder of this screen's bundled tone; the media and tag setup below open welcome.wav
     * from it.
     */
    private static final String FOLDER = "Radio21461/radio_playlist_218323_137436_21461";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built before each test and closed after it, so no player state carries into the next test.
     */
    private ScreenHarness screen;

    @Before
    public void bindRealAudioService() throws Exception {
        // No manager class is passed, so start expects no playlist jobs, in line with the fixed
        // list.
        screen = new ScreenHarness(null);
        // The host player is told how long the bundled tone plays; anything else plays a minute.
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/welcome.wav");
        // The tone is given a 4000 ms duration and no preparation delay, so it plays for four
        // seconds; the two-second idle in rowTapPlaysAndControlsFollowThePlayer stays inside that
        // and reads 0:02.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The descriptor is used here just to build the key for the media info.
        fd.close();
    }

    @After
    public void stopPlayerAndServer() {
        screen.close();
    }

    private ActivityController<Radio21461> start() {
        return screen.start(Radio21461.class); // a fixed list: no manager job
    }

    /** Opens a row's context menu, picks Track info (group 6) and returns the info dialog. */
    private static Dialog trackInfo(Radio21461 a, int index) {
        assertEquals(6, pickTrackInfo(a, index).getGroupId());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // After idling the lookup has finished: the screen marks the info dialog as showing and
        // has cleared its task, and the rotation tests read that flag after re-creation.
        assertTrue(a.showingTrackInfo);
        assertNull(a.trackInfoTask);
        return dialog;
    }

    @Test
    public void opensWithTitleListControlsAndPreferences() {
        Radio21461 a = start().get();
        assertEquals(a.getString(R.string.Radio21461_activity_title), a.getTitle().toString());
        assertEquals(a.getTitle(), a.toolbar.getTitle());
        // The three rows come from the screen's arrays; row 1 is the live stream that the
        // status-page tests point at the harness's server.
        assertEquals(3, adapter(a).getItemCount());
        assertEquals("Live radio", adapter(a).getItem(1).title);
        assertTrue(adapter(a).getItem(1).type.isLiveStream());
        assertEquals("Welcome", ((TextView) row(a, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertEquals(View.GONE, visibility(a, R.id.pause));
        assertEquals(View.VISIBLE, visibility(a, R.id.stop));
        assertSame(adapter(a).getItem(0), screen.audio.getPlaylist().getItem(0)); // the service got this list

        MenuItem preferences = optionsMenu(a).findItem(R.id.preferences);
        assertEquals(a.getString(R.string.options_menu_preferences), preferences.getTitle().toString());
        // Selecting Preferences starts PodcastPreferences; Robolectric records the started intent
        // instead of launching it.
        assertTrue(a.onOptionsItemSelected(preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapPlaysAndControlsFollowThePlayer() {
        Radio21461 a = start().get();
        row(a, 0).performClick();
        // The row tap must start exactly one service action, the play action, and then the service
        // plays row 0.
        assertEquals(Collections.singletonList(screen.audio.getPlayAction()), screen.runStarted());
        assertTrue(screen.audio.isPlaying());
        assertEquals("Welcome", screen.audio.getCurrentItem().title);
        assertEquals(screen.audio.getNowPlayingText(), text(a, R.id.track_title));
        assertEquals(View.GONE, visibility(a, R.id.play));
        assertEquals(View.VISIBLE, visibility(a, R.id.pause));
        // Advancing the main looper by 2000 ms moves the shown position on, so the current-time
        // view reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(a, R.id.time_current));

        a.findViewById(R.id.pause).performClick();
        assertEquals(Collections.singletonList(screen.audio.getPauseAction()), screen.runStarted());
        assertTrue(screen.audio.isPaused());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));

        a.findViewById(R.id.play).performClick();
        screen.runStarted();
        assertTrue(screen.audio.isPlaying());

        a.findViewById(R.id.stop).performClick();
        assertEquals(Collections.singletonList(screen.audio.getStopAction()), screen.runStarted());
        assertTrue(screen.audio.isStopped());
        // Stop resets the shown position from 0:02 back to 0:00.
        assertEquals("0:00", text(a, R.id.time_current));

        row(a, 0).performClick();
        screen.runStarted();
        // The Stop menu item sends the same single stop action as the button and brings the play
        // button back.
        assertTrue(a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.stop)));
        assertEquals(Collections.singletonList(screen.audio.getStopAction()), screen.runStarted());
        assertTrue(screen.audio.isStopped());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
    }

    @Test
    public void menuStoresModesAndGoesToCurrentTrack() {
        Radio21461 a = start().get();
        Menu menu = optionsMenu(a);
        assertNull(menu.findItem(R.id.refresh)); // a fixed list has nothing to refresh
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        // The modes are stored under the AudioActivity preferences file, as mode names such as
        // SHUFFLE and ALL_TRACKS.
        SharedPreferences prefs = a.getSharedPreferences(P + ".AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The service receives the shuffle mode straight away, not just the stored string.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        // Nothing has played yet, so going to the current track shows the no-current-track toast.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The indicators step on from the current mode.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            // The last menu pick left repeat at OFF, so the taps step ONE_TRACK, ALL_TRACKS and
            // back to OFF.
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // Shuffle starts off here, so the first tap turns it on and the second turns it off again
        // with a toast saying so.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedShuffleModeIsReadWhenTheListIsBuilt() {
        // Stored before start, so the mode is applied when the list is built and handed to the
        // service.
        app.getSharedPreferences(P + ".AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio.getShuffleMode());
    }

    @Test
    public void trackInfoOnAnAssetRowShowsItsTags() throws Exception {
        // The descriptor the screen opens is a new object; the tags are keyed by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/welcome.wav");
        // This source is built the same way as the screen's descriptor; with the transform, both
        // get the key asset@ plus the start offset, so the tags added here are found when the
        // screen opens its own descriptor.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Radio21461 a = start().get();
        Dialog dialog = trackInfo(a, 0);
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals("The Band", dialogText(dialog, R.id.artist_text));
        assertEquals("1999", dialogText(dialog, R.id.year_text));
        // The asset has no album and is not a stream, so the album and Shoutcast rows are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone bundled with the app", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOnAnAssetThatCannotBeOpenedShowsTheItemOnly() {
        Radio21461 a = start().get();
        // Pointing row 0 at a file that is not in the assets makes the open fail; the dialog still
        // shows the title and description but hides the artist.
        adapter(a).getItem(0).uri = "missing.wav";
        Dialog dialog = trackInfo(a, 0);
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone bundled with the app", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsServerStatistics() throws Exception {
        Radio21461 a = start().get();
        // As the asserts show, the comma list on the page gives 3 listeners, 2 unique, 9 peak, 100
        // maximum, 128 kbps and the song Song A.
        adapter(a).getItem(1).uri = screen.serveStatusPage("<html><body>3,1,9,100,2,128,Song A</body></html>");
        Dialog dialog = trackInfo(a, 1);
        // Lines are joined with the platform separator, and the title has an empty line between
        // the stream name and the song.
        String n = System.getProperty("line.separator");
        assertEquals("Live radio" + n + n + "Song A", dialogText(dialog, R.id.title_text));
        assertEquals("Online" + n + "Listeners: 3 (2 unique)" + n + "Peak listeners: 9" + n
                + "Maximum listeners: 100" + n + "Bitrate: 128 kbps", dialogText(dialog, R.id.shoutcast_text));
        assertEquals("The live stream", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void unreadableStatusPageShowsTheStreamAndKeepsThePage() throws Exception {
        Radio21461 a = start().get();
        // A page without the comma list leaves only the stream name in the title and hides the
        // statistics, and the raw text is kept in lastBadHtml.
        adapter(a).getItem(1).uri = screen.serveStatusPage("no statistics here");
        Dialog dialog = trackInfo(a, 1);
        assertEquals("Live radio", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("no statistics here", a.lastBadHtml);
    }

    @Test
    public void streamWhoseServerFailsIsRememberedAndNotAskedAgain() throws Exception {
        Radio21461 a = start().get();
        // A null page gives a stream whose status request fails; lastBadHtml then holds the uri
        // rather than any page text.
        String uri = screen.serveStatusPage(null);
        adapter(a).getItem(1).uri = uri;
        assertEquals("Live radio", dialogText(trackInfo(a, 1), R.id.title_text));
        assertEquals(uri, a.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Live radio", dialogText(trackInfo(a, 1), R.id.title_text));
        // The second lookup for the same stream skips the server: only one page request is counted
        // across both dialogs.
        assertEquals(1, screen.pageRequests.get());
    }

    @Test
    public void cancelledLookupShowsNothing() {
        Radio21461 a = start().get();
        List<Runnable> held = new ArrayList<>();
        // Background work is collected instead of run, so the lookup is still pending when the
        // progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, 2).createContextMenu(menu);
        // The first item of row 2's context menu starts the lookup and shows a progress dialog
        // while the work is held.
        a.onContextItemSelected(menu.getItem(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelling clears the task and the pending item, so a late result has nothing left to
        // show.
        progress.cancel();
        idle();
        assertNull(a.trackInfoTask);
        assertNull(a.pendingTrackInfoItem);
        // Running the held work after the cancel must not open an info dialog: the progress dialog
        // stays the latest one and is closed.
        held.forEach(Runnable::run);
        idle();
        assertFalse(progress.isShowing());
        assertFalse(a.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void trackInfoOnARemoteFileShowsItsTags() {
        Radio21461 a = start().get();
        // The shadow retriever returns the tags registered under this exact uri string.
        String uri = "http://127.0.0.1:9/episode.wav";
        adapter(a).getItem(2).uri = uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");
        Dialog dialog = trackInfo(a, 2);
        assertEquals("Latest episode", dialogText(dialog, R.id.title_text));
        assertEquals("Episodes", dialogText(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("An episode to play or download", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void rotationKeepsInfoDialogTitleAndRefreshState() {
        ActivityController<Radio21461> c = start();
        Radio21461 a = c.get();
        row(a, 0).performClick();
        screen.runStarted();
        String title = text(a, R.id.track_title);
        // Track info is opened while row 0 plays, so the saved state holds both a playing track
        // and a showing dialog.
        trackInfo(a, 0);

        c.recreate();
        Radio21461 b = c.get();
        idle();
        // The showing flag carries over to the new activity.
        assertTrue(b.showingTrackInfo);
        // A device re-creates the managed dialog from the saved state (onCreateDialog, onPrepareDialog,
        // show); Robolectric's showDialog shadow keeps its own table and skips that, so it is replayed.
        b.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The replayed dialog must belong to the new activity, not to the one that was destroyed.
        assertSame(b, dialog.getOwnerActivity());
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals(title, text(b, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(b, R.id.pause));
        assertNull(optionsMenu(b).findItem(R.id.refresh));
        // Re-creation starts no service action, so playback is neither restarted nor stopped.
        assertEquals(Collections.emptyList(), screen.runStarted());
    }

    @Test
    public void rotationDuringAnAssetLookupWhileTheListLoadsShowsTheItem() {
        ActivityController<Radio21461> c = start();
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add); // the lookup is still running
        pickTrackInfo(c.get(), 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The manager's worker is loading the list when the screen turns.
        app.getSharedPreferences(P + ".Radio21461.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();

        // The LOADING status is stored before the turn, so the new activity starts while the list
        // is reported as loading.
        c.recreate();
        Radio21461 b = c.get();
        b.showDialog(3); // the restored progress dialog, replayed as in the test above
        // The held lookups are never run, so the Welcome dialog shown after idling comes from the
        // new activity and not from the old task.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
    }

    @Test
    public void anotherPlaylistAlreadyPlayingIsLeftAlone() {
        // A second playlist built from the same asset folder, with one row titled Other.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app, "other", "Other");
        other.path = FOLDER;
        Playlist otherList = other.expand(new String[] {"welcome.wav"}, new String[] {"Other"},
                new String[] {""}, new String[] {"asset"}).build();
        screen.audio.setPlaylist(otherList);
        // Starts the service directly at track 0 of the other list, as a play intent would.
        screen.audio.onStartCommand(new Intent(screen.audio.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + ".extra.TRACK_INDEX", 0), 0, 1);
        idle();
        assertTrue(screen.audio.isPlaying());

        Radio21461 a = start().get();
        // Opening the screen leaves the service's playlist and its playback untouched.
        assertSame(otherList, screen.audio.getPlaylist());
        assertTrue(screen.audio.isPlaying());
        assertEquals(3, adapter(a).getItemCount());
        // The screen shows its own list as not playing: the play button is visible and the title
        // view does not name the other track.
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertFalse(text(a, R.id.track_title).contains("Other"));
    }
}
