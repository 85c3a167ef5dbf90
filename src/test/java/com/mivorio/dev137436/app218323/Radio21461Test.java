package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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

    private static final String P = "com.mivorio.dev137436.app218323";
    private static final String FOLDER = "Radio21461/radio_playlist_218323_137436_21461";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private HttpServer server;
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void bindRealAudioService() throws Exception {
        // The host player is told how long each source plays: the bundled tone and anything else.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/welcome.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(4000, 0));
        fd.close();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(P + ".audio.action.START")));
    }

    @After
    public void stopPlayerAndServer() {
        audio.stopPlayback();
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Hands each service intent the screen started to the bound AudioService; returns the actions. */
    private List<String> runStarted() {
        List<String> actions = new ArrayList<>();
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            if ((P + ".audio.action.START").equals(i.getAction())) {
                continue; // the bind intent, read by onBind
            }
            actions.add(i.getAction());
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                audio.onStartCommand(i, 0, 1);
            }
        }
        return actions;
    }

    private ActivityController<Radio21461> start() {
        ActivityController<Radio21461> c = Robolectric.buildActivity(Radio21461.class).setup();
        assertEquals(Collections.emptyList(), runStarted()); // a fixed list: no manager job
        return c;
    }

    private static PlaylistAdapter adapter(Radio21461 a) {
        return (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static View row(Radio21461 a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /** The options menu the screen built on its toolbar. */
    private static Menu optionsMenu(Radio21461 a) {
        idle();
        return a.toolbar.getMenu();
    }

    private static String text(Radio21461 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(Radio21461 a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String dialogText(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Opens a row's context menu, picks Track info (group 6) and returns the info dialog. */
    private static Dialog trackInfo(Radio21461 a, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, index).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(6, item.getGroupId());
        assertEquals(a.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        assertTrue(a.onContextItemSelected(item));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(a.showingTrackInfo);
        assertNull(a.trackInfoTask);
        return dialog;
    }

    /** Serves a stream server's status page (null: 503) on 127.0.0.1; returns the live address there. */
    private String serveStatusPage(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = String.valueOf(page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void opensWithTitleListControlsAndPreferences() {
        Radio21461 a = start().get();
        assertEquals(a.getString(R.string.Radio21461_activity_title), a.getTitle().toString());
        assertEquals(a.getTitle(), a.toolbar.getTitle());
        assertEquals(3, adapter(a).getItemCount());
        assertEquals("Live radio", adapter(a).getItem(1).title);
        assertTrue(adapter(a).getItem(1).type.isLiveStream());
        assertEquals("Welcome", ((TextView) row(a, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertEquals(View.GONE, visibility(a, R.id.pause));
        assertEquals(View.VISIBLE, visibility(a, R.id.stop));
        assertSame(adapter(a).getItem(0), audio.getPlaylist().getItem(0)); // the service got this list

        MenuItem preferences = optionsMenu(a).findItem(R.id.preferences);
        assertEquals(a.getString(R.string.options_menu_preferences), preferences.getTitle().toString());
        assertTrue(a.onOptionsItemSelected(preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapPlaysAndControlsFollowThePlayer() {
        Radio21461 a = start().get();
        row(a, 0).performClick();
        assertEquals(Collections.singletonList(audio.getPlayAction()), runStarted());
        assertTrue(audio.isPlaying());
        assertEquals("Welcome", audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(), text(a, R.id.track_title));
        assertEquals(View.GONE, visibility(a, R.id.play));
        assertEquals(View.VISIBLE, visibility(a, R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(a, R.id.time_current));

        a.findViewById(R.id.pause).performClick();
        assertEquals(Collections.singletonList(audio.getPauseAction()), runStarted());
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));

        a.findViewById(R.id.play).performClick();
        runStarted();
        assertTrue(audio.isPlaying());

        a.findViewById(R.id.stop).performClick();
        assertEquals(Collections.singletonList(audio.getStopAction()), runStarted());
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(a, R.id.time_current));

        row(a, 0).performClick();
        runStarted();
        assertTrue(a.onOptionsItemSelected(optionsMenu(a).findItem(R.id.stop)));
        assertEquals(Collections.singletonList(audio.getStopAction()), runStarted());
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
    }

    @Test
    public void menuStoresModesAndGoesToCurrentTrack() {
        Radio21461 a = start().get();
        Menu menu = optionsMenu(a);
        assertNull(menu.findItem(R.id.refresh)); // a fixed list has nothing to refresh
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
        SharedPreferences prefs = a.getSharedPreferences(P + ".AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOnAnAssetRowShowsItsTags() throws Exception {
        // The descriptor the screen opens is a new object; the tags are keyed by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/welcome.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Radio21461 a = start().get();
        Dialog dialog = trackInfo(a, 0);
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals("The Band", dialogText(dialog, R.id.artist_text));
        assertEquals("1999", dialogText(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone bundled with the app", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOnAnAssetThatCannotBeOpenedShowsTheItemOnly() {
        Radio21461 a = start().get();
        adapter(a).getItem(0).uri = "missing.wav";
        Dialog dialog = trackInfo(a, 0);
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone bundled with the app", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsServerStatistics() throws Exception {
        Radio21461 a = start().get();
        adapter(a).getItem(1).uri = serveStatusPage("<html><body>3,1,9,100,2,128,Song A</body></html>");
        Dialog dialog = trackInfo(a, 1);
        String n = System.getProperty("line.separator");
        assertEquals("Live radio" + n + n + "Song A", dialogText(dialog, R.id.title_text));
        assertEquals("Online" + n + "Listeners: 3 (2 unique)" + n + "Peak listeners: 9" + n
                + "Maximum listeners: 100" + n + "Bitrate: 128 kbps", dialogText(dialog, R.id.shoutcast_text));
        assertEquals("The live stream", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void unreadableStatusPageShowsTheStreamAndKeepsThePage() throws Exception {
        Radio21461 a = start().get();
        adapter(a).getItem(1).uri = serveStatusPage("no statistics here");
        Dialog dialog = trackInfo(a, 1);
        assertEquals("Live radio", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("no statistics here", a.lastBadHtml);
    }

    @Test
    public void streamWhoseServerFailsIsRememberedAndNotAskedAgain() throws Exception {
        Radio21461 a = start().get();
        String uri = serveStatusPage(null);
        adapter(a).getItem(1).uri = uri;
        assertEquals("Live radio", dialogText(trackInfo(a, 1), R.id.title_text));
        assertEquals(uri, a.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Live radio", dialogText(trackInfo(a, 1), R.id.title_text));
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void cancelledLookupShowsNothing() {
        Radio21461 a = start().get();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, 2).createContextMenu(menu);
        a.onContextItemSelected(menu.getItem(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        idle();
        assertNull(a.trackInfoTask);
        assertNull(a.pendingTrackInfoItem);
        held.forEach(Runnable::run);
        idle();
        assertFalse(progress.isShowing());
        assertFalse(a.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void trackInfoOnARemoteFileShowsItsTags() {
        Radio21461 a = start().get();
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
        runStarted();
        String title = text(a, R.id.track_title);
        trackInfo(a, 0);

        c.recreate();
        Radio21461 b = c.get();
        idle();
        assertTrue(b.showingTrackInfo);
        // A device re-creates the managed dialog from the saved state (onCreateDialog, onPrepareDialog,
        // show); Robolectric's showDialog shadow keeps its own table and skips that, so it is replayed.
        b.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(b, dialog.getOwnerActivity());
        assertEquals("Welcome", dialogText(dialog, R.id.title_text));
        assertEquals(title, text(b, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(b, R.id.pause));
        assertNull(optionsMenu(b).findItem(R.id.refresh));
        assertEquals(Collections.emptyList(), runStarted());
    }

    @Test
    public void anotherPlaylistAlreadyPlayingIsLeftAlone() {
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app, "other", "Other");
        other.path = FOLDER;
        Playlist otherList = other.expand(new String[] {"welcome.wav"}, new String[] {"Other"},
                new String[] {""}, new String[] {"asset"}).build();
        audio.setPlaylist(otherList);
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + ".extra.TRACK_INDEX", 0), 0, 1);
        idle();
        assertTrue(audio.isPlaying());

        Radio21461 a = start().get();
        assertSame(otherList, audio.getPlaylist());
        assertTrue(audio.isPlaying());
        assertEquals(3, adapter(a).getItemCount());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertFalse(text(a, R.id.track_title).contains("Other"));
    }
}
