/*
 * Loads, expands and saves one shared playlist on the worker thread of an IntentService, and
 * reports each result with a broadcast. onHandleIntent dispatches the LOAD, EXPAND and SAVE
 * actions: loadPlaylist and savePlaylist wrap Playlist.PlaylistLoader, and EXPAND builds a new
 * playlist from four string-array resources with Playlist.PlaylistExpander. The static
 * currentPlaylist passes the playlist between steps: LOAD and EXPAND replace it, while EXPAND and
 * SAVE read it. setStatus records every status change and also writes it to shared preferences, so
 * the static getStatus helpers can read it from another context. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag a loader or expander that is already running.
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

public class Radio73000_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance and other classes can reach it through
	 * getCurrentPlaylist and setCurrentPlaylist; onHandleIntent writes it on the worker thread.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; broadcastError copies it into its STATUS extra, so it must be set before
	 * each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The latest loader and expander are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere in this class, so later LOAD and EXPAND
	 * intents handled by the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio73000_PlaylistManager() {
		super("Radio73000_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; otherwise returns null with
	 * STALE, NOT_FOUND or ERROR_LOADING as the status. With maxAge 86,400,000 (one day), a file
	 * modified two hours earlier has age 7,200,000, so it is FRESH. A file modified two days
	 * earlier is STALE, and a maxAge of 0 or less skips the age test.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist output = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time the load takes does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isInvalid()) {
					// A lastModified later than now gives a negative age, and the load counts as
					// STALE unless the age test is off.
					final long age = now - loader.lastModified;
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {  
						output = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return output;
	}

	/**
	 * Reads the persisted status instead of the field, so it works from any context; it returns
	 * UNKNOWN when nothing is stored, and Enum.valueOf throws if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus output = PlaylistStatus.UNKNOWN;

		// This preferences name and the "STATUS" key must match the ones setStatus writes.
		final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			output = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return output;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING if the save throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);					
			}
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value; it blocks, which is acceptable on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status and adds the filename and playlist id
	 * extras only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * These helpers read the persisted status through getStatus, not the in-memory field.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel a load that is still in progress
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			// Setting the mode to CANCELLED makes the loader report isCancelled, which
			// onHandleIntent checks after load returns.
			loader.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
		}
		// Stop an expansion that is still in progress
		if (expander != null && (expander.isExpanding() || expander.isBusy())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, so a LOAD,
		// EXPAND and SAVE sent in that order run in that order.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to one day; a value of 0 or
				// less turns off the freshness test in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {			
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading returns, because a CANCEL can arrive on the main
					// thread during the load; a cancel wins even if a playlist was read.
					final boolean cancelling = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()); 
					if (cancelling) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist; the status stays
							// FRESH.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader returned cancelled or invalid.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);						
					}
				}
			} else if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so later work uses one input even if currentPlaylist is
				// replaced meanwhile.
				final Playlist inPlaylist = currentPlaylist;
				if (inPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String inPlaylistId = inPlaylist.id;
					// Each of the four ids has to be supplied; with the default 0,
					// Resources.getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist outPlaylist = null;
					// A CANCEL that came before the expansion started is reported here, and the
					// expansion is skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
					} else if (inPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The expander goes into the field before expand runs, so a CANCEL on
							// the main thread can reach it while it works.
							expander = new Playlist.PlaylistExpander(this, inPlaylist.id, inPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits folder, folder type, modes and
								// owner class from the input playlist.
								expander.path = inPlaylist.folder;
								expander.folderType = inPlaylist.folderType;
								expander.shuffleMode = inPlaylist.shuffleMode;
								expander.repeatMode = inPlaylist.repeatMode;
								expander.ownerClassName = inPlaylist.ownerClassName;
								outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because cancel() from the main thread can stop
					// it partway. A cancel that came before the expansion has been reported above.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
					} else if (outPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (outPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before PLAYLIST_EXPANDED is sent, and
							// the save follows, so receivers get PLAYLIST_EXPANDED before
							// PLAYLIST_SAVED or the save error.
							currentPlaylist = outPlaylist;
							broadcast.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (save) {
							savePlaylist(outPlaylist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistId);
					}
				}
			} else if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect while the worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app218323.Radio73000.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// Cancel a running load
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
				}
				// Stop a running expansion
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super.onStartCommand afterwards; if
				// onHandleIntent receives it, that branch does nothing.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
