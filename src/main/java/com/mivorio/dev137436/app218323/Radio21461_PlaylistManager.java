/*
 * Background worker that loads, expands and saves playlists on request and reports each outcome by
 * broadcast. onHandleIntent runs the LOAD, EXPAND and SAVE actions one at a time on the
 * IntentService worker thread, while onStartCommand handles CANCEL on the main thread so it can
 * interrupt work already running. Progress is kept in a PlaylistStatus that setStatus writes both
 * to a field and to private SharedPreferences, which the static helpers read from any context. The
 * current playlist is a static field: LOAD and EXPAND replace it before broadcasting, and SAVE
 * writes it out.
 */
package com.mivorio.dev137436.app218323;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio21461_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and by the static accessors; it outlives any one run of the service.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read or changed by onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent; nothing here clears it, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Radio21461_PlaylistManager()
    {
        super("Radio21461_PlaylistManager");
        // Only the field starts as UNKNOWN; nothing is persisted until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio21461_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, the file is invalid, stale
     * or missing, or reading fails. Cancelled and invalid loads leave the status as the caller set
     * it. The other failures set STALE, NOT_FOUND or ERROR_LOADING, and success sets FRESH.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so a slow read doesn't add to the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (!this.playlistLoader.isCancelled())
                {
                    if (!this.playlistLoader.isInvalid())
                    {
                        // Age of the stored playlist
                        final long age = currentTimeMillis - this.playlistLoader.lastModified;
                        // A non-positive maxAgeMillis turns the age check off. A modification time
                        // in the future gives a negative age and also counts as stale. Example:
                        // with the one-day default of 86,400,000 ms, a file last modified two days
                        // ago has age 172,800,000 and is STALE.
                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                        {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = this.playlistLoader.toPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so callers outside the service see the last value setStatus
        // stored.
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key means UNKNOWN. A stored name that is not a PlaylistStatus constant makes
        // valueOf throw.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Radio21461_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the playlist to filename: status goes to SAVING, then SAVED, and PLAYLIST_SAVED is
     * broadcast with the filename. A null playlist, a null or empty filename, or an IOException
     * each end in ERROR_SAVING plus an error broadcast, which leaves out the filename extra when
     * it is null.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean failed = true;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            failed = false;
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null)
            {
                try
                {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                    failed = false;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    failed = true;
                }
            }
        }
        if (failed)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first, then the shared preferences, so broadcastError and onDestroy see
        // the same value the static readers do.
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step starts.
                edit.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers must call setStatus
     * first. The file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        {
            intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // When status is SAVING the loader is left running; otherwise a loader that is loading or
        // saving is marked CANCELLED. An expander that is expanding or busy is cancelled in either
        // case.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
        {
            this.playlistLoader.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isExpanding() || this.playlistExpander.isBusy()))
        {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME");
                // A missing extra means one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag on the service, loader or expander turns the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers can read it through getCurrentPlaylist; the status
                                // stays FRESH.
                                Radio21461_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the file was invalid.
                            broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename fails at once; broadcastError omits a null
                    // filename.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.action.EXPAND".equals(action))
            {
                // Persisted first, so isExpanding and isLoadingOrExpanding report true to other
                // components during the run.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Radio21461_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    final String playlistId = currentPlaylist.id;
                    // Resource ids default to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns off saving; a null one passes this check, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            this.playlistExpander = new Playlist.PlaylistExpander(this, currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistExpander != null)
                            {
                                // Each id must name a string array; otherwise getStringArray
                                // throws Resources.NotFoundException, including for the default 0.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                // The expander is given the current playlist's folder, folder
                                // type, shuffle, repeat and owner class before expand runs.
                                playlistExpander.path = currentPlaylist.folder;
                                playlistExpander.folderType = currentPlaylist.folderType;
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over any result it returned. A cancel that
                    // came before the expansion has been reported above.
                    if (this.status != PlaylistStatus.CANCELLED_EXPANDING && this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static current one before
                            // receivers are told its id.
                            Radio21461_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (this.status != PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Reached when no playlist was built and nothing was cancelled, for
                        // example when getResources returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a file name nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself. It saves the static current playlist, and
                // a null one ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio21461_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // IntentService runs queued intents one by one on its worker thread, so CANCEL is handled
        // here on the main thread to reach the work in progress at once.
        if (intent != null && "com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.playlistLoader != null)
            {
                this.playlistLoader.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
            }
            if (this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still handed to super; onHandleIntent has no branch for its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
