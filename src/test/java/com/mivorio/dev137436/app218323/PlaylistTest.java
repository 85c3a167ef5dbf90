/*
 * Tests Playlist. It covers building from the shipped resource arrays and rejecting bad rows. It
 * also covers saving to and loading from a private file, passing an AudioItem through a Parcel,
 * and the next/previous rules under each repeat and shuffle mode. The build73001, build21461,
 * assertSameTracks and write helpers are static so PlaylistManagerTest can reuse them. build73001
 * gives five tracks with shuffle and repeat-all; build21461 gives three tracks with the default
 * modes.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	static final String PATH_73001 = "Radio73001/radio_playlist_218323_137436_73001";

	static Playlist build73001(Context c) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(c);
		e.path = PATH_73001;
		// addTracks returns the expander on which the modes are then set; the modes go on that
		// returned object, not on `e`.
		Playlist.PlaylistExpander tracks = e.addTracks(c, R.array.Radio73001_track_files, R.array.Radio73001_track_titles,
				R.array.Radio73001_track_descriptions, R.array.Radio73001_track_types);
		tracks.folderType = Playlist.FolderType.AUTOMATIC;
		tracks.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		tracks.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		tracks.ownerClassName = "com.mivorio.dev137436.app218323.Radio73001";
		return tracks.build();
	}

	/** Same source and the same tracks in the same order. */
	static void assertSameTracks(Playlist expected, Playlist actual) {
		// Checks the playlist identity first, then each item pairwise by index, so a reordering
		// fails.
		assertTrue(actual.isSamePlaylist(expected));
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertTrue(AudioItem.areSame(expected.getItem(i), actual.getItem(i)));
		}
	}

	static Playlist build21461(Context c) {
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(c);
		e.path = "Radio21461/radio_playlist_218323_137436_21461";
		return e.addTracks(c, R.array.Radio21461_track_files, R.array.Radio21461_track_titles,
				R.array.Radio21461_track_descriptions, R.array.Radio21461_track_types).build();
	}

	@Test
	public void expandableFromShippedArrays() {
		Context c = RuntimeEnvironment.getApplication();
		assertTrue(Playlist.isExpandable(c, R.array.Radio73000_track_types, R.array.Radio73000_track_files));
		assertTrue(Playlist.isExpandable(c, R.array.Radio73001_track_types, R.array.Radio73001_track_files));
		// The Radio21461 arrays cannot be expanded, while the other two screens' arrays can.
		assertFalse(Playlist.isExpandable(c, R.array.Radio21461_track_types, R.array.Radio21461_track_files));

		// The folder row lists its asset sub-folder; every asset opens under folder + "/" + uri.
		Playlist p = build73001(c);
		assertEquals(5, p.size());
		assertEquals("jingles/jingle_1.wav", p.getUri(3));
		assertTrue(p.getItem(1).type.isLiveStream());
		assertTrue(p.getItem(2).isDownloadable());
		for (int i = 0; i < p.size(); i++) {
			if (p.getItem(i).isAsset()) {
				try {
					// Opening every asset item under folder + "/" + uri proves the expanded paths
					// match files the app ships.
					c.getAssets().open(p.folder + "/" + p.getUri(i)).close();
				} catch (IOException ex) {
					fail(p.getUri(i));
				}
			}
		}
	}

	@Test
	public void expansionFailsOnBadRows() {
		Context c = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(c);
		e.path = PATH_73001;
		// An unknown type code ("video") makes build return null rather than a partial playlist.
		assertNull(e.expand(new String[] { "a" }, new String[] { "A" }, new String[] { "" }, new String[] { "video" }).build());
		e = new Playlist.PlaylistExpander(c);
		e.path = PATH_73001;
		// A "folder" row naming a sub-folder that does not exist also makes build return null.
		assertNull(e.expand(new String[] { "nothing" }, new String[] { "N" }, new String[] { "" }, new String[] { "folder" }).build());
	}

	@Test
	public void fileRoundTrip() throws IOException {
		Context c = RuntimeEnvironment.getApplication();
		Playlist p = build73001(c);
		p.getItem(0).artist = "Artist";
		p.getItem(0).genres = "Tones";
		// The current index is saved too; the loaded copy must come back at index 3.
		p.setCurrentIndex(3);
		new Playlist.PlaylistLoader(p).save(c, "t.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(c, "t.json");
		// The loader records the file's own modification time, which the manager's age check
		// compares against its limit.
		assertEquals(c.getFileStreamPath("t.json").lastModified(), loader.lastModified);
		Playlist q = loader.toPlaylist(c);
		assertSameTracks(p, q);
		assertEquals(p.id, q.id);
		assertEquals(p.name, q.name);
		assertEquals(PATH_73001, q.folder);
		assertEquals(Playlist.FolderType.AUTOMATIC, q.folderType);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(p.ownerClassName, q.ownerClassName);
		assertEquals(3, q.getCurrentIndex());
		assertEquals("Artist", q.getItem(0).artist);
		assertEquals("Tones", q.getItem(0).genres);
		// An unset field stays null after the round trip rather than turning into an empty string.
		assertNull(q.getItem(0).album);
		assertEquals(AudioItem.Type.REMOTE, q.getItem(2).type);

		// An item also travels through a Parcel (intents, saved state).
		Parcel parcel = Parcel.obtain();
		q.getItem(0).writeToParcel(parcel, 0);
		// Rewinding to 0 is required; otherwise reading would start after the written data.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(back.isSameAs(q.getItem(0)));
		assertEquals("Artist", back.artist);
		assertFalse(back.isSameAs(AudioItem.empty()));
	}

	@Test
	public void loadTellsMissingBrokenAndInvalidApart() throws IOException {
		Context c = RuntimeEnvironment.getApplication();
		try {
			// A missing file throws FileNotFoundException itself.
			new Playlist.PlaylistLoader().load(c, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		write(c, "bad.json", "not json");
		try {
			new Playlist.PlaylistLoader().load(c, "bad.json");
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException expected) {
		}
		write(c, "other.json", "{\"id\":\"x\"}");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(c, "other.json");
		// Valid JSON without the expected content loads without throwing but is flagged as
		// invalid.
		assertTrue(loader.isInvalid());
	}

	static void write(Context c, String name, String text) throws IOException {
		// Mode 0 is the private mode and replaces any existing file with this text.
		try (FileOutputStream out = c.openFileOutput(name, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void nextAndPreviousFollowRepeat() {
		Playlist p = build21461(RuntimeEnvironment.getApplication());
		assertFalse(p.previous());
		// A new playlist has no current track: previous fails, and the first next lands on index
		// 0.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		p.next(Playlist.AdvanceReason.MANUAL);
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, p.getCurrentIndex());
		// With repeat off, a completed last track does not advance and the index stays at 2.
		assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays index 2 on completion, but a manual next at the end still returns
		// false.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: from 2, next gives 0, then previous gives 2, then 1.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceThenWraps() {
		Playlist p = build73001(RuntimeEnvironment.getApplication());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(2);
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(2);
		// Starting from 2, four manual nexts each reach an unseen index, so all five tracks are
		// visited once.
		for (int i = 0; i < 4; i++) {
			assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
			assertTrue(seen.add(p.getCurrentIndex()));
		}
		int last = p.getCurrentIndex();
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		// Going back and then forward again returns to the same track, so shuffle replays its
		// order instead of drawing a new one.
		assertTrue(p.previous());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(last, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		// With repeat all, the shuffle continues past the end and moves to a track other than the
		// last one.
		assertTrue(p.getCurrentIndex() != last);
	}
}
