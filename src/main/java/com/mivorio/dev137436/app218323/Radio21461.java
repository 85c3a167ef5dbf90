/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * driven by a bound AudioService that does the playback. The playlist comes from
 * Radio21461_PlaylistManager. It is either loaded from a saved JSON file or expanded from resource
 * arrays, requested through startService intents and answered by broadcasts that
 * PlaylistManagerReceiver installs and hands to the service. AudioServiceReceiver updates the
 * title, time, seek bar and buttons from service broadcasts, but only while the service holds this
 * screen's playlist. Row context menus lead to ringtone setting (after write-settings and storage
 * permission), sharing, cache actions and a track-info dialog filled by background lookups.
 * onStart binds and registers receivers; onStop unbinds, unregisters and saves the playlist.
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

public class Radio21461 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.NavHelper parentChecker = new MivorioActivity.NavHelper();
	/**
	 * Swatch color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	/**
	 * Null until the bind completes and again after onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop; its background loop checks isCancelled on each item.
	 */
	private CacheScanTask cacheTask;
	/**
	 * Inflated by onCreateDialog(2). fillTrackInfoDialog fills it, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved and restored with the screen so a recreated dialog
	 * scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the info dialog's sections. An empty or null value hides that section. All of
	 * them are saved in onSaveInstanceState and read back in onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog (id 3) is in use. Saved
	 * as "GettingTrackInfo" so a recreated screen can restart the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancellable trackInfoTask;
	/**
	 * A live-stream uri equal to this skips the metadata lookup and shows empty listener stats. It
	 * is volatile, so a write from another thread is seen here. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list needs expanding. It decides between loading and building
	 * in onCreate, saving in onStop and re-expanding or reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track plays once both the service and the adapter are ready, and the
	 * flag is then cleared so this happens once.
	 */
	private boolean refreshOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean savingState;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built or when the refresh item was removed. showRefreshAction
	 * then records the request in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner requested before the menu existed; onCreateOptionsMenu applies it once the item is
	 * available.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set from playlistExpandable and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. It may be replaced by the service's own instance when the two are
	 * the same playlist, so both then share one current index and state.
	 */
	private Playlist playlist;
	private CacheStateListener cacheObserver;
	/**
	 * Views found lazily with findViewById and cached. seekBar and trackTitleView are dropped in
	 * onStop so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means no theme color has been chosen; onCreate replaces it with the default index, which
	 * the share fallback uses to look up a name.
	 */
	int themeColor = -1;
	/**
	 * -1 in both means no request is pending. A type of 1, 2 or 3 selects ringtone, notification
	 * or alarm, and the value is the playlist row index.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text instead of queueing a second toast.
	 */
	private Toast toast = null;
	/**
	 * ARGB tint for the control icons and text, used until applyThemeColor replaces it.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int secondaryControlColor = 0xDFFFFFFF;
	/**
	 * Bound is set on connect. Binding is set from bindService until onStop, which lets onStart
	 * and playTrack avoid binding twice and lets onStop unbind a bind that has not completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates one context-menu entry and its action; all start false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	/**
	 * Flipped on each blink tick. It decides whether the next tick shows or hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the looper of the thread that creates the activity; lookup callbacks post dialog
	 * work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at creation.
	 */
	private int displayRotation = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service reference, and it can still come back null, which is
			// why the later checks test audioService.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			// Refreshes the controls right away; the blink below restarts only if the service is
			// already paused on this playlist.
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
				blinkTimer.start();
			}
			// If the service holds a non-empty playlist that is the same as ours, this screen
			// adopts the service's instance. If the service has none or an empty one, it gets
			// ours. A different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Sharing the service's instance keeps the row highlight and current index
						// in step with playback.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// refreshOnStart is consumed here if the adapter was ready before the service.
				if (refreshOnStart) {
					playTrack(0);
					refreshOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			// Points the cache service at this screen's own cache file as soon as it connects.
			cacheService.switchCache("Radio21461_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};
	// Blinks the elapsed time while playback is paused.
	private PeriodicTask blinkTimer = new PeriodicTask(new Runnable() {
		@Override
		public final void run() {
			// The tick does nothing until the time view has been looked up. Starting with
			// blinkVisible false, the first tick hides the time and the second shows it.
			if (timeCurrentView != null) {
				// INVISIBLE keeps the view's space, so the controls do not shift while the
				// time blinks.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms while the service
	 * is playing. When playback stops or pauses it is not reposted, so the loop ends by itself. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio21461.this.progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(Radio21461.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cache entries with the playlist and the player. It marks completed entries as
	 * incomplete when caching is off or the file is gone, queues downloads for QUEUED items when
	 * auto download is on, resets stale PLAYING or STREAMING marks to STOPPED and marks the
	 * current item from the player state. It returns whether anything changed so onPostExecute can
	 * refresh the rows.
	 */
	final class CacheScanTask extends AsyncTask {
		/**
		 * Must be set before execute; the background work reads the playlist and both services
		 * through it.
		 */
		Radio21461 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item stands in so
					// isSameAs can still be called on every row.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					// isCancelled is checked on every item, so cancelling from onStop ends the
					// scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A completed entry stays completed only if caching is enabled and
								// its file exists. For example, with caching disabled, a completed
								// entry is marked incomplete even though its file is still on
								// disk.
								if (cacheItem.completed && !(cacheEnabled && owner.isCachedFilePresent(uri))) {
									owner.cacheService.setCompleted(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED items are only started when they are downloadable and not
								// live streams. Otherwise the else branch clears stale marks: an
								// item still marked STREAMING after the service moved to another
								// track becomes STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's mark follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves the mark
							// unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player, only the completed-file check runs.
					int count = owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).completed && !(cacheEnabled && owner.isCachedFilePresent(uri))) {
								owner.cacheService.setCompleted(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the rows alone even if it finished its scan.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Installs the playlist the manager broadcasts. It falls back to expanding from resources when
	 * no saved list loaded, and turns off the refresh spinner when an expansion finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares against the old playlist.
				// It is true when the service exists and holds either no playlist or the same one
				// as before. For example, if the service is playing another screen's list, it
				// stays false and that list is not replaced.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Each installed playlist starts with repeat OFF; shuffle comes from the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist currentPlaylist = Radio21461_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					// Asks the manager to write the installed list to "Radio21461_playlist.json".
					savePlaylistToFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Restarts the time blink when the newly installed list is the one the service
					// holds while paused.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
						blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list, or it was too old: rebuild from the resource arrays.
				refreshPlaylistFromResources();
			} else if ("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist currentPlaylist = Radio21461_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.STATUS");
					if (status != null) {
						switch (PlaylistStatus.valueOf(status)) {
							case ERROR_EXPANDING:
								hideRefreshAction();
								return;
							default:
								return;
						}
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String stringExtra;
			String action = intent.getAction();
			// All broadcasts are ignored unless the service holds this screen's playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev137436.app218323.broadcast.STATE_CHANGED".equals(action)) {
					stringExtra = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.STATE");
					// The STATE extra must be a PlayerState name; valueOf throws on null or on an
					// unknown name.
					switch (AudioService.PlayerState.valueOf(stringExtra)) {
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (!(timeCurrentView == null || blinkTimer == null)) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// On stop the title is cleared, unless there is no status yet or it
							// already shows the no_track text.
							if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (!(timeCurrentView == null || blinkTimer == null)) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						// updatePlaybackUi restarts the once-a-second progress loop for the new
						// playback.
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (!(timeCurrentView == null || blinkTimer == null)) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// The progress loop stops by itself because the service is no longer
						// playing, and the blink marks the pause.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					// Rows are refreshed after every state change so their play and pause marks
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app218323.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra counts as 0, so the time shows "0:00".
						int position = intent.getIntExtra("com.mivorio.dev137436.app218323.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
						return;
					}
					setTimeText(TimeFormat.format(intent.getIntExtra("com.mivorio.dev137436.app218323.extra.SEEK_POSITION", 0)));
				} else if ("com.mivorio.dev137436.app218323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					stringExtra = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. A non-empty text that arrives while
					// the service is stopped blanks the title instead, as long as a status is
					// already shown and it is not no_track.
					if (stringExtra == null || stringExtra.length() == 0) {
						stringExtra = getString(R.string.no_track);
					} else if (!(audioService == null || audioService.getState() != AudioService.PlayerState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
						stringExtra = "";
					}
					setTrackTitle(stringExtra);
				} else if ("com.mivorio.dev137436.app218323.broadcast.TRACK_CHANGED".equals(action)) {
				} else {
					if ("com.mivorio.dev137436.app218323.broadcast.ERROR".equals(action)) {
						stringExtra = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.ERROR_MESSAGE");
						if (stringExtra != null) {
							setTrackTitle(stringExtra);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the share text "title (artist, album, year)" inside the listening_to string, leaving
	 * out empty parts, and appends the uri for remote items. For example, title "Song", artist
	 * "Band", year "1999" and no album gives "Song (Band, 1999)". An item with no title uses its
	 * uri alone, without the parenthesis. A null item formats an empty string.
	 */
	private String describeItem(AudioItem audioItem) {
		boolean hasYear = false;
		String text = "";
		if (audioItem != null) {
			text = audioItem.title;
			if (text == null || text.length() <= 0) {
				String uri = audioItem.uri;
				text = (uri == null || uri.length() <= 0) ? "" : audioItem.uri;
			} else {
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				if (audioItem.year != null && audioItem.year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + audioItem.artist;
						if (hasAlbum) {
							text = text + ", " + audioItem.album;
						}
						if (hasYear) {
							text = text + ", " + audioItem.year;
						}
					} else if (hasAlbum) {
						text = text + audioItem.album;
						if (hasYear) {
							text = text + ", " + audioItem.year;
						}
					} else if (hasYear) {
						text = text + audioItem.year;
					}
					text = text + ")";
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request first so the permission result or dialog can finish it. The request type
	 * doubles as the permission request code, so onRequestPermissionsResult gets 1, 2 or 3 back.
	 */
	private void handleStoragePermission(int requestType, int itemIndex) {
		this.pendingRequestType = requestType;
		this.pendingRequestValue = itemIndex;
		// Any result other than PERMISSION_GRANTED starts a request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// True when the user denied the permission before, so a reason is shown first; OK then
			// requests it with the stored type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// Any button but BUTTON_POSITIVE, or cancelling, drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio21461.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio21461.this.pendingRequestType);
								return;
							default:
								Radio21461.this.pendingRequestType = -1;
								Radio21461.this.pendingRequestValue = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio21461.this.pendingRequestType = -1;
						Radio21461.this.pendingRequestValue = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Already granted: applies the sound now. A type other than 1, 2 or 3 does nothing,
			// and the pending request is cleared either way.
			switch (requestType) {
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
			this.pendingRequestType = -1;
			this.pendingRequestValue = -1;
		}
	}

	/**
	 * Callers pass DAY_IN_MILLIS (24 hours) normally, and 0 when a track-info dialog is being
	 * restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles. A saved list older than the given age is treated as not
		// loaded.
		Intent intent = new Intent("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.action.LOAD", null, this, Radio21461_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", "Radio21461_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives lookup results. It clears the pending lookup and then posts the dialog work to the
	 * handler, which removes the progress dialog (id 3) and shows the info dialog (id 2).
	 */
	void showTrackInfo(final AudioItem audioItem, final ListenerStats shoutcastInfo) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio21461.this.removeDialog(3);
					// The ListenerStats.empty() instance, compared by identity, means no stats, so
					// only the item title is shown.
					if (shoutcastInfo == null || shoutcastInfo == ListenerStats.empty()) {
						Radio21461.this.trackInfoTitle = audioItem.title;
						Radio21461.this.trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title goes below the item title after a blank line:
						// "Station", a line separator twice, then "Tune".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							Radio21461.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						} else {
							Radio21461.this.trackInfoTitle = audioItem.title;
						}
						// A non-zero status shows as online. The lines below give current and
						// unique listeners, peak, maximum and bitrate, one per line.
						Radio21461.this.trackInfoShoutcast = ((shoutcastInfo.status != 0 ? Radio21461.this.getString(R.string.metadata_status_online) : Radio21461.this.getString(R.string.metadata_status_offline)) + lineSeparator + Radio21461.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + Radio21461.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + Radio21461.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + Radio21461.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
					}
					// Artist, album and year are cleared so their sections stay hidden in the
					// dialog.
					Radio21461.this.trackInfoArtist = "";
					Radio21461.this.trackInfoAlbum = "";
					Radio21461.this.trackInfoYear = "";
					Radio21461.this.trackInfoDescription = audioItem.description;
					Radio21461.this.trackInfoScrollY = 0;
					Radio21461.this.showingTrackInfo = true;
					Radio21461.this.showDialog(2);
				}
			});
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's (they may be one object) and
	 * stores it under "PLAYLIST_MODE", where getPlaylistMode reads it back. A null or empty
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getPlaylistMode call sees the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the value
	 * is stored under "REPEAT_MODE". Loaded and expanded playlists still start with repeat OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button id; backing out
		// goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing on this playlist. GONE and VISIBLE keep
	 * exactly one of the two buttons in the slot.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFilePresent(String uri) {
		// False when the cache service is not bound or the uri is null or empty; otherwise true
		// only if the file exists at the cache service's path for that uri.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private boolean isNewErrorHtml(String uri) {
		// A null uri counts as not new, so no lookup starts for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Asks for the system write-settings permission. OK opens the system screen for this package
	 * with request code 50, and onActivityResult then continues with the storage permission using
	 * the stored type and index.
	 */
	private void requestWriteSettings(int requestType, int itemIndex) {
		this.pendingRequestType = requestType;
		this.pendingRequestValue = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app218323"));
						Radio21461.this.startActivityForResult(intent, 50);
						return;
					}
					default:
						Radio21461.this.pendingRequestType = -1;
						Radio21461.this.pendingRequestValue = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Radio21461.this.pendingRequestType = -1;
				Radio21461.this.pendingRequestValue = -1;
			}
		});
	}

	// Hands the freshly loaded playlist to the service, keeping its current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// When the service playlist differs from ours by matches, it is replaced only if
				// it is the same playlist as the new one. The new list then takes over the current
				// track. The service's own index is used when its item is still the one playing;
				// otherwise the playing item is searched for in the new list, by item and then by
				// uri. For example, a track at index 4 found at index 2 in the new list makes
				// index 2 current.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 from both searches is not a valid index, so the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the rows show the right play or pause mark at
				// once.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created once with empty text, then given new text on each call.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int color) {
		// -1 means take the text color of the toolbar theme. If the theme attribute does not
		// resolve, the current control color is kept.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			this.controlColor = color;
		}
		secondaryControlColor = this.controlColor;
		// The secondary color falls back to the main control color when the toolbar theme cannot
		// be resolved.
		int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.controlColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps each icon's shape and replaces its color with the tint.
			playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.controlColor);
		}
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.controlColor);
		}
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, item not
	 * a live stream, and a cellular phone for TYPE_RINGTONE. Each failure shows its own toast.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the copy and setting; it reports through the
						// RINGTONE_SET and ERROR broadcasts registered in onStart.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app218323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		// Looked up once and cached; if the layout has no such view, the text is dropped silently.
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is stored even when nothing plays, so the list shows the chosen row as
			// current.
			playlist.setCurrentIndex(index);
		}
		// Nothing happens unless the adapter has an item at this index and a service is bound. The
		// cast assumes the adapter is always a PlaylistAdapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app218323.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updatePlaybackUi set the title again for the
			// new track.
			trackTitleView = null;
			// If no bind is in progress, the same play intent is used to bind; onServiceConnected
			// then refreshes the controls. Otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String text) {
		// Stored before the view lookup, so the text survives even when the view is missing and is
		// saved with the instance state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are valid. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void refreshPlaylistFromResources() {
		// Uses the application context, so the request does not hold on to this activity.
		Intent intent = new Intent("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio21461_PlaylistManager.class);
		// Gives the manager a playlist with path, folder type, modes and owner but no tracks added
		// here, together with the resource ids of the four track arrays. The manager answers with
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio21461/radio_playlist_218323_137436_21461";
		expander.folderType = Playlist.FolderType.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio21461_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILES_RES_ID", R.array.Radio21461_track_files);
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio21461_track_titles);
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio21461_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio21461_track_types);
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", "Radio21461_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		showRefreshAction();
	}

	private void setupPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only hand it the new playlist so the list
			// keeps its layout manager and listeners.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio21461));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Restores the scroll position saved by savePlaylistState under "listIndex", 0 if
				// none was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshOnStart && playlist != null && audioService != null) {
				boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
				// Evaluated as stopped, or paused on a different playlist; only then does the
				// first track start. refreshOnStart is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
					playTrack(0);
				}
				refreshOnStart = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored mode name wins. valueOf throws IllegalArgumentException if the stored string is
		// not a ShuffleMode name. Without one, the mode comes from this playlist, then from the
		// service, else SEQUENTIAL.
		String stored = getSharedPreferences("com.mivorio.dev137436.app218323.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * NO_POSITION means no row is fully visible, which is stored as 0 so the restored scroll stays in
	 * range.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			// getPreferences is a file private to this activity; setupPlaylistAdapter reads
			// "listIndex" back from it.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a playlist that isSamePlaylist with this one, whatever
		// its playback state, including stopped or paused.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so it counts as granted.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A device without a TelephonyManager counts as having a phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			// With the menu ready the spinner shows at once; otherwise the flag makes
			// onCreateOptionsMenu show it later.
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also drops any spinner request still waiting for the menu.
		progressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist, so controls for another screen's
		// playback stay untouched.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isTrackLoaded()) {
				// The title is only set while no title view is cached; after that, broadcasts and
				// setTrackTitle keep it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Starts the once-a-second progress loop, which stops itself when playback
					// ends.
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.action.SAVE", null, this, Radio21461_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218323.PlaylistManager.extra.FILENAME", "Radio21461_playlist.json");
		// The current playlist is handed to the manager before the SAVE intent is sent, so the
		// manager saves this list.
		Radio21461_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onRowClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int position) {
		// The menu group id names the action and the item id carries the row position;
		// onContextItemSelected decodes both. Ringtone also needs a cellular phone, and every
		// other entry needs its own enable flag.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio21461_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 50 is the return from the write-settings screen. If writing is now allowed and a
		// request is still pending, it continues into the storage-permission step. Otherwise the
		// pending request is dropped. Every code still reaches the superclass.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (!(this.pendingRequestType == -1 || this.pendingRequestValue == -1)) {
						handleStoragePermission(this.pendingRequestType, this.pendingRequestValue);
					}
				} else {
					this.pendingRequestType = -1;
					this.pendingRequestValue = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play always hands this playlist to the service first and plays its current index, or
			// index 0 when there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app218323.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app218323.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service holds this playlist, previous and next are sent to the
				// service. Otherwise only the list's cursor moves and the rows are refreshed,
				// without playing anything.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					return;
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist it starts
				// from OFF, so it moves to ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		// An item id of -1 carries no row, so the superclass handles it. Unknown groups also go to
		// the superclass. Known groups are reported as handled even when their enable flag is off.
		if (itemId != -1) {
			switch (item.getGroupId()) {
				// Groups 1, 2 and 3 need write-settings permission first. With it they go straight
				// to the storage-permission step; without it they ask for it, and onActivityResult
				// resumes later.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(1, itemId);
							break;
						}
						requestWriteSettings(1, itemId);
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, itemId);
							break;
						}
						requestWriteSettings(2, itemId);
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, itemId);
							break;
						}
						requestWriteSettings(3, itemId);
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String description = describeItem(audioItem);
								// The text falls back to listening_to with the theme color's name
								// when the description is empty.
								String shareText = description.length() == 0 ? getString(R.string.listening_to, ThemeColors.getName(this, themeColor)) : description;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// The pending item is set before showDialog(3), because
							// onPrepareDialog reads it to start the lookup.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Groups 11 and 12 download only items that are downloadable and not
							// live streams, with autoplay on for 11 and off for 12. When the cache
							// service is not bound, the request goes to AudioCacheService as an
							// intent instead.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; otherwise nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					break;
				case 15:
					playTrack(itemId);
					break;
				case 16:
					// Pause (16) and stop (17) act only when the row is the service's current item
					// on this playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						// Resets a row's cached progress to 0, stopping playback first if the row
						// is the one playing. Without a cache service, only that stop happens.
						// Rows are redrawn only if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								// With the cache service bound the file is deleted directly;
								// otherwise a DELETE intent is sent to AudioCacheService.
								cacheService.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev137436.app218323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Radio21461_activity_title);
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the id of the inflated layout's root instead of overwriting it.
			viewStub.setInflatedId(View.NO_ID);
			// A stub that inflates nothing is hidden so it takes no space.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when rows change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = ThemeColors.getDefaultIndex(this);
		}
		boolean restoringTrackInfo = false;
		// Restores dialog, status and menu state saved by onSaveInstanceState; the keys must match
		// exactly, including "LastBad7Html".
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			// Either flag means the track-info flow was active before recreation.
			restoringTrackInfo = this.showingTrackInfo || this.pendingTrackInfoItem != null;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		this.refreshOnStart = false;
		// With the manager idle, an expandable list is loaded from the saved file. Otherwise the
		// playlist is built here from the resource arrays. The max age is 0 when restoring a
		// track-info dialog. While the manager is still loading or expanding, the result arrives
		// later through PlaylistManagerReceiver.
		if (!Radio21461_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio21461_track_types, R.array.Radio21461_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio21461/radio_playlist_218323_137436_21461";
				expander.addTracks(this, R.array.Radio21461_track_files, R.array.Radio21461_track_titles, R.array.Radio21461_track_descriptions, R.array.Radio21461_track_types);
				expander.folderType = Playlist.FolderType.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				setupPlaylistAdapter();
			}
		} else {
			// On a fresh start during a manager run, the refresh flags are worked out again; the
			// spinner shows only if an expansion is running.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio21461_track_types, R.array.Radio21461_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Radio21461_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The hardware volume keys adjust playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialogs are built once per id and reused by showDialog until removeDialog(3) discards
		// the progress dialog. Id 2 is the info dialog, and closing it by OK or cancel clears
		// showingTrackInfo so it is not restored. Id 3 is the progress dialog; cancelling it stops
		// the lookup.
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Radio21461.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio21461.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancel only acts when a lookup is running.
						if (Radio21461.this.trackInfoTask != null) {
							Radio21461.this.trackInfoTask.cancel(true);
							Radio21461.this.trackInfoTask = null;
							Radio21461.this.pendingTrackInfoItem = null;
							Radio21461.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is kept only when shareVisible is set and is then always shown as an
		// action; otherwise it is removed.
		if (this.shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefresh is set, and a spinner requested earlier is
		// applied now that the item is available.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running is cancelled so it does not report into a destroyed screen.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so setupPlaylistAdapter
				// can restore it.
				savePlaylistState();
				refreshPlaylistFromResources();
				handled = true;
				break;
			// The shuffle items return false so the superclass also gets the selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.share:
				String text = "";
				// With a track loaded, the share text is the service's now-playing text plus the
				// item's uri when remote. Otherwise the current playlist item is described. An
				// empty result falls back to the theme color's name.
				if (this.audioService != null && this.audioService.isTrackLoaded()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
					text = describeItem(this.playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getName(this, this.themeColor)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			// Repeat items are handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position, player state and current track every time the screen
		// pauses.
		savePlaylistState();
		this.savingState = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// showDialog calls this on every show, so dialog 2 is refilled and dialog 3 starts a new
		// lookup each time.
		fillTrackInfoDialog(id);
	}

	/** Clears the lookup state, as showTrackInfo does, before the helpers refill the fields. */
	static void resetTrackInfo(Radio21461 radio) {
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
	}

	/** A newly shown info dialog starts scrolled to the top. */
	static void prepareTrackInfoDialog(Radio21461 radio) {
		radio.trackInfoScrollY = 0;
	}

	/** Pushes the fields into an info dialog that is already built. */
	static void updateTrackInfoText(Radio21461 radio) {
		radio.fillTrackInfoDialog(2);
	}

	/**
	 * For id 2 it pushes the track-info fields into the shown dialog. For id 3 it starts the
	 * lookup that suits the pending item. Live streams use MetadataTask unless the uri is
	 * lastBadHtml. Assets are opened from the playlist folder, and everything else uses
	 * TrackInfoTask on its uri. With no pending item, an error task is posted instead.
	 */
	private void fillTrackInfoDialog(int id) {
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional section's heading, rule and text are hidden with GONE when its
				// text is empty, so no blank gap is left.
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
						// The description is the last section, so returning here skips only the
						// scroll restore, which is needed only when a description is shown.
						return;
					}
					return;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the dialog has laid out its text.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Radio21461.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewErrorHtml(audioItem.uri)) {
						this.pendingTrackInfoItem = audioItem;
						MetadataTask metadataTask = new MetadataTask(new Radio21461TrackListener(this, audioItem));
						this.trackInfoTask = metadataTask;
						metadataTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ListenerStats.empty());
					}
				} else {
					this.pendingTrackInfoItem = audioItem;
					Radio21461TrackInfoCallback callback = new Radio21461TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTask assetTask = new AssetTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String uri = audioItem.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// An empty or null folder means the uri is an asset path on its own.
							// For example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the lookup state is cleared and a
							// start task for the item is posted to the handler.
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Radio21461TrackStartTask(this, audioItem));
							}
						}
					} else {
						TrackInfoTask infoTask = new TrackInfoTask(callback);
						this.trackInfoTask = infoTask;
						infoTask.execute(audioItem.uri);
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Radio21461TrackErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from handleStoragePermission.
	 * The pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestType = -1;
		this.pendingRequestValue = -1;
	}

	/**
	 * Coming back to the screen, an expanded list is re-expanded and a saved one is reloaded if
	 * older than DateUtils.DAY_IN_MILLIS (24 hours).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio21461_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being kept across a configuration change; onPause resets it.
		this.savingState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The pending item is saved only while a lookup is in progress; onCreate reads it back to
		// restart the lookup.
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll is read from the live dialog only while it shows; otherwise the key is not
		// written and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * The bind and the three receivers are set up here and torn down in onStop. The null and flag
	 * checks prevent binding or registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The play mode preference is read again on every start.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The bind uses the service's START action; onServiceConnected finishes the setup once
			// the bind completes.
			Intent intent = new Intent("com.mivorio.dev137436.app218323.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app218323.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app218323.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app218323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app218323.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app218323.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app218323.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app218323.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev137436.app218323.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev137436.app218323.Radio21461.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		// Refreshes the controls in case the service is already bound; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved only while the manager is not already saving or expanding
		// it.
		if (this.playlistExpandable && !Radio21461_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinds both a completed bind and one still in progress, so a later onStart binds
		// afresh.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// The paused blink stops with the screen and starts again when the service reconnects.
		if (!(this.timeCurrentView == null || this.blinkTimer == null)) {
			this.blinkTimer.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background unchanged; the text color is applied
		// either way, with -1 falling back to the toolbar theme color.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
