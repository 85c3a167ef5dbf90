/*
 * An Android screen that lists a radio playlist and drives its playback through a bound
 * AudioService, with play, pause and stop controls, a time display and per-row context menus. The
 * playlist is built at once from resource arrays when Playlist.isExpandable is false. Otherwise it
 * is loaded or expanded by the Radio73001_PlaylistManager service, which hands the result back
 * through a static slot and a broadcast to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three receivers, and onStop unbinds and unregisters them, so playback
 * state reaches the UI only between those calls. The activity keeps its own Playlist and compares
 * it with the service's through isSamePlaylist, and most controls act only when the two are the
 * same. Setting a track as ringtone, notification or alarm sound passes through a chain of
 * write-settings and storage permission requests, with the menu group and row held in two pending
 * fields.
 */
package com.mivorio.dev137436.app218323;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces itself, so the control buttons, the PlaylistAdapter
 * rows and the row context menus all report back to this one instance, which passes itself as each
 * listener in onCreate and updateTrackList.
 */
public class Radio73001 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    private static boolean defaultFlag = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not chosen yet; onCreate fills it from ThemeColors.getDefaultIndex, and the share
     * actions use the matching theme name as their fallback text.
     */
    int themeIndex = -1;
    private int controlsBackgroundColor;
    /**
     * Together with pendingTrackIndex, it holds the menu group (1 ringtone, 2 notification, 3
     * alarm) and the row position across the write-settings and storage-permission round trips; -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Started when the service reports Paused on this playlist, and stopped on Playing, Preparing,
     * Stopped and in onStop, each stop also making the time visible again.
     */
    private PeriodicTask blinkTimer;
    private TextView trackTitleView;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private Radio73001.AudioServiceReceiver audioServiceReceiver;
    private Radio73001.SetRingtoneReceiver setRingtoneReceiver;
    private Radio73001.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set only by the cache service connection; CacheStatusTask and the download, cancel and
     * delete menu cases use it directly when set and fall back to startService intents when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Cancelled and cleared in onStop, so a cache scan never outlives the visible screen.
     */
    private Radio73001.CacheStatusTask cacheTask;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when needRefreshAction
     * removes it; the spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * The activity's own playlist, replaced wholesale when the service or the playlist manager
     * supplies a newer instance of the same list.
     */
    private Playlist playlist;
    /**
     * Reposts itself every 1000 ms while the service is playing, so it stops by itself once
     * playback pauses or stops.
     */
    private Runnable progressUpdater;
    private PlayerMode defaultPlayMode;
    private Toast toast;
    private int textColor;
    private int accentColor;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop;
     * serviceBindRequested is true from the bindService call until onStop. onStart binds only when
     * both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Records a refresh spinner requested before the menu existed; onCreateOptionsMenu replays it,
     * and the flag is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the row context
     * menu and their handlers; the constructor sets all of them to false.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    private boolean showShareAction;
    /**
     * True when the track resources describe a playlist that has to be expanded by the playlist
     * manager rather than built directly; it controls the saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheDialogState;
    private boolean blinkVisible;
    /**
     * When true, the next service connection or track-list update starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it
     * survives in the saved state under StatusText.
     */
    private String statusText;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; the track-info steps post their dialog work through it.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * Receives the AudioService instance once bindService succeeds; the cache connection below
     * does the same for AudioCacheService.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Static and shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.NavHelper parentChecker = new MivorioActivity.NavHelper();
    /**
     * The texts shown by track-info dialog 2; an empty or null field hides its row, and all of
     * them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata, asset or tag fetch; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    Cancellable trackInfoTask;
    /**
     * The item whose info is being fetched, non-null only while dialog 3 is active; it is saved as
     * a parcelable so onCreate can tell a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog is open
     * and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Compared with a stream's uri by isNewBadHtml; a match skips the metadata fetch and shows the
     * info dialog straight away. It is volatile so a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Sets the field defaults and builds the four callbacks (blink tick, two service connections
     * and the progress updater), all of which read fields of this instance when they run.
     */
    public Radio73001() {
        this.defaultPlayMode = PlayerMode.STREAM;
        this.toast = null;
        // Starting colours, replaced at the end of onCreate by applyToolbarTheme(-1) when the
        // toolbar theme attribute resolves.
        this.textColor = 0xDFFFFFFF;
        this.accentColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = false;
        this.showShareAction = false;
        this.cacheBound = false;
        // Blinks the elapsed time while playback is paused.
        this.blinkTimer = new PeriodicTask(new Runnable() {
            @Override
            public final void run() {
                // Before the time view has been looked up, a tick does nothing and blinkVisible
                // does not flip.
                if(Radio73001.this.currentTimeView != null) {
                    // blinkVisible starts false, so the first tick hides the time and flips the
                    // flag to true; the next tick shows it, and so on every tick.
                    if(Radio73001.this.blinkVisible) {
                        Radio73001.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio73001.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // INVISIBLE rather than GONE keeps the time's space, so the controls don't
                    // shift on every tick.
                    Radio73001.this.blinkVisible = !Radio73001.this.blinkVisible;
                }

            }
        });
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and its service reference is dereferenced;
                // the null checks on audioService below cover a null result.
                Radio73001.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
                Radio73001.this.serviceBound = true;
                // The buttons and time are refreshed before the playlist is reconciled, so they
                // match the service state right away.
                Radio73001.this.updatePlaybackUi();
                // onStop stops the blink timer, so a service found paused on this playlist after
                // reconnecting restarts it here.
                if(Radio73001.this.audioService != null && Radio73001.this.isPlayingThisPlaylist() && Radio73001.this.audioService.getState() == AudioService.PlayerState.Paused && Radio73001.this.blinkTimer != null) {
                    Radio73001.this.blinkTimer.start();
                }

                // Reconciles the two playlists: a non-empty service playlist that is the same list
                // replaces the activity's instance, a different one is left alone, and an empty or
                // missing one receives the activity's playlist.
                if(Radio73001.this.playlist != null && Radio73001.this.audioService != null) {
                    Playlist newPlaylist = Radio73001.this.audioService.getPlaylist();
                    if(newPlaylist != null && newPlaylist.size() != 0) {
                        // When the service holds another playlist, neither side changes and
                        // isPlayingThisPlaylist stays false, so the controls treat this screen as
                        // idle.
                        if(Radio73001.this.playlist.isSamePlaylist(newPlaylist)) {
                            // Adopting the service's instance keeps its current index and player
                            // state, and the adapter is switched to the same object so row
                            // highlights follow the service.
                            Radio73001.this.playlist = newPlaylist;
                            // The same value 3 that onStart sends as the PLAYER_TYPE extra;
                            // autoplay is switched off before any track is started.
                            Radio73001.this.audioService.playerType = 3;
                            Radio73001.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio73001.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        Radio73001.this.audioService.setPlaylist(Radio73001.this.playlist);
                        Radio73001.this.audioService.playerType = 3;
                        Radio73001.this.audioService.setAutoPlay(false);
                    }

                    // A refresh requested before the service connected starts the first track now
                    // that the service holds a playlist.
                    if(Radio73001.this.pendingRefresh) {
                        Radio73001.this.playTrack(0);
                        Radio73001.this.pendingRefresh = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // serviceBindRequested stays true, so onStart will not issue a second bind while
                // the existing binding waits to reconnect.
                Radio73001.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio73001.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
                Radio73001.this.cacheBound = true;
                // Points the cache service at this activity's own cache file as soon as it
                // connects.
                Radio73001.this.audioCacheService.switchCache("Radio73001_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio73001.this.cacheBound = false;
                // cacheDialogState depends on the cache service, so it is dropped with it.
                Radio73001.this.cacheDialogState = null;
            }
        };
        // Reads the service position, shows it, and reposts itself only while the service is still
        // playing; without a service it stops without rescheduling.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio73001.this.audioService != null) {
                    int position;
                    if(Radio73001.this.seekBar != null) {
                        position = Radio73001.this.audioService.getPosition();
                        // A position of -1 is shown as 0:00, while the seek bar still receives the
                        // raw value.
                        if(position != -1) {
                            Radio73001.this.seekBar.setProgress(position);
                            Radio73001.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Radio73001.this.seekBar.setProgress(position);
                            Radio73001.this.setCurrentTimeText("0:00");
                        }

                        if(Radio73001.this.audioService.isPlaying()) {
                            Radio73001.this.seekBar.postDelayed(Radio73001.this.progressUpdater, 1000L);
                        }
                    } else {
                        // Without a seek bar only the time text is updated, and the repost runs on
                        // the time view instead.
                        position = Radio73001.this.audioService.getPosition();
                        if(position != -1) {
                            Radio73001.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Radio73001.this.setCurrentTimeText("0:00");
                        }

                        if(Radio73001.this.audioService.isPlaying()) {
                            Radio73001.this.currentTimeView.postDelayed(Radio73001.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio73001_activity_title);
        // The music_controls stub is swapped for the radio_controls layout; a failed inflate hides
        // the stub.
        ViewStub localIntent = this.findViewById(R.id.music_controls);
        if(localIntent != null) {
            localIntent.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps its own id from radio_controls.
            localIntent.setInflatedId(View.NO_ID);
            View localIntent1 = localIntent.inflate();
            if(localIntent1 == null) {
                localIntent.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already set, and each gets this activity as click
        // listener so onClick dispatches on the view id.
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        this.recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingInfo;
        // -1 is the unset marker from the field initialiser.
        if(this.themeIndex == -1) {
            this.themeIndex = ThemeColors.getDefaultIndex(this);
        }

        // Restores the track-info and menu state written by onSaveInstanceState; the key names
        // must match those written there.
        if(savedInstanceState != null) {
            // showingInfo also becomes true when a fetch was interrupted (trackInfoItem restored),
            // so the playlist load below is requested with a max age of 0.
            showingInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again through setTrackTitle, which also stores it back in
            // statusText.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        this.pendingRefresh = false;
        // When the playlist manager is already loading or expanding, this creation waits for its
        // broadcast; otherwise a non-expandable playlist is built synchronously and an expandable
        // one is loaded from its saved JSON file.
        if(!Radio73001_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track-types and track-files resource arrays, which are the same two
            // arrays passed to expansion later.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73001_track_types, R.array.Radio73001_track_files);
            if(!this.playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio73001/radio_playlist_218323_137436_73001";
                // addTracks reads the files, titles, descriptions and types arrays; the builder it
                // returns is configured and built into the activity's playlist.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio73001_track_files, R.array.Radio73001_track_titles, R.array.Radio73001_track_descriptions, R.array.Radio73001_track_types);
                tracks.folderType = Playlist.FolderType.AUTOMATIC;
                tracks.shuffleMode = this.getDefaultPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                // Installs or updates the adapter now that a playlist exists.
                this.updateTrackList();
            } else {
                this.needRefreshAction = true;
                // The max age is one day normally, and 0 when a track-info dialog is being restored.
                this.loadPlaylistFromDisk(!this.showingTrackInfo && !showingInfo?DateUtils.DAY_IN_MILLIS:0L);
            }
        } else {
            // On recreation the saved flags stand; only a fresh start recomputes them while the
            // manager is busy.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio73001_track_types, R.array.Radio73001_track_files);
            }

            // The menu does not exist yet, so this only sets startProgressWhenReady and
            // onCreateOptionsMenu shows the spinner later.
            if(Radio73001_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Sets up the banner inside the contentAdLayout view.
        AdHelper.setupBanner(this, this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded once per creation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Stays -1 when no default display is returned.
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the text colour from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds an empty template playlist carrying the folder path, modes and owner class, hands it
     * to the playlist manager through its static slot, and asks the manager to expand it from the
     * four resource arrays and save it as Radio73001_playlist.json. The PLAYLIST_EXPANDED branch
     * of PlaylistManagerReceiver takes the result and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio73001_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio73001/radio_playlist_218323_137436_73001";
        expander.folderType = Playlist.FolderType.AUTOMATIC;
        expander.shuffleMode = this.getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The template must be stored before startService, since the manager works on the playlist
        // held in this slot.
        Radio73001_PlaylistManager.setCurrentPlaylist(expander.build());
        localIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73001_track_files);
        localIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73001_track_titles);
        localIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73001_track_descriptions);
        localIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73001_track_types);
        localIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", "Radio73001_playlist.json");
        // Asks the manager to write the expanded playlist to the file named above once expansion
        // finishes.
        localIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(localIntent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist; a maxAgeMillis of one day accepts a recent
     * file, and 0 is passed when track info is being restored. The receiver answers
     * PLAYLIST_LOADED with the result or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistFromDisk(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.action.LOAD", null, this, Radio73001_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", "Radio73001_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shares the activity's current playlist through the manager's static slot, then asks the
     * manager to write it to the same JSON file that loading reads.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.action.SAVE", null, this, Radio73001_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", "Radio73001_playlist.json");
        Radio73001_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(localIntent);
    }

    /**
     * Acts only when the service is playing this playlist; it sets the title, time and buttons
     * and, while playing, schedules one progressUpdater run that then repeats itself.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.isTrackLoaded()) {
                // The title is rewritten only when the title view has not been looked up yet;
                // playTrack and onStop clear the view so the next refresh rewrites it.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int pos = this.audioService.getPosition();
                // A position of -1 from the service is shown as 0:00.
                if(pos != -1) {
                    this.setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            // Called on every refresh, whether or not a track is loaded.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Exactly one of play and pause is visible. Playback of another playlist
     * counts as not playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playback of another playlist counts as not playing.
        playing = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False without a service or a playlist; otherwise it is Playlist.isSamePlaylist on the
     * activity's and the service's playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use with this activity as context and as row and context-menu
     * listener, and afterwards only swaps the playlist. It then scrolls back to the row stored by
     * savePlaybackState, 0 when none was stored.
     */
    private void updateTrackList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio73001));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Starts track 0 when the service is stopped, or paused on a different playlist; since
            // && binds tighter than ||, a service paused on this playlist or playing anything is
            // left alone. The flag is cleared either way.
            if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Writes the first fully visible row, and with a playlist also its player state name and
     * current index, into this activity's own preferences; onPause and the refresh menu call it.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0. commit writes synchronously, so the value
            // is on disk before the activity stops.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        // The player state is stored by enum name.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Shows the spinner in place of the refresh item when the menu exists; otherwise records the
     * request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Always clears the pending request, even when the menu item does not exist.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Moves the activity playlist to the index, then, only when the adapter has an item there and
     * the service is available, hands the playlist to the service and starts it with the
     * TRACK_INDEX extra. A missing row or service leaves playback untouched.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action and the service class are both taken from the bound service
            // instance.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218323.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forces the next updatePlaybackUi to rewrite the title for the new track.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                // Started with startService first, so playback continues after unbind;
                // serviceBindRequested keeps onStart from binding a second time.
                this.serviceBindRequested = true;
                // Started with startService first, so playback continues after unbind.
                // serviceBindRequested keeps onStart from binding a second time.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: the UI is refreshed at once instead of waiting for
                // onServiceConnected.
                this.updatePlaybackUi();
            }
        }

    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.verify();
                // When the service's playlist does not match the activity's and is not the same
                // list as newPlaylist, the method returns without changing the service.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own current index is kept when its item is the service's
                    // current item; otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by uri, and -1 remains when neither finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid for newPlaylist leaves its current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied in every case where the service already had a
                // playlist.
                newPlaylist.playerState = this.audioService.getState();
            }

            // The service receives the new playlist even when it had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * False without a cache service or for a null or empty uri; otherwise true only if a file
     * exists at the path the cache service maps the uri to.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; ids not listed here are ignored.
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play hands over the activity's playlist and current index (0 without a
                    // playlist) even when the service was playing another list, so pressing play
                    // switches to this one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev137436.app218323.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.mivorio.dev137436.app218323.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the activity playlist's cursor moves and the rows are redrawn to
                // show it.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = this.recyclerView.getAdapter();
                    if(adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored preference first through getDefaultPlaylistMode, so
                // it flips the saved mode rather than the playlist field alone.
                Playlist.ShuffleMode mode = this.getDefaultPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // current mode counts as OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Playlists built straight from resources need no reload here.
        if(this.playlistExpandable) {
            AdHelper.refresh();
            // Coming back to the activity: an already expanded list is expanded again, and a saved
            // one is reloaded if under a day old.
            PlaylistStatus mode = Radio73001_PlaylistManager.getStatus(this);
            if(mode == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(mode == PlaylistStatus.SAVED) {
                this.loadPlaylistFromDisk(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only an in-progress fetch saves its item, and onCreate treats its presence as an open
        // info dialog.
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is captured only while the info dialog is open; otherwise no value is written
        // and onCreate reads the default 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start.
        this.defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when neither bound nor already requested; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app218323.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218323.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, position, title, track and error broadcasts reach AudioServiceReceiver,
        // which ignores them unless the service plays this playlist.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.mivorio.dev137436.app218323.broadcast.STATE_CHANGED");
            filter1.addAction("com.mivorio.dev137436.app218323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.mivorio.dev137436.app218323.broadcast.POSITION_CHANGED");
            filter1.addAction("com.mivorio.dev137436.app218323.broadcast.TRACK_CHANGED");
            filter1.addAction("com.mivorio.dev137436.app218323.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so a broadcast is matched only if its
            // categories are among those of the filter.
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio73001.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter1);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev137436.app218323.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev137436.app218323.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Radio73001.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }

        // Load, save, expand and error results from the playlist manager go to
        // PlaylistManagerReceiver.
        if(this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Radio73001.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again.
        this.updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Overridden with an empty body, so the superclass's version is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, which holds the music_controls stub and the recycler view that
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so two writes to the same file are not
        // started together.
        if(this.playlistExpandable && !Radio73001_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Either flag triggers the unbind, and both are cleared so the next onStart binds afresh.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        // The paused blink stops with the screen and starts again when the service reconnects.
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // Each receiver is unregistered and nulled so onStart registers a new one.
        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the next use looks them up again, and any spinner or pending
        // spinner request is cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so it does not call back into a destroyed activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        // With showShareAction set the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if(this.showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.share: {
                // The share text is built in order: the service's now-playing text plus the
                // shareable uri of its current item, else the activity playlist's current item
                // through buildNowPlayingText, else the theme name.
                String shareText = "";
                if(this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // Text that is still empty is replaced by listening_to filled with the theme's
                // name.
                if(shareText.length() == 0) {
                    String baseShareText = ThemeColors.getName(this, this.themeIndex);
                    shareText = this.getString(R.string.listening_to, baseShareText);
                }

                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent1);
                handled = true;
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            // The scroll position is saved before the playlist is expanded again.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Without a playlist the repeat items are not handled here and fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRowClick(int index) {
        // Negative row indexes are ignored.
        if(index >= 0) {
            this.playTrack(index);
        }

    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // The group id carries the action and the item id carries the row position, which
        // onContextItemSelected reads back; invalid positions get no menu.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry appears only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires hasCellularPhone to return true.
            if(this.canSetRingtone && this.hasCellularPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(this.canSetNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(this.canSetAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(this.canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateRowContextMenu; -1 belongs to some other
        // menu and goes to the superclass.
        int position = item.getItemId();
        boolean handled;
        if(position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            AudioItem item1;
            switch(item.getGroupId()) {
                // Groups 1 to 3 each ask for write-settings access first when it is missing, and
                // once it is granted pass on to the storage-permission step with the same group as
                // request code.
                case 1:
                    if(this.canSetRingtone) {
                        if(this.canWriteSettings()) {
                            this.requestSetTrackPermission(1, position);
                            break;
                        }

                        this.requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if(this.canSetNotificationSound) {
                        if(this.canWriteSettings()) {
                            this.requestSetTrackPermission(2, position);
                            break;
                        }

                        this.requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if(this.canSetAlarmSound) {
                        if(this.canWriteSettings()) {
                            this.requestSetTrackPermission(3, position);
                            break;
                        }

                        this.requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    // The row's item is shared through buildNowPlayingText, with the theme-name
                    // text as fallback; a missing playlist or item gives a toast instead of the
                    // share chooser.
                    if(this.canShare) {
                        Intent shareIntent;
                        if(this.playlist != null) {
                            item1 = this.playlist.getItem(position);
                            if(item1 != null) {
                                String shareText = this.buildNowPlayingText(item1);
                                if(shareText.length() == 0) {
                                    String baseShareText = ThemeColors.getName(this, this.themeIndex);
                                    shareText = this.getString(R.string.listening_to, baseShareText);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Storing the item and showing dialog 3 starts the fetch, because
                    // onPrepareDialog for dialog 3 launches it.
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(position);
                        if(item1 != null) {
                            this.trackInfoItem = item1;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Only downloadable items that are not live streams are downloaded; the bound
                    // cache service is used when present, otherwise an intent carries the uri and
                    // AUTOPLAY true.
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(position);
                        if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent1 = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", true);
                                this.startService(intent1);
                            }
                        }
                    }
                    break;
                case 12:
                    // Same as group 11 but with autoplay off.
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(position);
                        if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", item1.uri);
                                intent2.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", false);
                                this.startService(intent2);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(this.playlist != null && this.audioCacheService != null) {
                        item1 = this.playlist.getItem(position);
                        if(item1 != null) {
                            this.audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row through playTrack.
                    this.playTrack(position);
                    break;
                case 15:
                    this.playTrack(position);
                    break;
                case 16:
                    // Pause, and stop in group 17, apply only when the service plays this playlist
                    // and the row is its current track.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // On the current row of the playing playlist, playback stops and the saved
                    // progress is reset to 0; on any other row only the progress is reset, which
                    // needs the cache service. The rows are redrawn when anything changed.
                    if(this.audioService != null && this.playlist != null) {
                        boolean update;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            update = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            update = true;
                        } else {
                            update = false;
                        }

                        if(update) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent when it is not bound.
                    if(this.playlist != null) {
                        item1 = this.playlist.getItem(position);
                        if(item1 != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", item1.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping handled =
                    // true.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track-info view and dialog 3 the progress dialog shown while info is
        // fetched; other ids go to the superclass.
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing with OK or cancel clears showingTrackInfo, so the dialog is not
                        // saved as open.
                        Radio73001.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio73001.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a fetch exists; removing the dialog makes the
                        // next showDialog(3) create it afresh and start a new fetch.
                        if(Radio73001.this.trackInfoTask != null) {
                            Radio73001.this.trackInfoTask.cancel(true);
                            Radio73001.this.trackInfoTask = null;
                            Radio73001.this.trackInfoItem = null;
                            Radio73001.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Super is skipped for a null dialog, which lets updateTrackInfoText refill the fields
        // without a dialog object.
        if(dialog != null) super.onPrepareDialog(id, dialog);
        // Each optional field shows its heading, divider and text together only when non-empty;
        // otherwise all three are GONE. The title always shows, falling back to a placeholder
        // string.
        if(id == 2) {
            // Fields are filled only while the dialog is meant to be open and its view exists.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View heading1 = this.trackInfoView.findViewById(R.id.album_heading);
                View line1 = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading1 != null) {
                        heading1.setVisibility(View.VISIBLE);
                    }

                    if(line1 != null) {
                        line1.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading1 != null) {
                        heading1.setVisibility(View.GONE);
                    }

                    if(line1 != null) {
                        line1.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View heading2 = this.trackInfoView.findViewById(R.id.year_heading);
                View line2 = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }

                    if(line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }

                    if(line2 != null) {
                        line2.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View heading3 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View line3 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }

                    if(line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }

                    if(line3 != null) {
                        line3.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View heading4 = this.trackInfoView.findViewById(R.id.description_heading);
                View line4 = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }

                    if(line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable, after the new text has been
                        // laid out.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio73001.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }

                    if(line4 != null) {
                        line4.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 is the "getting track info" progress dialog; preparing it starts the fetch.
            // Streams fetch stream metadata, unless the uri equals lastBadHtml, in which case info
            // is shown at once with an empty ListenerStats. Assets and other files read their tags
            // instead.
            AudioItem item = this.trackInfoItem;
            if(item != null) {
                // Live streams fetch stream metadata unless their uri is remembered in
                // lastBadHtml; assets and other files read their tags.
                if(item.type.isLiveStream()) {
                    if(this.isNewBadHtml(item.uri)) {
                        // The listener receives the activity and the item, and the task is kept in
                        // trackInfoTask so cancelling the progress dialog can reach it.
                        RadioPlayerBTrackListener listener = new RadioPlayerBTrackListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    RadioPlayerBTrackInfoCallback cb = new RadioPlayerBTrackInfoCallback(this, item);
                    // The asset path is the playlist folder and the file name joined with a slash,
                    // or the name alone for a null or empty folder; for example folder Radio73001
                    // and uri a.mp3 give Radio73001/a.mp3.
                    if(item.isAsset()) {
                        AssetTask assetTask = new AssetTask(cb);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            assetTask.execute(this.getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // A failed open clears the fetch state before posting the follow-up
                            // task, so a later request starts clean.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new RadioPlayerBTrackStartTask(this, item));
                            }
                        }
                    } else {
                        TrackInfoTask infoTask = new TrackInfoTask(cb);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new RadioPlayerBTrackErrorTask(this));
            }
        }

    }

    private void setCurrentTimeText(String timeText) {
        // The time view is looked up lazily, and a missing view makes the call a no-op.
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void applyToolbarTheme(int itemColor) {
        // -1 asks for the colour from the toolbar theme; since -1 equals 0xFFFFFFFF, an opaque
        // white swatch also takes this path.
        if(itemColor == -1) {
            int attr1 = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(attr1 != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr1));
            }
        } else {
            this.textColor = itemColor;
        }

        // accentColor starts as the text colour and becomes the theme's secondary text colour when
        // the attribute resolves.
        this.accentColor = this.textColor;
        int attr2 = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        ImageView imageView;
        if(attr2 != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr2), this.textColor);
        }

        // The play, pause and stop icons are tinted and the title and time texts coloured with
        // textColor.
        imageView = this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void showToast(String strText) {
        if(strText != null && strText.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the one showing
            // instead of queueing behind it.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(strText);
                this.toast.show();
            }
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // The mode is set on the activity playlist and on the service's playlist, then saved under
        // PLAYLIST_MODE in the shared AudioActivity preferences, where getDefaultPlaylistMode
        // reads it; a null or empty message shows no toast.
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Applied to the service and to the activity playlist, then saved under REPEAT_MODE; the
        // load and expand broadcasts still reset the playlist's repeat mode to OFF.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    // The mode stored under PLAYLIST_MODE; without one, the playlist's, the service's or sequential.
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        // ShuffleMode.valueOf throws IllegalArgumentException if the stored text is not a constant
        // name.
        String stored = this.getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Builds title, then composers, conductors and genres in brackets joined by commas, then the
     * uri when shareable, and wraps the result in listening_to. Example: title Song, composers A,
     * no conductors, genres Jazz and shareable uri u give Song (A, Jazz) u. Without a title the
     * uri alone is used, and even a null item yields listening_to filled with an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if(audioItem != null) {
            nowPlayingText = audioItem.title;
            if(nowPlayingText != null && nowPlayingText.length() > 0) {
                String composers = audioItem.composers;
                String conductors = audioItem.conductors;
                String genres = audioItem.genres;
                boolean hasComposers = composers != null && composers.length() > 0;
                boolean hasConductors = conductors != null && conductors.length() > 0;
                boolean hasGenres = genres != null && genres.length() > 0;
                if(hasComposers || hasConductors || hasGenres) {
                    nowPlayingText = nowPlayingText + " (";
                    if(hasComposers) {
                        nowPlayingText = nowPlayingText + composers;
                        if(hasConductors) {
                            nowPlayingText = nowPlayingText + ", " + conductors;
                        }

                        if(hasGenres) {
                            nowPlayingText = nowPlayingText + ", " + genres;
                        }
                    } else if(hasConductors) {
                        nowPlayingText = nowPlayingText + conductors;
                        if(hasGenres) {
                            nowPlayingText = nowPlayingText + ", " + genres;
                        }
                    } else if(hasGenres) {
                        nowPlayingText = nowPlayingText + genres;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                if(audioItem.hasShareableUri()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else {
                nowPlayingText = "";
                String url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The result is true when no TelephonyManager is available or when the phone type is anything
     * other than PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyService = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onToolbarSwatchReady(int originalSwatch, int textSwatch) {
        // -1 leaves the controls background unchanged; the text swatch is passed on either way,
        // where -1 again means the theme colour.
        if(originalSwatch != -1) {
            this.controlsBackgroundColor = originalSwatch;
            LinearLayout controlsLayout = this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyToolbarTheme(textSwatch);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio73001_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Before API 23 writing system settings needs no runtime grant, so true is returned; from
        // API 23 Settings.System.canWrite decides.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Refuses in three cases, each with a toast: external storage not in the "mounted" state, a
     * live stream, or a ringtone when hasCellularPhone returns false. Otherwise the item
     * and its playlist folder go to SetRingtoneService, and its broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int toneType) {
        String mediaState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if(this.playlist != null) {
                AudioItem item;
                // An invalid position yields no item and the could-not-get-item toast.
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if(item != null) {
                    // The live-stream check comes before the ringtone-on-non-phone check, so a
                    // stream gets the live-stream message for any tone type.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasCellularPhone() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist's folder and the RingtoneManager tone type travel
                        // as extras to SetRingtoneService.
                        Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneServiceIntent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneServiceIntent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneServiceIntent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.RINGTONE_TYPE", toneType);
                        this.startService(setRingtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other value throws
     * IllegalArgumentException, so callers must translate menu group 3 to TYPE_ALARM first.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The group and row are stored before the dialog, so onActivityResult can resume the chain
        // after the system settings screen returns.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio73001.this.pendingRequestCode = -1;
                        Radio73001.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this application's package for the settings
                        // screen to show its write-settings switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app218323"));
                        // Request code 50 is the one onActivityResult checks for.
                        Radio73001.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio73001.this.pendingRequestCode = -1;
                        Radio73001.this.pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio73001.this.pendingRequestCode = -1;
                Radio73001.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, the chain continues only if write access is now granted and a
        // group and row are still pending; otherwise both pending values are cleared.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetTrackPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // Every result, including code 50, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestSetTrackPermission(int requestCode, int position) {
        // The group number 1 to 3 doubles as the permission request code, so
        // onRequestPermissionsResult can map it back to a tone type.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says so. Its positive button
            // then asks for the permission, while negative, any other button or cancel drops
            // the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio73001.this.pendingRequestCode = -1;
                                Radio73001.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio73001.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio73001.this.pendingRequestCode);
                                break;
                            default:
                                Radio73001.this.pendingRequestCode = -1;
                                Radio73001.this.pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio73001.this.pendingRequestCode = -1;
                        Radio73001.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the storage permission is requested at once with the group
                // number as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Menu group 3 (alarm) maps to RingtoneManager.TYPE_ALARM, the value getSoundTypeName and
            // SetRingtoneService use for alarms. Groups 1 and 2 pass through unchanged.
            switch(requestCode) {
                case 1:
                    this.setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending values are cleared once the sound has been set or the group did not
            // match.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Group codes 1 to 3 map to RingtoneManager types as in requestSetTrackPermission; an
        // empty grantResults, as for an interrupted request, counts as a denial.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including request codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or an outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        // The fetch state is cleared at once, while the dialog switch is posted to handler so it
        // runs on the handler's thread.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio73001.this.removeDialog(3);
                    // The comparison is by reference, so only the very object
                    // ListenerStats.empty() returns takes the else branch.
                    if(info != null && info != ListenerStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A song title is added below a blank line; for example title Station and
                        // song Tune give Station, two line separators, then Tune.
                        if(info.getSongTitle().length() > 0) {
                            Radio73001.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Radio73001.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and anything else as online. The
                        // listener counts and the bitrate follow, one per line.
                        Radio73001.this.trackInfoShoutcast = Radio73001.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + separator + Radio73001.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + Radio73001.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + Radio73001.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator + Radio73001.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio73001.this.trackInfoTitle = item.title;
                        Radio73001.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so their rows are hidden, and the
                    // description comes from the item.
                    Radio73001.this.trackInfoArtist = "";
                    Radio73001.this.trackInfoAlbum = "";
                    Radio73001.this.trackInfoYear = "";
                    Radio73001.this.trackInfoDescription = item.description;
                    Radio73001.this.trackInfoScrollY = 0;
                    Radio73001.this.showingTrackInfo = true;
                    // The first showDialog(2) creates the dialog through onCreateDialog, and each
                    // showing runs onPrepareDialog, which fills the fields set above.
                    Radio73001.this.showDialog(2);
                }
            });
        }

    }

    // True unless path is the one remembered as having a bad status page.
    private boolean isNewBadHtml(String path) {
        return path != null && !path.equals(this.lastBadHtml);
    }

    // The track-info steps of the RadioPlayerBTrack* helpers. Reset drops the finished fetch and the
    // previous item's text, as showTrackInfo does.
    static void resetTrackInfo(Radio73001 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = radio.trackInfoDescription = "";
    }

    // A new item's info dialog opens scrolled to the top.
    static void prepareTrackInfoDialog(Radio73001 radio) {
        radio.trackInfoScrollY = 0;
    }

    // Pushes the fields into the info dialog's view, as onPrepareDialog does when dialog 2 shows.
    static void updateTrackInfoText(Radio73001 radio) {
        radio.onPrepareDialog(2, null);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist restoredPlaylist;
            if("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity playlist is replaced, so it compares the service
                // with the old list; a service without a playlist also counts.
                playing = Radio73001.this.audioService != null && (Radio73001.this.audioService.getPlaylist() == null || Radio73001.this.audioService.getPlaylist().isSamePlaylist(Radio73001.this.playlist));
                // Repeat is reset to OFF whatever REPEAT_MODE holds, while shuffle follows the
                // stored preference.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio73001.this.getDefaultPlaylistMode();
                restoredPlaylist = Radio73001_PlaylistManager.getCurrentPlaylist();
                if(restoredPlaylist != null) {
                    Radio73001.this.playlist = restoredPlaylist;
                    Radio73001.this.playlist.repeatMode = repeatMode;
                    Radio73001.this.playlist.shuffleMode = shuffleMode;
                    // The service is synchronised first, then the rows are shown, and the loaded
                    // playlist is saved back with its new modes.
                    Radio73001.this.syncPlaylist(Radio73001.this.playlist);
                    Radio73001.this.updateTrackList();
                    Radio73001.this.savePlaylist();
                    if(playing) {
                        Radio73001.this.audioService.setPlaylist(Radio73001.this.playlist);
                        Radio73001.this.audioService.playerType = 3;
                    }

                    Radio73001.this.updatePlaybackUi();
                    // A service found paused on this playlist restarts the blinking time.
                    if(Radio73001.this.audioService != null && Radio73001.this.isPlayingThisPlaylist() && Radio73001.this.audioService.getState() == AudioService.PlayerState.Paused && Radio73001.this.blinkTimer != null) {
                        Radio73001.this.blinkTimer.start();
                    }
                }
            } else if("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file falls back to a fresh expansion.
                Radio73001.this.expandPlaylist();
            } else if("com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving, and the spinner stops even when no
                // playlist was returned.
                playing = Radio73001.this.audioService != null && (Radio73001.this.audioService.getPlaylist() == null || Radio73001.this.audioService.getPlaylist().isSamePlaylist(Radio73001.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio73001.this.getDefaultPlaylistMode();
                restoredPlaylist = Radio73001_PlaylistManager.getCurrentPlaylist();
                if(restoredPlaylist != null) {
                    Radio73001.this.playlist = restoredPlaylist;
                    Radio73001.this.playlist.repeatMode = repeatMode;
                    Radio73001.this.playlist.shuffleMode = shuffleMode;
                    Radio73001.this.syncPlaylist(Radio73001.this.playlist);
                    Radio73001.this.updateTrackList();
                    if(playing) {
                        Radio73001.this.audioService.setPlaylist(Radio73001.this.playlist);
                        Radio73001.this.audioService.playerType = 3;
                    }
                }

                Radio73001.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.ERROR".equals(action)) {
                String info = intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS");
                if(info != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(info);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio73001.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist or is not bound.
            if(Radio73001.this.isPlayingThisPlaylist()) {
                int position;
                if("com.mivorio.dev137436.app218323.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.STATE");
                    // The STATE extra must hold a PlayerState name; a missing extra makes valueOf
                    // throw NullPointerException.
                    switch(AudioService.PlayerState.valueOf(state)) {
                        case Paused:
                            Radio73001.this.updatePlayPauseButtons(false);
                            if(Radio73001.this.blinkTimer != null) {
                                Radio73001.this.blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // Stopping resets the seek bar and time, shows play, ends the blink
                            // and clears any title other than the no_track text.
                            if(Radio73001.this.seekBar == null) {
                                Radio73001.this.seekBar = Radio73001.this.findViewById(R.id.seekbar);
                            }

                            if(Radio73001.this.seekBar != null) {
                                Radio73001.this.seekBar.setProgress(0);
                            }

                            Radio73001.this.setCurrentTimeText("0:00");
                            Radio73001.this.updatePlayPauseButtons(false);
                            if(Radio73001.this.blinkTimer != null && Radio73001.this.currentTimeView != null) {
                                Radio73001.this.blinkTimer.stop();
                                Radio73001.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Radio73001.this.statusText != null && !Radio73001.this.statusText.equals(Radio73001.this.getString(R.string.no_track))) {
                                Radio73001.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio73001.this.updatePlaybackUi();
                            Radio73001.this.updatePlayPauseButtons(true);
                            if(Radio73001.this.blinkTimer != null && Radio73001.this.currentTimeView != null) {
                                Radio73001.this.blinkTimer.stop();
                                Radio73001.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            // While preparing, the pause button is already shown and the time
                            // reset, so the user can act during buffering.
                            if(Radio73001.this.audioService != null) {
                                Radio73001.this.setTrackTitle(Radio73001.this.audioService.getNowPlayingText());
                            }

                            Radio73001.this.updatePlayPauseButtons(true);
                            if(Radio73001.this.blinkTimer != null && Radio73001.this.currentTimeView != null) {
                                Radio73001.this.blinkTimer.stop();
                                Radio73001.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Radio73001.this.seekBar != null) {
                                Radio73001.this.seekBar.setProgress(0);
                            }

                            Radio73001.this.setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the current-track highlight
                    // follows the service.
                    RecyclerView.Adapter adapter = Radio73001.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev137436.app218323.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio73001.this.seekBar != null) {
                        // A missing SEEK_POSITION extra is read as 0.
                        position = intent.getIntExtra("com.mivorio.dev137436.app218323.extra.SEEK_POSITION", 0);
                        Radio73001.this.seekBar.setProgress(position);
                        Radio73001.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev137436.app218323.extra.SEEK_POSITION", 0);
                        Radio73001.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if("com.mivorio.dev137436.app218323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a real text arriving while stopped is
                    // blanked if the title shows anything other than no_track.
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        if(Radio73001.this.audioService != null && Radio73001.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio73001.this.statusText != null && !Radio73001.this.statusText.equals(Radio73001.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio73001.this.getString(R.string.no_track);
                    }

                    Radio73001.this.setTrackTitle(nowPlayingText);
                } else if("com.mivorio.dev137436.app218323.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.ERROR_MESSAGE");
                    // A service error replaces the title; a null message is ignored.
                    if(errorMessage != null) {
                        Radio73001.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app218323.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev137436.app218323.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Checks each playlist item against the cache in the background and returns whether any entry
     * changed; onPostExecute then redraws the rows. activity must be set before execute, since
     * doInBackground reads it at once.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio73001 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so
                    // playingCurrentItem is false for every track.
                    AudioItem playingItem = playing?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    hasChanges = false;

                    // The loop also ends once the task is cancelled, as onStop does.
                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean playingCurrentItem = track.isSameAs(playingItem);
                            if(this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A completed entry is marked incomplete when caching is off or
                                // its file is missing; for example completed, caching on and file
                                // present leaves it as is, while caching off clears it.
                                if(cacheItem.completed && !(cachingEnabled && this.activity.isCachedFileOnDisk(uri))) {
                                    this.activity.audioCacheService.setCompleted(uri, false);
                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download, queued downloadable non-stream items start
                                // downloading; otherwise an entry marked playing or streaming that
                                // is not the service's current track is set to STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !playingCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if(playing && playingCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completed flags are checked.
                    int trackCount = this.activity.playlist.size();
                    hasChanges = false;

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).completed && !(cachingEnabled && this.activity.isCachedFileOnDisk(uri))) {
                                this.activity.audioCacheService.setCompleted(uri, false);
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else {
                hasChanges = false;
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the rows as they are.
            if(!this.isCancelled() && hasChanges.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
