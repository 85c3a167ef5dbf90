/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a full playlist from string-array resources around
 * the current one, and SAVE writes the current playlist to a file. Results reach the rest of the
 * app in two ways: the static current playlist, which is replaced before any LOADED or EXPANDED
 * broadcast, and broadcasts carrying the file name, playlist id or status name. Each status change
 * is also committed to private shared preferences, so the static isLoading, isSaving, isExpanding
 * and readStatus helpers can query progress. CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the volatile loader and expander that the worker is using.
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

public class Radio73002_PlaylistManager extends IntentService
{
	/**
	 * Intent actions the service accepts; CANCEL does its work in onStartCommand, the other three
	 * in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.action.SAVE";
	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT, so receivers must match both action and
	 * category; ERROR carries EXTRA_STATUS and, when known, the file name or playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Intent and broadcast extras; the four RES_ID extras name string-array resources read during
	 * EXPAND, and they default to 0 when absent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218323.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Preferences file and key that hold the name of the last PlaylistStatus written by setStatus.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev137436.app218323.Radio73002.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Process-wide playlist: LOAD and EXPAND set it on success, and EXPAND and SAVE read it as
	 * their input.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context even
	 * when no service instance exists; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Written on the worker thread and read or changed on the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;

	/**
	 * Last status set by this instance; broadcasts copy its name, so setStatus must run before
	 * each broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio73002_PlaylistManager()
	{
		super("Radio73002_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor invalid, and is young
	 * enough; otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, or with the
	 * caller's status left unchanged for a cancelled or invalid load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// The clock is read before loading, so the time spent reading the file does not
				// add to the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isInvalid())
				{
					long age = now - store.lastModified;
					// A max age of zero or less turns the check off, and a negative age (a
					// modification time later than now) also counts as stale. Example: a max of
					// 86,400,000 ms and a file last modified 25 hours earlier give an age of
					// 90,000,000, so the status is STALE and no playlist is returned.
					boolean maxAgeExceeded = maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs);
					if (maxAgeExceeded)
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes pl to filename and broadcasts SAVED with the name; a null playlist, a null or empty
	 * name, or an IOException instead sets ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(pl);
			if (store == null)
				return;
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast
				Intent b = new Intent();
				b.setAction(BROADCAST_PLAYLIST_SAVED); // must be same action as at receiving end !
				b.addCategory(Intent.CATEGORY_DEFAULT); // must be same as at receiving end !
				b.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(b);
				// Returning here keeps a successful save out of the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the shared preferences; commit writes synchronously, so readStatus on
	 * another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_PLAYLIST_ERROR with the current status name; null arguments are left out of
	 * the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast
		Intent b = new Intent();
		b.setAction(BROADCAST_PLAYLIST_ERROR); // must be same action as at receiving end !
		b.addCategory(Intent.CATEGORY_DEFAULT); // must be same as at receiving end !
		b.putExtra(EXTRA_STATUS, status.name()); // PlaylistStatus
		if (filename != null)
			b.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(b);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running SAVE is left to finish, while a load in progress is flagged cancelled and a
		// busy expander is cancelled, so their work stops when the service ends.
		if (status != PlaylistStatus.SAVING) // don't disturb SAVE command
			if (store != null && (store.isLoading() || store.isSaving()))
				store.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED; // cancel loading (if we are loading)
		if (expander != null && (expander.isExpanding() || expander.isBusy()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Status is persisted first, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				// Loading the playlist can take some time. Therefore handle it here in this worker thread, and give
				// feedback when ready.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day are treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as an error even if a result came back.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result == null)
					{
						// broadcast
						Intent b = new Intent();
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader found the data invalid.
						b.setAction(BROADCAST_PLAYLIST_NOT_LOADED); // must be same action as at receiving end !
						b.addCategory(Intent.CATEGORY_DEFAULT); // must be same as at receiving end !
						b.putExtra(EXTRA_STATUS, status.name()); // PlaylistStatus
						b.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(b);
					}
					else if (result != null)
					{
						// broadcast
						Intent b = new Intent();
						b.setAction(BROADCAST_PLAYLIST_LOADED); // must be same action as at receiving end !
						b.addCategory(Intent.CATEGORY_DEFAULT); // must be same as at receiving end !
						// Stored before the broadcast so receivers can read it straight away
						// through getCurrentPlaylist.
						currentPlaylist = result; // for easy read-access
						b.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(b);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;

				// Works on a snapshot of the shared playlist; its id is kept for error broadcasts.
				Playlist pl = currentPlaylist;
				String plID = pl == null ? null : pl.id;
				String filename = null;
				if (pl != null)
				{
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int ttypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves afterwards only when the flag is set and the name is not the empty
					// string.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this intent was handled stops the job before
					// any resource is read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					else
					{
						Resources r = pl == null ? null : getResources();
						if (r != null)
						{
							expander = pl == null ? null : new Playlist.PlaylistExpander(this, pl.id, pl.name);
							if (expander != null)
							{
								// Each resource id must name a string array; getStringArray throws
								// Resources.NotFoundException otherwise, including for the default
								// 0.
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descrs = r.getStringArray(descrsId);
								String[] types = r.getStringArray(ttypesId);
								// Copies the playlist's folder and playback settings so the built
								// playlist keeps them.
								expander.path = pl.folder;
								expander.folderType = pl.folderType;
								expander.shuffleMode = pl.shuffleMode;
								expander.repeatMode = pl.repeatMode;
								expander.ownerClassName = pl.ownerClassName;
								// might take a while; therefore do it here in the worker-thread
								result = expander.expand(files, titles, descrs, types).build();
							}
						}
					}
					// Testing the status set above first keeps an early cancel from being reported
					// a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// a cancel that came before the expansion, reported above
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plID);
					}
					else if (result == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plID);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						// broadcast
						if (result != null)
						{
							Intent b = new Intent();
							b.setAction(BROADCAST_PLAYLIST_EXPANDED); // must be same action as at receiving end !
							b.addCategory(Intent.CATEGORY_DEFAULT); // must be same as at receiving end !
							// Replaces the shared playlist before broadcasting its id.
							currentPlaylist = result;
							b.putExtra(EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(b);
						}
						// Saves the expanded result, not the old playlist; savePlaylist sends its
						// own SAVED or ERROR broadcast.
						if (saveAfterExpanding && result != null)
							savePlaylist(result, filename);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing current playlist or file name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues intents and handles them one at a time, so a queued CANCEL would
		// run only after the job it should stop; handling it here on the main thread flags the
		// loader and expander while the worker is still busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
				store.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// CANCEL is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
