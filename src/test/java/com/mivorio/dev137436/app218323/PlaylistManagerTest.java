/*
 * Tests the per-screen playlist managers, the IntentServices named Radio73000_, Radio73001_,
 * Radio73002_ and Radio21461_PlaylistManager. Each receives EXPAND, SAVE, LOAD and CANCEL intents
 * whose action names start with its screen name. Robolectric builds the service and runs
 * onHandleIntent synchronously. Each manager reports through a status read with getStatus or
 * readStatus, a current playlist held statically per class, and broadcasts that the shadow
 * application records in order. Tests set or clear the current playlist before acting because that
 * static value is the input to EXPAND and SAVE.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String P = "com.mivorio.dev137436.app218323.";
	/**
	 * Extra names are shared by every screen: they use the fixed PlaylistManager prefix, not the
	 * screen name.
	 */
	static final String X = P + "PlaylistManager.extra.";

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	static Intent intent(String screen, String action, String filename) {
		// Actions do include the screen, for example "…Radio73001.PlaylistManager.action.LOAD", so
		// each manager only sees its own actions.
		return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", filename);
	}

	static <T extends IntentService> T run(Class<T> service, Intent intent) {
		// create then handleIntent runs one onHandleIntent on this thread before returning the
		// service.
		return Robolectric.buildIntentService(service, intent).create().handleIntent().get();
	}

	/** The last broadcast sent, which must have this action. */
	Intent lastBroadcast(String screen, String name) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Fails with an index error if no broadcast was sent at all.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(P + screen + ".PlaylistManager.broadcast." + name, last.getAction());
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		return last;
	}

	Intent broadcast(String screen, String name) {
		// Returns the earliest matching broadcast, which is used for one that is followed by
		// others, such as PLAYLIST_EXPANDED before PLAYLIST_SAVED.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((P + screen + ".PlaylistManager.broadcast." + name).equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/** EXPAND from the screen's skeleton, saved; then LOAD brings the screen's list back from the file. */
	@Test
	public void expandSavesAndFreshLoadReadsItBack() {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.path = PlaylistTest.PATH_73001;
		skeleton.folderType = Playlist.FolderType.AUTOMATIC;
		skeleton.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		skeleton.repeatMode = Playlist.RepeatMode.OFF;
		skeleton.ownerClassName = P + "Radio73001";
		// The skeleton has a path and modes but no tracks; EXPAND fills it from the resource
		// arrays and must keep these settings.
		Radio73001_PlaylistManager.setCurrentPlaylist(skeleton.build());

		Intent expand = intent("Radio73001", "EXPAND", "Radio73001_playlist.json")
				.putExtra(X + "FILES_RES_ID", R.array.Radio73001_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Radio73001_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio73001_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio73001_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		// With SAVE_AFTER_EXPANDING set, one EXPAND both expands and writes the file, so the final
		// status is SAVED, not merely expanded.
		run(Radio73001_PlaylistManager.class, expand);

		assertEquals(PlaylistStatus.SAVED, Radio73001_PlaylistManager.getStatus(app));
		// The expanded broadcast reports the playlist id, and the test expects it to equal the
		// folder path.
		assertEquals(PlaylistTest.PATH_73001, broadcast("Radio73001", "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("Radio73001_playlist.json", lastBroadcast("Radio73001", "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
		Playlist expanded = Radio73001_PlaylistManager.getCurrentPlaylist();
		assertEquals(5, expanded.size());
		assertEquals(PlaylistTest.PATH_73001, expanded.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
		assertEquals(P + "Radio73001", expanded.ownerClassName);

		// Clearing the current playlist proves that the loaded list comes from the file.
		Radio73001_PlaylistManager.setCurrentPlaylist(null);
		run(Radio73001_PlaylistManager.class,
				intent("Radio73001", "LOAD", "Radio73001_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(PlaylistStatus.FRESH, Radio73001_PlaylistManager.getStatus(app));
		assertEquals("Radio73001_playlist.json", lastBroadcast("Radio73001", "PLAYLIST_LOADED").getStringExtra(X + "FILENAME"));
		Playlist loaded = Radio73001_PlaylistManager.getCurrentPlaylist();
		PlaylistTest.assertSameTracks(expanded, loaded);
		assertEquals("jingles/jingle_2.wav", loaded.getUri(4));
		assertEquals(PlaylistTest.PATH_73001, loaded.folder);
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		// A Radio73001 playlist saved by the Radio73000 manager: SAVE writes whatever list is
		// current, whichever screen built it.
		Playlist list = PlaylistTest.build73001(app);
		Radio73000_PlaylistManager.setCurrentPlaylist(list);
		run(Radio73000_PlaylistManager.class, intent("Radio73000", "SAVE", "Radio73000_playlist.json"));

		assertEquals(PlaylistStatus.SAVED, Radio73000_PlaylistManager.getStatus(app));
		assertEquals("Radio73000_playlist.json", lastBroadcast("Radio73000", "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "Radio73000_playlist.json");
		PlaylistTest.assertSameTracks(list, loader.toPlaylist(app));
	}

	@Test
	public void expandWithoutSkeletonIsAnError() {
		Radio73000_PlaylistManager.setCurrentPlaylist(null);
		// No current playlist means there is no skeleton to expand, so EXPAND ends in
		// ERROR_EXPANDING with an ERROR broadcast.
		run(Radio73000_PlaylistManager.class, intent("Radio73000", "EXPAND", "Radio73000_playlist.json"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio73000_PlaylistManager.getStatus(app));
		assertEquals("ERROR_EXPANDING", lastBroadcast("Radio73000", "ERROR").getStringExtra(X + "STATUS"));
	}

	@Test
	public void staleFileIsNotLoaded() throws Exception {
		new Playlist.PlaylistLoader(PlaylistTest.build21461(app)).save(app, "Radio21461_playlist.json");
		// The file is dated 90000000 ms (25 hours) back, one hour past the 24-hour limit below, so
		// LOAD reports STALE and sets no playlist.
		app.getFileStreamPath("Radio21461_playlist.json").setLastModified(System.currentTimeMillis() - 90000000L);
		Radio21461_PlaylistManager.setCurrentPlaylist(null);
		run(Radio21461_PlaylistManager.class,
				intent("Radio21461", "LOAD", "Radio21461_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));

		assertEquals(PlaylistStatus.STALE, Radio21461_PlaylistManager.getStatus(app));
		assertEquals("STALE", lastBroadcast("Radio21461", "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertNull(Radio21461_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void unreadableFileIsALoadError() throws Exception {
		// The item's type "TAPE" is one the loader cannot read, so LOAD ends in ERROR_LOADING
		// rather than NOT_FOUND.
		PlaylistTest.write(app, "Radio73000_playlist.json", "{\"items\": [ {\"type\": \"TAPE\"} ]}");
		run(Radio73000_PlaylistManager.class, intent("Radio73000", "LOAD", "Radio73000_playlist.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Radio73000_PlaylistManager.getStatus(app));
		assertEquals("ERROR_LOADING", lastBroadcast("Radio73000", "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	@Test
	public void missingFileIsNotFound() {
		run(Radio73002_PlaylistManager.class, intent("Radio73002", "LOAD", "Radio73002_playlist.json"));
		// Read here through readStatus, not getStatus, after a LOAD of a file that was never
		// written.
		assertEquals(PlaylistStatus.NOT_FOUND, Radio73002_PlaylistManager.readStatus(app));
		assertEquals("NOT_FOUND", lastBroadcast("Radio73002", "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	/** CANCEL arrives through onStartCommand; the load and the expand queued behind it end cancelled. */
	@Test
	public void cancelStopsTheQueuedLoadAndExpand() throws Exception {
		new Playlist.PlaylistLoader(PlaylistTest.build21461(app)).save(app, "Radio21461_playlist.json");
		Playlist before = PlaylistTest.build21461(app);
		Radio21461_PlaylistManager.setCurrentPlaylist(before);
		Intent cancel = new Intent(P + "Radio21461.PlaylistManager.action.CANCEL");
		// Built without handleIntent so CANCEL goes through onStartCommand first, ahead of the
		// work handled below.
		Radio21461_PlaylistManager manager = Robolectric.buildIntentService(Radio21461_PlaylistManager.class, cancel)
				.create().get();
		manager.onStartCommand(cancel, 0, 1);
		// Called directly to act as the next queued intent; it must end cancelled and leave the
		// earlier playlist instance in place.
		manager.onHandleIntent(intent("Radio21461", "LOAD", "Radio21461_playlist.json"));

		assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio21461_PlaylistManager.getStatus(app));
		assertEquals("CANCELLED_LOADING", lastBroadcast("Radio21461", "ERROR").getStringExtra(X + "STATUS"));
		assertSame(before, Radio21461_PlaylistManager.getCurrentPlaylist());
		// Cancelling also makes the service stop itself.
		assertTrue(shadowOf(manager).isStoppedBySelf());

		int sent = shadowOf(app).getBroadcastIntents().size();
		// The cancel still applies to the next queued intent, and exactly one ERROR broadcast is
		// added.
		manager.onHandleIntent(intent("Radio21461", "EXPAND", "Radio21461_playlist.json"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio21461_PlaylistManager.getStatus(app));
		assertEquals("CANCELLED_EXPANDING", lastBroadcast("Radio21461", "ERROR").getStringExtra(X + "STATUS"));
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
	}
}
