/*
 * A started and bound service that holds at most one MediaPlayer, wrapped in PlaybackControl.
 * onStartCommand maps action strings to play, pause, stop, skip, previous, rewind and the ad's
 * pause and resume. Every track goes through beginTrack, which replaces the player, then prepare,
 * which starts asynchronous preparation, then onPrepared, which moves to Playing and starts the
 * player with audio focus. Every state change goes through setPlayerState, which mirrors the state
 * into the playlist and broadcasts it inside the app's package. While playing, position updates
 * are posted on the main looper once a second.
 */
package com.mivorio.dev137436.app218323;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * The player behind every screen: plays the playlist it is given (asset tracks from the playlist
 * folder, remote files and live streams by address) with {@link MediaPlayer}, driven by start
 * intents, and reports what it does through broadcasts and a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Prefix shared by every action, extra and broadcast name; receivers must match the full
     * strings.
     */
    private static final String P = "com.mivorio.dev137436.app218323";
    public static final String ACTION_START = P + ".audio.action.START";
    public static final String ACTION_PAUSE_IF_PLAYING = P + ".audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = P + ".audio.action.PLAY_IF_PAUSED";
    public static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";
    public static final String EXTRA_AUDIO_ITEM = P + ".extra.AUDIO_ITEM";
    public static final String BROADCAST_STATE_CHANGED = P + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + ".broadcast.ERROR";
    public static final String EXTRA_STATE = P + ".extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = P + ".extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = P + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";

    /**
     * A fixed id, so each update replaces the same notification and cancelNotification removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio";
    private static final long PROGRESS_INTERVAL_MS = 1000;

    /**
     * State names go into STATE_CHANGED as strings, so renaming a constant changes what receivers
     * read.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * The audio-focus state: ACTIVE while this service
     * holds the focus it asked for.
     */
    enum FocusState { INACTIVE, ACTIVE }

    /** One MediaPlayer and what it can do at the moment. */
    static class PlaybackControl {
        enum Action { START, PAUSE, SEEK_TO }

        final MediaPlayer mediaPlayer;
        final boolean liveStream;
        /**
         * Set only by beginTrack's prepared listener, after prepareAsync has completed.
         */
        boolean prepared;

        PlaybackControl(MediaPlayer mediaPlayer, boolean liveStream) {
            this.mediaPlayer = mediaPlayer;
            this.liveStream = liveStream;
        }

        /** Nothing works before the player is prepared; a live stream cannot seek. */
        boolean supports(Action action) {
            // For example, a prepared live stream supports START and PAUSE but not SEEK_TO, and an
            // unprepared player supports nothing.
            return prepared && (action != Action.SEEK_TO || !liveStream);
        }

        void seekTo(int millis) {
            mediaPlayer.seekTo(millis);
        }
    }

    /** Asks for and gives up the audio focus; losing it pauses playback. */
    class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Set only when a transient loss paused a playing track. It is cleared on every regain, so
         * one regain resumes at most once.
         */
        private boolean pausedByLoss;

        boolean request(int streamType) {
            AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Focus counts as held only when the request is granted; without an AudioManager the
            // result is false.
            return manager != null && manager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (manager != null) manager.abandonAudioFocus(this);
            focusState = FocusState.INACTIVE;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.ACTIVE;
                // A transient loss is undone only when auto play is on.
                if (pausedByLoss && autoPlay) resumePlayback();
                pausedByLoss = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses and gives up the focus without setting pausedByLoss, so
                // a later regain never resumes playback.
                pausePlayback(true);
            } else if (focusChange < 0 && playerState == PlayerState.Playing) {
                pausePlayback(false);
                pausedByLoss = true;
            }
        }
    }

    /** Player type reported in the STATE_CHANGED broadcasts; set by the screens and PLAYER_TYPE. */
    public int playerType;
    PlayerState playerState = PlayerState.Stopped;
    /**
     * Null while nothing is loaded; replaced by beginTrack and cleared by releasePlayer.
     */
    PlaybackControl player;
    FocusState focusState = FocusState.INACTIVE;
    AudioFocusController controller;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoPlay = true;
    /**
     * Bound to the main looper, so the progress updater runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing or the player is gone.
            if (playerState == PlayerState.Playing && player != null && player.prepared) {
                int millis = player.mediaPlayer.getCurrentPosition();
                // For example, 75500 ms gives a label built from 75 seconds, and the raw
                // milliseconds are passed along with it.
                onProgressUpdate(TimeFormat.format(millis / 1000), millis);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new AudioFocusController();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent may carry PLAYER_TYPE too, so binding alone can set it.
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            readPlayerType(intent);
            // The action getters are checked first, so a PLAY intent never reaches the IF_PAUSED
            // branches.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getPreviousAction().equals(action)) {
                previousTrack();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                resumeIfPaused(intent);
            }
            // START (the bind action) only creates the service and sets the player type.
        }
        // Not sticky: if the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (controller != null) controller.abandon();
        cancelNotification();
        super.onDestroy();
    }

    public String getPlayAction() {
        return P + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + ".audio.action.STOP";
    }

    public String getPreviousAction() {
        return P + ".audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + ".audio.action.NEXT";
    }

    /**
     * Skip and Next share one action string.
     */
    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return P + ".audio.action.REWIND";
    }

    int getPlayerType() {
        return playerType;
    }

    /** 0 = no repeat, 1 = the current track loops, 2 = the playlist wraps. */
    int getRepeatMode() {
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : null;
        // applyLooping compares against these numbers, and only 1 turns on MediaPlayer looping.
        if (mode == Playlist.RepeatMode.ONE_TRACK) return 1;
        if (mode == Playlist.RepeatMode.ALL_TRACKS) return 2;
        return 0;
    }

    public PlayerState getState() {
        return playerState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list the next PLAY picks its track from; what is playing goes on until the next PLAY. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The playlist gets the current state at once, so a screen reading it sees the state
        // without waiting for a broadcast.
        if (playlist != null) playlist.playerState = playerState;
        // Looping is reapplied to the loaded track, because the new list's repeat mode may differ.
        applyLooping();
    }

    /** Whether playback paused by a short audio-focus loss comes back when the focus returns. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
            applyLooping();
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Playback position in seconds, or -1 when no prepared track is loaded. */
    public int getPosition() {
        if (player == null || !player.prepared) return -1;
        // Integer division truncates, so 1999 ms reads as 1 second.
        return player.mediaPlayer.getCurrentPosition() / 1000;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return player != null && player.liveStream && !isStopped();
    }

    public boolean isTrackLoaded() {
        return player != null && !isStopped();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The playlist item loaded in the player, or null (nothing loaded, or a bare URL). */
    public AudioItem getCurrentItem() {
        // currentItem is null for a playUrl track, so the result is null then as well.
        return player != null ? currentItem : null;
    }

    String getCurrentTrackName() {
        return nowPlayingText;
    }

    /** Plays TRACK_INDEX (default: the playlist's current track); the loaded track just resumes. */
    void startPlayback(Intent intent) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            onErrorMessage(getString(R.string.audio_error_no_track));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, list.getCurrentIndex());
        // A missing or out-of-range index falls back to the first track: index 5 on a three-track
        // list plays track 0.
        if (!list.isValidIndex(index)) index = 0;
        AudioItem item = list.getItem(index);
        // When the same item is loaded, a paused track resumes and a preparing or playing one is
        // left alone; only a stopped one reaches the reload below.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (playerState == PlayerState.Paused) {
                resumePlayback();
                return;
            }
            if (playerState != PlayerState.Stopped) return;
        }
        list.setCurrentIndex(index);
        playCurrentItem();
    }

    void pausePlayback(boolean releaseFocus) {
        // Only a prepared, playing player pauses, so a second pause does nothing.
        if (playerState != PlayerState.Playing || player == null || !player.supports(PlaybackControl.Action.PAUSE)) return;
        player.mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);
        // releaseFocus is false in the transient-loss case, which keeps the focus request so the
        // GAIN callback can resume playback.
        if (releaseFocus && controller != null) controller.abandon();
        setPlayerState(PlayerState.Paused);
        onPlaybackPaused();
    }

    void resumePlayback() {
        // Resuming goes through onPlaybackStarted, which requests focus again and restarts the
        // position loop.
        if (playerState != PlayerState.Paused || player == null || !player.supports(PlaybackControl.Action.START)) return;
        setPlayerState(PlayerState.Playing);
        onPlaybackStarted();
        onPlaybackResumed();
    }

    /** Releases the player and reports Stopped (also when nothing was loaded). */
    public void stopPlayback() {
        // The player is released first, so its late callbacks fail the identity checks; the
        // Stopped broadcast goes out last.
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        if (controller != null) controller.abandon();
        cancelNotification();
        setPlayerState(PlayerState.Stopped);
        onPlaybackStopped();
    }

    /** The next track of the playlist; at the end without ALL_TRACKS playback stops. */
    void skipTrack() {
        // next returning false means no track follows, and then everything stops, the notification
        // included.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrentItem();
        } else {
            stopPlayback();
        }
    }

    /** The previous track; at the start without ALL_TRACKS the current one starts over. */
    void previousTrack() {
        if (playlist != null && playlist.previous()) {
            playCurrentItem();
        } else {
            rewindTrack();
        }
    }

    void rewindTrack() {
        // Seeking needs a prepared, non-live player. Otherwise the current item is reloaded from
        // the start, which is how a live stream restarts.
        if (player != null && player.supports(PlaybackControl.Action.SEEK_TO)) {
            player.seekTo(0);
            // A position of 0 is broadcast at once rather than on the next tick.
            onProgressUpdate(TimeFormat.format(0), 0);
        } else if (playlist != null && playlist.getCurrentItem() != null) {
            playCurrentItem();
        }
    }

    /** Plays the intent's data URI on its own, outside any playlist. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            onErrorMessage(getString(R.string.audio_error_no_track));
            return;
        }
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
        // A null item leaves currentItem null and sends TRACK_CHANGED without TRACK_INDEX.
        MediaPlayer mediaPlayer = beginTrack(null, name, false);
        try {
            mediaPlayer.setDataSource(this, uri);
            prepare(mediaPlayer);
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_open, name));
        }
    }

    /** The ad's pause: pauses only a playing track (its Paused broadcast names the item). */
    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) pausePlayback(true);
    }

    /** Resumes only when still paused on the AUDIO_ITEM that pauseIfPlaying paused. */
    void resumeIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Matching the item keeps the ad's resume from restarting a different track: if the user
        // picked another track during the ad, the items differ and nothing resumes.
        if (playerState == PlayerState.Paused && item != null && AudioItem.areSame(item, currentItem)) {
            resumePlayback();
        }
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) playlist.playerState = state;
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        // A pause carries the item, so the ad flow can send it back as AUDIO_ITEM to
        // resumeIfPaused.
        if (state == PlayerState.Paused && currentItem != null) intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached only through beginTrack's listener, after it has checked the player's identity
        // and set prepared.
        setPlayerState(PlayerState.Playing);
        updateNotification(getCurrentTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlaybackStarted();
    }

    /** Starts the prepared player (with the audio focus) and the position updates. */
    void onPlaybackStarted() {
        // Does nothing before preparation, because start only works on a prepared player.
        if (player == null || !player.prepared) return;
        requestAudioFocus();
        player.mediaPlayer.start();
        // Removing the updater first keeps just one loop running when a loop is already posted.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    /** Requests the music stream's audio focus. */
    void requestAudioFocus() {
        if (controller != null && controller.request(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.ACTIVE;
        }
    }

    protected void onProgressUpdate(String mediaPosition, long mediaPosMs) {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        // Only whole seconds are sent: 75500 ms goes out as 75.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) (mediaPosMs / 1000));
        sendBroadcast(intent);
    }

    protected void onPlaybackResumed() {
        updateNotification(getCurrentTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onPlaybackPaused() {
        updateNotification(getCurrentTrackName() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    /** Moves on per the repeat and shuffle modes; when nothing follows the player stops. */
    protected void onPlaybackCompleted() {
        // With ONE_TRACK the player loops and never completes. When next gives no track, nothing
        // starts here and the completion listener stops playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) playCurrentItem();
    }

    protected void onPlaybackStopped() {
        onProgressUpdate(TimeFormat.format(0), 0);
    }

    protected void onErrorMessage(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /** Shows the text in the service's notification; a tap opens the playlist's screen. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        Notification.Builder builder;
        // Channels exist from Android O onward; creating a channel with the same id again updates
        // it rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing only while playing, so a paused notification can be swiped away.
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(text).setOngoing(isPlaying());
        // ownerClassName must name an activity in this package; without it the notification has no
        // tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setComponent(new ComponentName(getPackageName(), playlist.ownerClassName));
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    /** Loads the playlist's current track and prepares it; it starts in onPrepared. */
    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        // An untitled item falls back to the URI's last segment, e.g. "song.mp3".
        String name = item.title != null && item.title.length() > 0 ? item.title : Uri.parse(item.uri).getLastPathSegment();
        MediaPlayer mediaPlayer = beginTrack(item, name, item.type != null && item.type.isLiveStream());
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    // From N onward MediaPlayer takes the AssetFileDescriptor itself. Before that,
                    // offset and length select the slice of the packaged file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mediaPlayer.setDataSource(fd);
                    } else {
                        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                } finally {
                    // Closed once setDataSource returns, whether it succeeded or threw.
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            prepare(mediaPlayer);
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_open, name));
        }
    }

    /** Replaces the player with a fresh one for the named track and announces the track. */
    private MediaPlayer beginTrack(AudioItem item, String name, boolean liveStream) {
        // Releasing first keeps at most one MediaPlayer alive; the listeners below check identity,
        // so callbacks from a replaced player change nothing.
        releasePlayer();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = new PlaybackControl(mediaPlayer, liveStream);
        currentItem = item;
        nowPlayingText = name != null ? name : "";
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (player == null || player.mediaPlayer != mp) return;
                player.prepared = true;
                AudioService.this.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player == null || player.mediaPlayer != mp) return;
                handler.removeCallbacks(progressUpdater);
                // This may start the next track and replace player; the check below then finds a
                // different player and leaves it playing.
                onPlaybackCompleted();
                // Nothing new was started: the finished track leaves the player stopped.
                if (player != null && player.mediaPlayer == mp) stopPlayback();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (player != null && player.mediaPlayer == mp) {
                    fail(getString(R.string.audio_error_playback, nowPlayingText, what));
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        Intent changed = broadcast(BROADCAST_TRACK_CHANGED);
        // TRACK_INDEX is sent only for playlist tracks, never for a playUrl track.
        if (item != null && playlist != null) changed.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        sendBroadcast(changed);
        return mediaPlayer;
    }

    private void prepare(MediaPlayer mediaPlayer) {
        // Looping is set before preparing, so repeat-one holds from the first play.
        applyLooping();
        // Preparing is broadcast first, then the track name, and then preparation starts;
        // onPrepared follows asynchronously.
        setPlayerState(PlayerState.Preparing);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(text);
        mediaPlayer.prepareAsync();
    }

    /** A track that cannot play: the player stops and the message goes out. */
    private void fail(String message) {
        stopPlayback();
        onErrorMessage(message);
    }

    /** With repeat mode 1 the player loops the track itself, so it never completes. */
    private void applyLooping() {
        // Live streams are never looped.
        if (player != null && !player.liveStream) player.mediaPlayer.setLooping(getRepeatMode() == 1);
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void readPlayerType(Intent intent) {
        // Only an intent carrying PLAYER_TYPE changes the value; any other intent keeps the
        // previous one.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    }

    private Intent broadcast(String action) {
        // Limited to this package, so only the app's own receivers get these broadcasts.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
