/*
 * Robolectric tests that drive AudioService only through start intents and check what it reports
 * back. A receiver registered before the service is created copies every broadcast into the shared
 * list `sent`, and the assertions read that list, the notification shadow and the service's
 * getters. setUp tells the shadow media player how long each source lasts, so playback, completion
 * and position ticks all run on the paused main looper's virtual clock. Every command is followed
 * by an idle, so work the service posted to the looper has run before anything is asserted.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the action, broadcast and extra names that these tests build by string
     * concatenation.
     */
    static final String P = "com.mivorio.dev137436.app218323";
    static final String FOLDER = "Radio73001/radio_playlist_218323_137436_73001";
    static final String REMOTE_A = "http://127.0.0.1/a.mp3", REMOTE_B = "http://127.0.0.1/b.mp3";

    /** Every broadcast the service sent, in order. */
    static final List<Intent> sent = new ArrayList<>();
    Application app;
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before the service is built, so broadcasts sent from its create step are
        // captured too.
        listen(app);
        // The host player is only told how long each source plays.
        AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/welcome.wav");
        // The asset lasts 4000 ms and each remote 3000 ms, so idling past those durations makes a
        // track complete; without an entry here the shadow player would not know the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(4000, 0));
        fd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE_A), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE_B), new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Index 0 is the asset and indexes 1 and 2 are the two remote sources; several tests
        // depend on index 2 being the last track.
        playlist = playlist(app, "welcome.wav", "asset", REMOTE_A, "remote", REMOTE_B, "remote");
        service.setPlaylist(playlist);
    }

    static void listen(Context context) {
        // `sent` is static and outlives each test, so it is emptied here, and setUp runs this
        // before every test.
        sent.clear();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + ".broadcast." + b);
        }
        // Every category an intent carries must appear in the filter, so this lets broadcasts
        // tagged with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    /** A playlist over the Radio73001 asset folder from (uri, type code) pairs. */
    static Playlist playlist(Context context, String... rows) {
        // Rows alternate uri then type code, so an odd trailing entry is dropped; for example six
        // rows give three tracks.
        int n = rows.length / 2;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = rows[2 * i];
            types[i] = rows[2 * i + 1];
            // Titles are "Track 0", "Track 1" and so on, and the now-playing, notification and
            // error assertions expect exactly these strings.
            titles[i] = "Track " + i;
            descriptions[i] = "";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, "test", "Test");
        // Asset uris such as "welcome.wav" are taken relative to this folder.
        expander.path = FOLDER;
        return expander.expand(files, titles, descriptions, types).build();
    }

    static void command(AudioService service, String action, Integer index) {
        // An explicit intent for the service class, handed straight to onStartCommand rather than
        // routed through the system.
        Intent intent = new Intent(action, null, service, service.getClass());
        if (index != null) intent.putExtra(P + ".extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // A zero-length idle runs only the looper work that is already due and does not advance
        // the clock.
        idle(0);
    }

    static void idle(long millis) {
        // Advancing the paused main looper's clock runs every task due in that span, which
        // includes player completion and the service's position updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE extra of the last STATE_CHANGED broadcast. */
    static String lastState() {
        return last("STATE_CHANGED").getStringExtra(P + ".extra.STATE");
    }

    /**
     * Searches newest first and returns null when nothing matches, so a caller that chains a
     * getter fails with a NullPointerException rather than an assertion message.
     */
    static Intent last(String broadcast) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + ".broadcast." + broadcast).equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void playsAssetTrackIndexWithNotificationAndPosition() {
        // The test sets this value and expects it back unchanged in the PLAYER_TYPE extra of
        // STATE_CHANGED.
        service.playerType = 3;
        command(service, service.getPlayAction(), 0);

        assertEquals("Playing", lastState());
        assertEquals(3, last("STATE_CHANGED").getIntExtra(P + ".extra.PLAYER_TYPE", 0));
        assertEquals("Track 0", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + ".extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals("welcome.wav", service.getCurrentItem().uri);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("Track 0 (playing)", shown.extras.getString(Notification.EXTRA_TITLE));

        idle(2000);
        // After 2000 ms of virtual time, both the broadcast and getPosition report 2, so the
        // position is counted in whole seconds.
        assertEquals(2, last("POSITION_CHANGED").getIntExtra(P + ".extra.SEEK_POSITION", -1));
        assertEquals(2, service.getPosition());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        command(service, service.getPlayAction(), 1);
        // One second of playback, so the pause should freeze the position at 1.
        idle(1000);
        command(service, service.getPauseAction(), null);
        assertEquals("Paused", lastState());
        assertEquals(REMOTE_A, ((AudioItem) last("STATE_CHANGED").getParcelableExtra(P + ".extra.CURRENT_ITEM")).uri);
        // A second of idle time while paused must leave the position at 1, which shows that the
        // clock stops during a pause.
        idle(1000);
        assertEquals(1, service.getPosition());

        int tracks = count("TRACK_CHANGED");
        command(service, service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        // Playing the same index again resumes the track: no new TRACK_CHANGED is sent and the
        // position stays at 1.
        assertEquals(tracks, count("TRACK_CHANGED"));
        assertEquals(1, service.getPosition());
    }

    @Test
    public void stopReleasesTheTrack() {
        command(service, service.getPlayAction(), 2);
        command(service, service.getStopAction(), null);

        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertNull(service.getCurrentItem());
        // The test expects -1 as the position once no track is loaded, and the notification to be
        // removed.
        assertEquals(-1, service.getPosition());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void nextAtTheEndStopsWithRepeatOff() {
        command(service, service.getPlayAction(), 2);
        // Index 2 is the last track, so next with repeat off stops playback instead of wrapping.
        command(service, service.getNextAction(), null);
        assertEquals("Stopped", lastState());

        command(service, service.getPlayAction(), 1);
        command(service, service.getNextAction(), null);
        assertEquals("Playing", lastState());
        assertEquals(REMOTE_B, service.getCurrentItem().uri);
    }

    @Test
    public void completedLastTrackWrapsWithRepeatAll() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service, service.getPlayAction(), 2);
        // Index 2 is a 3000 ms remote, so a 3000 ms idle reaches its completion, and ALL_TRACKS
        // then wraps the playlist to index 0.
        idle(3000);

        assertEquals("Playing", lastState());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("welcome.wav", service.getCurrentItem().uri);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + ".extra.TRACK_INDEX", -1));
    }

    @Test
    public void pauseIfPlayingThenPlayIfPausedWithTheSameItem() {
        command(service, service.getPlayAction(), 1);
        command(service, P + ".audio.action.PAUSE_IF_PLAYING", null);
        assertEquals("Paused", lastState());
        // The paused item is taken from the broadcast, so the later PLAY_IF_PAUSED carries the
        // same item the service reported.
        AudioItem paused = last("STATE_CHANGED").getParcelableExtra(P + ".extra.CURRENT_ITEM");

        Intent other = new Intent(P + ".audio.action.PLAY_IF_PAUSED").putExtra(P + ".extra.AUDIO_ITEM", playlist.getItem(2));
        // A PLAY_IF_PAUSED carrying a different item (index 2) must leave the service paused.
        // Start ids 2 and 3 simply follow the 1 used by command.
        service.onStartCommand(other, 0, 2);
        idle(0);
        assertTrue(service.isPaused());

        Intent same = new Intent(P + ".audio.action.PLAY_IF_PAUSED").putExtra(P + ".extra.AUDIO_ITEM", paused);
        service.onStartCommand(same, 0, 3);
        idle(0);
        assertEquals("Playing", lastState());
    }

    @Test
    public void trackThatCannotBeOpenedReportsAnError() {
        // "missing.wav" is not in the asset folder, so opening it fails; the test expects an ERROR
        // broadcast whose message is built from the title, then a Stopped state with nothing
        // loaded.
        service.setPlaylist(playlist(app, "missing.wav", "asset"));
        command(service, service.getPlayAction(), 0);

        Intent error = last("ERROR");
        assertNotNull(error);
        assertEquals("Cannot play Track 0", error.getStringExtra(P + ".extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
        assertFalse(service.isTrackLoaded());
    }

    /**
     * Counts every matching broadcast in `sent`; the pause test compares two counts taken before
     * and after a command.
     */
    static int count(String broadcast) {
        int n = 0;
        for (Intent intent : sent) if ((P + ".broadcast." + broadcast).equals(intent.getAction())) n++;
        return n;
    }
}
