/*
 * Checks SoundboardService with AudioServiceTest's helpers for sending commands, idling and
 * reading recorded broadcasts. Each test registers the broadcast listener, gives the one sound a
 * 5000 ms duration and plays a two-row playlist whose rows are the same sound. The tests show that
 * a second play restarts the sound instead of moving to the next row, that no progress broadcasts
 * are sent, and that a sound started from a URL stops when it ends.
 */
package com.mivorio.dev137436.app218323;

import static com.mivorio.dev137436.app218323.AudioServiceTest.P;
import static com.mivorio.dev137436.app218323.AudioServiceTest.command;
import static com.mivorio.dev137436.app218323.AudioServiceTest.count;
import static com.mivorio.dev137436.app218323.AudioServiceTest.idle;
import static com.mivorio.dev137436.app218323.AudioServiceTest.lastState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * No server answers here; the shadow player only needs the media info registered for this data
     * source.
     */
    static final String SOUND = "http://127.0.0.1/horn.mp3";

    Application app;
    SoundboardService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AudioServiceTest.listen(app);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.playlist(app, SOUND, "remote", SOUND, "remote"));
    }

    @Test
    public void secondPlayRestartsThePlayingSoundFromTheStart() {
        command(service, service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(1, AudioServiceTest.last("STATE_CHANGED").getIntExtra(P + ".extra.PLAYER_TYPE", 0));
        // The focus request is made on the music stream (3).
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().streamType);
        // After 2000 ms of playback the position reads 2.
        idle(2000);
        assertEquals(2, service.getPosition());
        // The baseline, so the restart can be shown to announce no new track.
        int tracks = count("TRACK_CHANGED");

        command(service, service.getPlayAction(), 0);
        // Position back at 0, still playing and no new TRACK_CHANGED: the same row restarts.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        assertEquals(tracks, count("TRACK_CHANGED"));
        // Progress callbacks do nothing on the soundboard.
        assertEquals(0, count("POSITION_CHANGED"));
    }

    @Test
    public void urlSoundPlaysOnceAndStops() {
        // The sound arrives as the intent's data uri, not as a playlist row.
        Intent url = new Intent(P + ".soundboard.action.URL", Uri.parse(SOUND), service, SoundboardService.class);
        service.onStartCommand(url, 0, 1);
        // Runs only the work that is already due.
        idle(0);
        assertEquals("Playing", lastState());
        // The now-playing text is the URL's last path segment, "horn.mp3".
        assertEquals("horn.mp3", service.getNowPlayingText());

        // 5000 ms is the sound's whole duration, so the sound has finished by now.
        idle(5000);
        // One sound at a time: the finished sound does not move on to the next row.
        assertEquals("Stopped", lastState());
        assertEquals(1, count("TRACK_CHANGED"));
    }
}
