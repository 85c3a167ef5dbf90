/*
 * An AudioService subclass that maps incoming intent actions to playback operations and fixes its
 * player type, repeat mode and action strings. onStartCommand sends each known action to the
 * matching base-class call and ignores unknown ones. START_NOT_STICKY means the system does not
 * recreate the service after killing it. Starting playback while already playing first seeks to
 * zero, so the same sound restarts from the beginning. Most playback callbacks are empty, and
 * onPrepared marks the state Playing, updates the notification and reports the start.
 */
package com.mivorio.dev137436.app218323;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final void startPlayback(Intent intent) {
        // rewind the current sound to the start if it is already playing
        if (playerState == PlayerState.Playing) {
            // The seek happens only when a player exists and reports SEEK_TO support; otherwise
            // playback goes on without rewinding.
            if (player != null && player.supports(PlaybackControl.Action.SEEK_TO)) player.seekTo(0);
        }
        // The base startPlayback runs in every case, after any rewind.
        super.startPlayback(intent);
    }

    @Override
    protected final void onProgressUpdate(String mediaPosition, long mediaPosMs) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
        // The text is the track name followed by the playing label in parentheses, for example
        // Bell plus " (" plus the label plus ")".
        updateNotification(getCurrentTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        // This runs only after the state and notification are updated, so listeners see Playing.
        onPlaybackStarted();
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onErrorMessage(String message) {
    }

    @Override
    final int getRepeatMode() {
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the return value is the same either way.
        if (intent != null) {
            String action = intent.getAction();
            // The constant is on the left, so a null action matches no branch and falls through.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            } else if ("com.mivorio.dev137436.app218323.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app218323.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app218323.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                resumeIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app218323.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app218323.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app218323.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app218323.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app218323.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // The request is made only while not ACTIVE, and the state changes only if it succeeds, so
        // a refused request is retried on the next call.
        if (focusState != FocusState.ACTIVE && controller != null) {
            if (controller.request(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.ACTIVE;
            }
        }
    }

}
