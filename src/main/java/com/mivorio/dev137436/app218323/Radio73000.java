/*
 * Shows a radio playlist screen: it builds or loads a playlist of tracks from resource arrays,
 * lists it in a RecyclerView, and drives a separately bound AudioService by sending it
 * start-service intents for play, pause, stop and skip. Loading, expanding and saving the playlist
 * run in Radio73000_PlaylistManager. The activity hands playlists to it through the manager's
 * static current-playlist slot and gets results back as broadcasts. AudioServiceReceiver keeps the
 * controls, title and time in step with player broadcasts, but only while the service holds this
 * screen's playlist. Row context menus start track-info lookups, cache actions, sharing and
 * ringtone setting, the last behind a write-settings then storage permission chain. Service
 * binding and receivers are set up in onStart and undone in onStop.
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
import android.support.v4.content.ContextCompat;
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

public class Radio73000 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    /**
     * The screen's playlist. onServiceConnected can replace it with the service's own instance,
     * and a load or expand broadcast replaces it with the manager's, so code holding an earlier
     * reference may see a stale object.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private static boolean firstRun = true;

    /**
     * Cache file name that the cache service is switched to as soon as it connects.
     */
    private static final String RING_DROID_CACHE_FILENAME = "Radio73000_cache.dat";
    /**
     * Keys in this activity's own preferences for the scroll row, current track and player state,
     * written by savePlaylistPosition and read back by setupPlaylistView.
     */
    private static final String AUDIO_PLAYLIST_LAST_POSITION = "listIndex";
    private static final String AUDIO_PLAYLIST_CURRENT_TRACK = "currentTrack";
    private static final String AUDIO_PLAYLIST_PLAYER_STATE = "playerState";
    /**
     * Playlist file name sent to the manager for load, save and expand alike, so all three act on
     * the same file.
     */
    private static final String AUDIO_PLAYLIST_297_FILENAME = "Radio73000_playlist.json";
    /**
     * Path set on every playlist this screen builds, whether from the manager template or built
     * directly in onCreate.
     */
    private static final String AUDIO_PLAYLIST_297_PATH = "Radio73000/radio_playlist_218323_137436_73000";

    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code
     * and passes everything to the superclass afterwards.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio73000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the shuffle mode on the screen's playlist and the service's, each only when it exists,
     * then stores the enum name under PLAYLIST_MODE in the shared AudioActivity preferences, which
     * getPlaylistMode reads first. commit writes synchronously, so a getPlaylistMode call right
     * after sees the new value. A null or empty message shows no toast, which is how the options
     * menu calls it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service side goes through its setRepeatMode method rather than a
     * playlist field. The name is also stored under REPEAT_MODE. The screen's own playlist field
     * is only set when a playlist exists; the onClick cycle reads from that field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Ringtone request carried across the permission round trips: the type is 1, 2 or 3 for
     * ringtone, notification or alarm and the item is the playlist row. -1 in either means nothing
     * is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void checkStoragePermissionAndSet(int type, int itemIndex) {
        // Stored first because the rationale dialog, onActivityResult and
        // onRequestPermissionsResult all run later and need to know which row and which sound type
        // to act on.
        pendingPermissionType = type;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission is asked again only after OK, using the
            // stored type as request code; any other button or a cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio73000.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cListener);
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can tell
                // ringtone 1, notification 2 and alarm 3 apart without the pending type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the sound is set right away. A type outside 1 to 3 sets
            // nothing, and the pending pair is cleared in every case.
            switch (type) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; a back press or
     * a touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * along as an extra; onCreate passes a day or 0 and onRestart a day. The outcome comes back as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver, where NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.action.LOAD", null, this,
                Radio73000_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_297_FILENAME);
        loadIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds a row's menu with the row index as every entry's item id and the action as its group
     * id, the pair onContextItemSelected reads back. Nothing is added for an index the playlist
     * rejects. Track info needs a non-null item; the ringtone entry also needs telephony, and each
     * sound and share entry appears only while its flag is on.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu contextMenu, int itemId) {
        if ((playlist != null) && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(ContextMenuGroup.TRACK_INFO, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(ContextMenuGroup.RINGTONE, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(ContextMenuGroup.NOTIFICATION_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(ContextMenuGroup.ALARM_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(ContextMenuGroup.SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context menu entries, switched on in onContextItemSelected; any other group
     * goes to the superclass. The first three share their numbers with the permission types 1 to
     * 3, though the code passes those as literals.
     */
    private static final class ContextMenuGroup {

        public static final int RINGTONE = 1;
        public static final int NOTIFICATION_SOUND = 2;
        public static final int ALARM_SOUND = 3;
        public static final int SHARE = 4;
        public static final int TRACK_INFO = 6;

        public static final int QUEUE_TO_CACHE_AND_PLAY = 11;
        public static final int QUEUE_TO_CACHE = 12;
        public static final int STOP_DOWNLOAD = 13;
        public static final int PLAY = 14;
        public static final int PLAY_FROM_CACHE = 15;
        public static final int PAUSE = 16;
        public static final int STOP = 17;
        public static final int DELETE_FROM_CACHE_AND_STOP = 18;
        public static final int DELETE_FROM_CACHE = 19;
    }

    /**
     * A tap plays that row; negative positions, such as RecyclerView's NO_POSITION of -1, are
     * ignored.
     */
    @Override
    public final void onRowClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a connected service and
     * are sent as start-service intents to its class; play first hands the service this playlist
     * and sends the playlist's current index, or 0 when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Every path here that hands the service this playlist also sets player type 3
                    // on it, and the play intent carries the same 3.
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev137436.app218323.extra.TRACK_INDEX", playlistIndex);
                    startIntent.putExtra("com.mivorio.dev137436.app218323.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vId == R.id.prev) {
                // If the service is on this playlist the skip goes to it; otherwise only the local
                // cursor moves and the rows are redrawn to reflect the new index, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL goes to SHUFFLE and any other mode to SEQUENTIAL, with a
                // toast naming the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current mode from
                // the screen's playlist. With no playlist it counts as OFF, so the first tap sets
                // ONE_TRACK on the service alone.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode in order: the stored preference, else the screen's playlist, else
     * the service, else SEQUENTIAL. Example: nothing stored, no playlist, service bound and in
     * SHUFFLE gives SHUFFLE. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts; only alarm,
     * notification and ringtone are accepted, anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Handles row menu picks: the item id is the playlist row set in onCreateRowContextMenu and
     * the group id picks the action. An item id of -1 or an unknown group goes to the superclass.
     * Every known group returns true, even when its guards let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean retValue;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case ContextMenuGroup.PLAY:
                    playTrack(itemId);
                    break;
                case ContextMenuGroup.PLAY_FROM_CACHE: {
                    playTrack(itemId);
                    break;
                }
                // Caching applies only to downloadable items that are not live streams. A bound
                // cache service is called directly; otherwise a DOWNLOAD intent goes to
                // AudioCacheService with the uri and AUTOPLAY true, matching the true passed as
                // the direct call's last argument.
                case ContextMenuGroup.QUEUE_TO_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(itemId);
                        if ((queueItem != null) && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(queueItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", queueItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Same as above but the intent path sends AUTOPLAY false and the direct call
                // passes false last.
                case ContextMenuGroup.QUEUE_TO_CACHE:
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(itemId);
                        if ((queueItem != null) && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(queueItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", queueItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case ContextMenuGroup.STOP_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                // Falls back to a DELETE intent when the cache service is not bound.
                case ContextMenuGroup.DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", cacheItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // If the row is the service's current track in this same playlist, autoplay is
                // turned off and playback stopped before its cache progress is reset to 0. Any
                // other row only has its progress reset, which needs the bound cache service. The
                // list redraws only when one of these happened.
                case ContextMenuGroup.DELETE_FROM_CACHE_AND_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needToUpdate;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            needToUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            needToUpdate = true;
                        } else {
                            needToUpdate = false;
                        }
                        if (needToUpdate) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Pause acts only on the row that is the service's current track in this same
                // playlist, with autoplay turned off before the intent is sent.
                case ContextMenuGroup.PAUSE:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                // Stop follows the same rule as pause: only the current track of this same
                // playlist, autoplay off first.
                case ContextMenuGroup.STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Shares the row's now-playing text as plain text; if that comes out empty, the
                // name of the accent colour is put into the listening_to text instead.
                case ContextMenuGroup.SHARE:
                    if (shareEnabled) {
                        Intent shareItemIntent = null;
                        if (playlist != null) {
                            AudioItem shareAudioItem = playlist.getItem(itemId);
                            if (shareAudioItem != null) {
                                String shareString = getNowPlayingText(shareAudioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                                }
                                shareItemIntent = new Intent(Intent.ACTION_SEND);
                                shareItemIntent.setType("text/plain");
                                shareItemIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareItemIntent != null) {
                            startActivity(shareItemIntent);
                        }
                    }
                    break;
                // Setting a sound needs two grants in turn: writing system settings, then storage.
                // With settings writable this goes straight to the storage check; otherwise the
                // settings screen is requested first and onActivityResult resumes the chain with
                // the pending type and row.
                case ContextMenuGroup.RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case ContextMenuGroup.NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case ContextMenuGroup.ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // The item is parked in pendingTrackInfoItem before the progress dialog is shown,
                // because onPrepareDialog for that dialog is what starts the fetch and reads the
                // item.
                case ContextMenuGroup.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(DialogID.GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    retValue = super.onContextItemSelected(item);
                    return retValue;
            }
            retValue = true;
        } else {
            retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }

    /**
     * Records the pending type and row, then asks whether to open the system write-settings screen
     * for this package. OK launches it with REQUEST_WRITE_SETTINGS so onActivityResult picks up
     * the answer; Cancel and dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
        pendingPermissionType = type;
        pendingPermissionItem = itemId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app218323"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cListener);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager service. A
     * template playlist with path, folder type, current shuffle mode, repeat OFF and this class as
     * owner is set as the manager's current playlist before the service starts; the intent then
     * carries the four array ids, the file name and a request to save afterwards. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio73000_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = AUDIO_PLAYLIST_297_PATH;
        expander.folderType = Playlist.FolderType.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio73000_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILES_RES_ID", R.array.Radio73000_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio73000_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio73000_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio73000_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_297_FILENAME);
        expandIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Writes to getPreferences, this activity's own file, not the AudioActivity file that holds
     * the shuffle and repeat modes; nothing is saved when the layout manager is absent.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, from an empty list or no row fully shown, is
            // stored as 0. Current track and player state are stored only when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != RecyclerView.NO_POSITION) ? listIndex : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(AUDIO_PLAYLIST_LAST_POSITION, listIndex);
                    if (playlist != null) {
                        editor.putString(AUDIO_PLAYLIST_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(AUDIO_PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the screen's playlist to the manager through its static slot, set before the SAVE
     * action starts for the playlist file. onStop calls this only for expandable playlists when
     * the manager is not already saving or expanding, and PLAYLIST_LOADED calls it after adopting
     * a load.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.action.SAVE", null, this, Radio73000_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_297_FILENAME);
        Radio73000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches a PlaylistAdapter on the first call and otherwise swaps the playlist into the
     * existing adapter, then scrolls to the row saved by savePlaylistPosition, 0 if none. A
     * pending auto-play starts row 0 only when the service is stopped, or paused on another
     * playlist. The flag is cleared only once both playlist and service exist, so a later call can
     * still act on it.
     */
    private void setupPlaylistView() {
        if (playlistView != null) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio73000));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(AUDIO_PLAYLIST_LAST_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Makes a newly loaded playlist the service's while keeping the service's current track where
     * possible. With no service playlist it is handed over unchanged. If the service playlist does
     * not match the screen's previous playlist and is not the same playlist as the new one, the
     * method returns and the service keeps its own. Otherwise the current index is mapped across
     * and the player state copied before the hand-over.
     */
    private void applyPlaylist(Playlist intentPlaylist) {
        if ((audioService != null) && (intentPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(intentPlaylist)) {
                        return;
                    }
                    // Map the service's current track onto the new playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is used only when the item there equals the
                    // service's current item; otherwise the current item is searched for in the
                    // new playlist, then its uri. Example: service index 4 but its current item
                    // sits at row 2 of the new list gives 2; not found gives -1 and the new
                    // playlist's index is left as it was.
                    if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            newIndex = intentPlaylist.indexOfItem(currentServiceItem);
                            if (newIndex == -1) {
                                newIndex = intentPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (intentPlaylist.isValidIndex(newIndex)) {
                        intentPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied even when no remapping was needed, so the new
                // playlist reflects whether the service is playing, paused or stopped.
                intentPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(intentPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, adds the uri after a
     * space for remote items, and wraps the result in the listening_to string. Example: title
     * Song, album A, no artist, year 1999 gives Song (A, 1999). A null or empty title uses the uri
     * alone, or empty text when the uri is missing; a null item also wraps empty text.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if ((text != null) && (text.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    text += (text.length() > 0) ? " " : "";
                    text += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                text = ((text != null) && (text.length() > 0)) ? audioItem.uri : "";
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Keeps the share action only when enabled, pinned to the bar with its icon, and the refresh
     * action only when refreshActionNeeded. refreshMenuItem is captured here so the spinner can
     * attach to it; a spin requested before the menu existed, flagged in progressWhenActionReady,
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items this screen handles return true; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before the rebuild so setupPlaylistView can scroll back
                // to it when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            // With a track loaded, the service's now-playing text is used unless it is empty or
            // equals the no_track text, plus the uri after a space for a remote item. Without a
            // loaded track the playlist's current item is described, if there is one. An empty
            // result falls back to the accent colour name.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string
                            .no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        nowPlayingText += ((nowPlayingText == null) || (nowPlayingText.length() == 0)) ? "" : " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // These two leave handled false, so after the mode is set the superclass sees the item
            // as well.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Refreshes seek bar and elapsed time from the service's position, then reposts itself 1000 ms
     * later only while playing, so the loop ends by itself once playback stops. A position of -1
     * shows 0:00. It posts through the seek bar when there is one, else through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPositionSecs = audioService.getPosition();
                    if (currentPositionSecs != -1) {
                        seekBar.setProgress(currentPositionSecs);
                        setTimeText(TimeFormat.format(currentPositionSecs));
                    } else {
                        seekBar.setProgress(currentPositionSecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int currentPositionSecs = audioService.getPosition();
                    if (currentPositionSecs != -1) {
                        setTimeText(TimeFormat.format(currentPositionSecs));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows the spinner as the refresh item's action view. If the menu is not built yet,
     * progressWhenActionReady keeps the request for onCreateOptionsMenu; that flag is also saved
     * across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request so a later menu build does not start it
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenActionReady = false;
    }

    /**
     * True while the info dialog should be on screen; saved across recreation and cleared by the
     * dialog's OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track list goes through the playlist manager; set in onCreate, saved across
     * recreation, and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once both playlist and service are ready; consumed by
     * setupPlaylistView or the service connection, and reset on every onCreate.
     */
    private boolean autoPlayPending;
    private View trackInfoView;
    /**
     * Scroll offset and texts for the info dialog, filled by showTrackInfo and written back from
     * the saved state in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is due or running. It is saved so
     * it outlives recreation, and a finished lookup clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    Cancellable trackInfoTask;
    /**
     * Uri for which no stream lookup is run: isNewHtml compares a live item's uri with it. It is
     * volatile and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    private boolean progressWhenActionReady;
    /**
     * Whether the menu keeps a refresh item; set true for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshActionNeeded;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Created with the activity, so it posts to the main thread's looper; lookup results reach the
     * views through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * False for a null uri or one equal to lastBadHtml; only a true result lets a live item get a
     * fresh stream lookup.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Receives a finished lookup, clears the fetch state at once, and posts everything else to
     * uiHandler so the dialogs are touched on the main thread. There the progress dialog is
     * removed, the dialog fields are filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DialogID.GETTING_TRACK_INFO);
                    // Stats count only when present and not the shared empty instance, compared by
                    // reference. A song title is appended after a blank line, e.g. Station, a
                    // blank line, then the song. The listener text lists online or offline state,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = ((stats.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) +
                                lineSep +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so the dialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogID.TRACK_INFO);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Before Android M there is no separate grant for writing settings, so the answer there is
     * always true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Index into ThemeColors, -1 until onCreate fills in the default; its name is the fallback
     * share text.
     */
    int accentColor = -1;

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Current colour of the player controls, replaced by applyTextColor.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int displayRotation = -1;

    /**
     * Feature switches for the row menu and the options menu; each menu entry and each matching
     * action checks its own flag.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    // Applies the given text color, or the toolbar theme's color when -1, to the player controls.
    private void applyTextColor(int color) {
        if (color == -1) {
            // An unresolved toolbar theme, id 0, leaves the previous textColor in place.
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = color;
        }
        // toolbarAccentColor starts as textColor and is replaced by the theme's secondary colour
        // when the toolbar theme resolves.
        toolbarAccentColor = textColor;
        int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
        }
        // Only play, pause, stop, the title and the time are recoloured; each is skipped if the
        // layout lacks it.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Finds the time view lazily and caches it; does nothing if the layout has none.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Hands a row to SetRingtoneService with the playlist folder and ringtone type, after checks
     * that each end in a toast instead: external storage mounted, a playlist present, a valid row,
     * not a live stream, and for a ringtone a phone. Example: a live stream picked as alarm shows
     * the unable_to_set_live_stream text with the alarm name.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                           Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the text in statusText as well; that copy is saved across recreation and compared with
     * no_track by the receiver.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and a file at the service's path for
     * that uri.
     */
    private boolean cachedFileExists(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles the cache service's record for each playlist row with the files on disk and with
     * the player, off the main thread, and redraws the list afterwards if any record changed.
     * owner must be set before execute; cancellation is checked between rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Radio73000 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean updated = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Read once per run, so every row is judged against the same settings.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueMissingFiles = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared instead,
                    // so no row counts as the current track.
                    AudioItem currentTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A record marked complete loses that mark when caching is off or
                                // its file is gone, e.g. a cached file deleted outside the app.
                                if (cacheItem.completed && !(cacheEnabled && owner.cachedFileExists(uri))) {
                                    owner.audioCacheService.setCompleted(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live row is
                                // downloaded. Otherwise a row left PLAYING or STREAMING that is no
                                // longer the current track is set to STOPPED.
                                if (queueMissingFiles && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isCurrentTrack) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, whether or not the cache already
                            // had the uri.
                            if (samePlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only the completed marks are checked.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.completed && !(cacheEnabled && owner.cachedFileExists(uri))) {
                                    owner.audioCacheService.setCompleted(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a run that was not cancelled and changed something.
            if (!isCancelled() && result && (owner.playlistView != null)) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Takes playlist manager results. A load or expand adopts the manager's current playlist with
     * repeat OFF and the stored shuffle mode, passes it through applyPlaylist and shows it in the
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSync is decided before playlist is replaced: the service is synced when it
                // has no playlist or holds the same playlist as the old one here.
                boolean needSync = false;
                if (audioService != null) {
                    needSync = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio73000_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    applyPlaylist(playlist);
                    setupPlaylistView();
                    // A loaded playlist is saved back straight away, then the controls are
                    // refreshed; a paused player on this playlist restarts the blinking time.
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSync = false;
                if (audioService != null) {
                    needSync = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio73000_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    applyPlaylist(playlist);
                    setupPlaylistView();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after every expand broadcast, even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses change nothing here.
                    // A name outside PlaylistStatus makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts in the controls, ignoring all of them unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app218323.broadcast.STATE_CHANGED".equals(action)) {
                    String audioStateString = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.STATE");
                    AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(audioStateString);
                    switch (audioState) {
                        // Preparing: title taken from the service, pause button shown, blink
                        // stopped with the time visible, and position reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: play button back and the time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped: position reset, play button shown, blink stopped, and the title
                        // cleared unless it already reads no_track. The seek bar is looked up
                        // again because onStop drops it.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                }
                            }
                            break;
                        }
                    }
                    // Every state change redraws the rows.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app218323.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the extra, 0 if absent, and goes to both seek bar
                    // and time text.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev137436.app218323.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        int progress = intent.getIntExtra("com.mivorio.dev137436.app218323.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.mivorio.dev137436.app218323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, new text is blanked if the title
                    // shows anything but no_track, so text left from before a stop becomes empty.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlayerState.Stopped) {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev137436.app218323.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a null message leaves it unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }


    /**
     * Refreshes title, time and buttons from the service, only while it holds this playlist. The
     * title is set only when trackTitleView is null, which is why playTrack and onStop clear that
     * field. While playing it schedules progressUpdater a second later.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int currentPositionSecs = audioService.getPosition();
                if (currentPositionSecs != -1) {
                    setTimeText(TimeFormat.format(currentPositionSecs));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private TextView currentTimeView;
    private boolean blinkOn = false;
    /**
     * True when the service is bound, a playlist exists and the service holds the same playlist;
     * most control updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connect the cache service is switched to this screen's cache file; disconnecting drops
     * cacheInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(RING_DROID_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Pause shows only when playing is true and the service is on this playlist; in every other
     * case play shows. Whichever buttons are found, only one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing;
        if (show && isPlayingThisPlaylist()) {
            show = true;
        } else {
            show = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Toast toast = null;

    private PlayerMode playerMode = PlayerMode.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Reuses one Toast, so a quick series of messages replaces the text instead of queueing
     * toasts; empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set when bindService is called and cleared in onStop, so onStart and playTrack do not bind
     * again before the connection arrives.
     */
    private boolean serviceBindRequested = false;
    private SeekBar seekBar;
    private CacheItem cacheInfo;

    /**
     * Moves the playlist cursor to playIndex, then reads the item from the adapter; with no item
     * or no service nothing is sent. The service gets the playlist and autoplay off before the
     * play intent with the index. trackTitleView is cleared so updatePlaybackUi sets the title
     * again. If not bound, the same intent binds the service and the connection callback refreshes
     * the controls.
     */
    private void playTrack(int playIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playIndex);
        }
        PlaylistAdapter playlistViewAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = (playlistViewAdapter != null) ? playlistViewAdapter.getItem(playIndex) : null;
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev137436.app218323.extra.TRACK_INDEX", playIndex);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private TextView trackTitleView;
    private String statusText;

    private boolean serviceBound = false;

    private AudioService audioService;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Controls are refreshed first; a paused player on this playlist starts the blinking
            // time.
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Service already has a playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The screen adopts the service's instance, so both now refer to one
                        // playlist object and share its cursor and state; the adapter is pointed
                        // at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistViewAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistViewAdapter != null) {
                            playlistViewAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist, give it the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play starts row 0 here, now that the service exists.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Flips the time view between visible and invisible on each tick to show a paused player; the
     * tick interval is set inside PeriodicTask. Callers that stop it set the view visible again,
     * since the last tick may have hidden it.
     */
    private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

	private static MivorioActivity.NavHelper navHelper = new MivorioActivity.NavHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids for the managed dialogs: the info dialog and the progress dialog shown during a lookup.
     */
    private static class DialogID {
        public static final int TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO = 3;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage step runs with the saved type and row; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio73000_activity_title);
        // Fills the control stub with the radio controls; the area is hidden if nothing inflates.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all route to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The default colour index is used only while accentColor is still unset.
        if (accentColor == -1) {
            accentColor = ThemeColors.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        // Restores info dialog content, status text and menu state; a saved pending item or a
        // showing dialog marks a track-info flow in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        // Auto-play is never carried over a recreation.
        autoPlayPending = false;
        // If the manager is busy, its result arrives later as a broadcast. Otherwise an expandable
        // list is loaded from the saved file, while a fixed list is built here from the resource
        // arrays and shown at once.
        if (!Radio73000_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio73000_track_types,
                    R.array.Radio73000_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // With a track-info dialog showing
                // or being fetched, the age passed is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = AUDIO_PLAYLIST_297_PATH;
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio73000_track_files,
                        R.array.Radio73000_track_titles,
                        R.array.Radio73000_track_descriptions,
                        R.array.Radio73000_track_types);
                trackExpander.folderType = Playlist.FolderType.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                setupPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still works out whether the list is
            // expandable, since a recreation already has it from the saved state. An expand in
            // flight shows the spinner.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio73000_track_types,
                        R.array.Radio73000_track_files);
            }
            if (Radio73000_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupBanner(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyTextColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogID.TRACK_INFO:
                // The info view is kept so fillTrackInfoView and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DialogID.GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears the pending
                // item and removes the dialog; with no task running nothing else is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DialogID.GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row is saved on every pause so a later setupPlaylistView scrolls back to it.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown: the info dialog gets fresh text, and the progress
     * dialog starts the lookup, which is how a TRACK_INFO menu pick triggers it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DialogID.TRACK_INFO) {
            updateTrackInfoText(this);
        } else if (id == DialogID.GETTING_TRACK_INFO) {
            startTrackInfoFetch();
        }
    }

    /**
     * Drops the fetch state once a lookup has answered, as showTrackInfo does, so a finished fetch
     * is neither cancelled nor saved for recreation.
     */
    static void resetTrackInfo(Radio73000 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
    }

    /**
     * A new item's info dialog opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Radio73000 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Writes the trackInfo fields into the info dialog's view while it is showing.
     */
    static void updateTrackInfoText(Radio73000 radio) {
        radio.fillTrackInfoView();
    }

    /**
     * Writes the stored text into the info view only while showingTrackInfo is set and the view
     * exists. Artist, album, year, listener data and description each show heading, divider and
     * text when non-empty and hide all three otherwise; a missing title shows track_has_no_title.
     */
    private void fillTrackInfoView() {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Starts the lookup for pendingTrackInfoItem through the RadioPlayerATrack helpers.
     */
    private void startTrackInfoFetch() {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a stream metadata lookup unless the uri matches lastBadHtml, in
                // which case the dialog opens at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        MetadataTask streamInfoTask = new MetadataTask(new RadioPlayerATrackListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    RadioPlayerATrackInfoCallback callback = new RadioPlayerATrackInfoCallback(this, item);
                    // Asset items open a descriptor at folder/file, e.g. folder music and file
                    // a.mp3 give music/a.mp3, or the bare file name when the folder is null or
                    // empty. If it cannot be opened, the fetch state is cleared and a task is
                    // posted to the main thread.
                    if (item.isAsset()) {
                        AssetTask assetTask = new AssetTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new RadioPlayerATrackStartTask(this, item));
                            }
                        }
                    } else {
                        // Other items are looked up by uri, and the running task is kept so it can
                        // be cancelled.
                        TrackInfoTask remoteTask = new TrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item an error task goes to the main thread.
                uiHandler.post(new RadioPlayerATrackErrorTask(this));
            }
        }

    /**
     * Request codes 1 to 3 are the sound types from checkStoragePermissionAndSet; a grant sets
     * that sound for the saved row and a denial does nothing. The pending pair is cleared after
     * any result, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Returning to an expandable playlist refreshes the banner and reconciles with the manager: a
     * playlist left EXPANDED is expanded again and one left SAVED is reloaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio73000_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same 24-hour limit as the load in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog's content and flags, the pending lookup item, the spinner and refresh
     * state and the status text, which onCreate reads back. The scroll offset is read from the
     * live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenActionReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the default play mode, binds the audio service once, registers the three receivers and
     * refreshes the controls. The null checks keep a repeated onStart from registering twice;
     * onStop unregisters them and sets them back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev137436.app218323.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app218323.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218323.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218323.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218323.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart and stops background work: saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync, unbinds, stops the blink, unregisters
     * receivers, drops cached views so they are looked up again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio73000_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that was only requested is undone as well, and both flags reset so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The paused blink stops with the screen and starts again when the service reconnects.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls bar colour alone; the foreground goes to
     * applyTextColor, where -1 means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTextColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

}
