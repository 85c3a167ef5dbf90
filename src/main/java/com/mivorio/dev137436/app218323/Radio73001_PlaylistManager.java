/*
 * An IntentService that loads a playlist from a file, expands one from resource string arrays, and
 * saves one, all on its single worker thread. Every result goes out as a broadcast, and each step
 * is also written to shared preferences so other components can poll it through getStatus. Load
 * and expand publish their playlist through the static currentPlaylist, and expand and save read
 * from it, so a load or expand has to run before them. A cancel request is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after the loader or
 * expander returns.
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

public class Radio73001_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the status, under PREFERENCE_STATUS. setStatus writes it
	 * and the static getStatus reads it, so any context can check progress without binding to the
	 * service.
	 */
	public static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager";

	public static final String PREFERENCE_STATUS = "STATUS";

	// exposed intent actions
    public static final String ACTION_LOAD = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.action.CANCEL";
    
    // broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app218323.Radio73001.PlaylistManager.broadcast.ERROR";
    
    // extra keys
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME";
    /**
     * Value is in milliseconds and defaults to one day; zero or a negative value turns the
     * staleness check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev137436.app218323.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each id names a string-array resource read by ACTION_EXPAND; a missing extra gives id 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218323.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. playlistFile is replaced on every load and save,
	 * so a cancel only reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ACTION_CANCEL sets this and nothing here clears it, so later intents handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance within the process; getCurrentPlaylist
	 * hands it to other components.
	 */
	private static Playlist currentPlaylist;

	public Radio73001_PlaylistManager() {
		super("Radio73001_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio73001_PlaylistManager.currentPlaylist = currentPlaylist;
	}				

	/**
	 * Returns UNKNOWN when nothing is stored yet. Stored values only come from status.name() in
	 * setStatus, so valueOf gets a valid constant name back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			} 
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An active load or save is cancelled unless the last status was SAVING, which leaves a
		// save running to completion.
		if (status != PlaylistStatus.SAVING 
			&& playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
		}
		
		if (expander != null) {
			if (expander.isExpanding() || expander.isBusy()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handle actions when intent is received.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the sender gives no max age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// An empty or missing filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// These checks run after loadPlaylist returns, so a cancel that arrived during
					// the read reports CANCELLED_LOADING even if a playlist was read. A null
					// playlist sends NOT_LOADED carrying the status loadPlaylist left behind:
					// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was
					// cancelled or invalid.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) 
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// On success the status stays FRESH, as set in loadPlaylist, and
								// the loaded playlist becomes the current one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);							
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist prototype = getCurrentPlaylist();
				boolean saveAfterExpansion = false;
				String filename = "";
				// Expansion needs a current playlist as prototype; without one it reports
				// ERROR_EXPANDING with no playlist id.
				if (prototype != null) {
					String prototypeId = prototype.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeCodesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion. A null filename is
					// rejected later by savePlaylist.
					saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prototype.id);
					} else if (prototype != null) {
						Resources r = getResources(); 
						if (r != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while expand is running.
							expander = new Playlist.PlaylistExpander(this, prototype.id, prototype.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] typeCodes = r.getStringArray(typeCodesResId);

								// copy what the screen set on the prototype
								expander.path = prototype.folder;
								expander.folderType = prototype.folderType;
								expander.shuffleMode = prototype.shuffleMode;
								expander.repeatMode = prototype.repeatMode;
								expander.ownerClassName = prototype.ownerClassName;
								
								playlist = expander.expand(files, titles, descriptions, typeCodes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expand() returned a playlist. A cancel that came
					// before the expansion has been reported above.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prototypeId);
					} else if (playlist != null) {
						// On success the expanded playlist replaces the current one and its id is
						// broadcast. An optional save follows, which moves the status on to SAVED
						// or ERROR_SAVING and sends its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						if (saveAfterExpansion) {
							savePlaylist(playlist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, prototypeId);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled. The cancel intent itself still reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (this.playlistFile != null) {
				playlistFile.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			this.stopSelf();
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// A new loader on each call replaces the field, so a cancel targets the current read.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isInvalid()) {
					// Age is measured from just before the read. For example, with the default
					// one-day limit, a file modified two days ago gives an age of 172800000 ms,
					// which is over 86400000, so the status is STALE and null is returned. A
					// negative age, from a timestamp in the future, also counts as stale.
					long ageMillisecs = now-playlistFile.lastModified;
					
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set here as well because the expand-then-save path reaches this method without
			// ACTION_SAVE having set SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}					

		// Covers both rejected arguments and a failed write, so every unsuccessful call ends in
		// ERROR_SAVING plus an error broadcast.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// store status in shared preferences
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {				
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();				
			}
		}
	}
	
	/**
	 * Each caller sets the status first, so EXTRA_STATUS carries the specific failure or cancel
	 * state. The filename and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}		
}
