/*
 * Holds a fixed, ordered set of audio tracks with a current index, and works out the play order
 * for next and previous. That order is either the plain index order or a shuffle permutation built
 * when first needed. Two nested helpers create instances: PlaylistExpander turns parallel resource
 * string arrays into tracks and lists asset folders for folder rows, and PlaylistLoader writes a
 * playlist to a JSON file in private storage and reads it back. next, previous and setCurrentIndex
 * change currentIndex and shuffleOrder, while the public shuffleMode and repeatMode fields are
 * read on every move. The expander and the loader keep volatile flags so another thread can poll
 * or cancel them.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes. A screen builds it
 * from its resource arrays (PlaylistExpander) or reads it back from its saved file (PlaylistLoader).
 * Asset tracks play from folder + "/" + item.uri.
 */
public class Playlist {

	public enum FolderType { AUTOMATIC }

	/** Preferences store name(), so the constant names must stay. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the user asked for the next track. COMPLETED: the current track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Type codes of the RadioNNNNN_track_types arrays. */
	static final String TYPE_ASSET = "asset";
	static final String TYPE_REMOTE = "remote";
	static final String TYPE_STREAM = "stream";
	/**
	 * Only this code is listed from an asset folder instead of being added as a single track, and
	 * it is the code isExpandable looks for.
	 */
	static final String TYPE_FOLDER = "folder";

	/**
	 * isSamePlaylist compares playlists by this id. The expander falls back to its path when no id
	 * is given, and the loader reads it from the file.
	 */
	public String id;
	public String name;
	public String folder;
	public String ownerClassName;
	public FolderType folderType;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Copied in the constructor, and no method here adds or removes tracks, so indices and size
	 * stay stable for the life of the playlist.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means there is no current track. setCurrentIndex maps any out-of-range value to -1, and
	 * next from -1 starts at the first position of the play order.
	 */
	private int currentIndex = -1;
	/** Play order while shuffling: a permutation of the indices, made when first needed. */
	private int[] shuffleOrder;
	private final Random random = new Random();

	/**
	 * Copies the list, so later changes to the caller's list do not reach the playlist.
	 */
	Playlist(List<AudioItem> items) {
		this.items = new ArrayList<AudioItem>(items);
	}

	public int size() {
		return items.size();
	}

	/** Same source list (the same id); false for null. */
	public boolean isSamePlaylist(Playlist other) {
		// A playlist with a null id is never the same as any other, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same list object (identity); another object with the same tracks is not it. */
	public boolean matches(Object other) {
		return other == this;
	}

	/** Checks that every mode constant reads back from its stored name (the stored form). */
	public static void verify() {
		// Each constant is sent through Enum.valueOf(name), the same call the loader uses to read
		// the stored names back.
		for (Enum<?>[] values : new Enum<?>[][] { ShuffleMode.values(), RepeatMode.values(), FolderType.values() }) {
			for (Enum<?> value : values) {
				if (Enum.valueOf(value.getDeclaringClass(), value.name()) != value) {
					throw new IllegalStateException(value.name());
				}
			}
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Example: with 3 items, both 5 and -7 become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match, so with duplicates the lowest index wins.
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri matches nothing, and duplicates give the first index.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// An unset index never marks a row as current, even though currentIndex is then -1 as
		// well.
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** Steps back in play order; at the start it wraps only with ALL_TRACKS. False when it cannot move. */
	public boolean previous() {
		// With no current track, positionOf gives -1 and position becomes -2, so the method
		// refuses. From play position 0 it becomes -1, which wraps only under ALL_TRACKS. Example:
		// with 4 tracks, current at position 0 and ALL_TRACKS, position becomes 3 and the last
		// track in play order is chosen.
		int position = positionOf(currentIndex) - 1;
		if (items.isEmpty() || position < -1) {
			return false;
		}
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		// Goes through order(), so while shuffling the step follows the shuffled sequence rather
		// than the item indices.
		currentIndex = order()[position];
		return true;
	}

	/**
	 * Moves to the next track in play order (shuffled or not). A COMPLETED track with ONE_TRACK
	 * stays. At the end, ALL_TRACKS wraps (with a fresh shuffle) and OFF returns false.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only an automatic advance repeats the track: MANUAL under ONE_TRACK still moves on, and
		// the repeat needs a valid current index.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track, positionOf gives -1, so play starts at position 0.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Each new pass draws a new order, with the track that just finished moved to the end,
			// so the pass does not open with it.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				shuffleOrder = shuffle(false);
			}
			position = 0;
		}
		currentIndex = order()[position];
		return true;
	}

	/**
	 * Linear search of the play order, giving -1 for an invalid index. Under SEQUENTIAL the
	 * position equals the index.
	 */
	private int positionOf(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		int[] order = order();
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * SEQUENTIAL builds a new identity array on every call. SHUFFLE reuses the stored permutation
	 * and draws a new one, current track first, only when none exists or its length differs from
	 * the item count.
	 */
	private int[] order() {
		int n = items.size();
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			int[] order = new int[n];
			for (int i = 0; i < n; i++) {
				order[i] = i;
			}
			return order;
		}
		if (shuffleOrder == null || shuffleOrder.length != n) {
			shuffleOrder = shuffle(true);
		}
		return shuffleOrder;
	}

	/**
	 * A new play order. When shuffling starts, the current track leads it so the others follow;
	 * when the order wraps, the current track is moved off the front so it does not play twice.
	 */
	private int[] shuffle(boolean currentFirst) {
		List<Integer> shuffled = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled, random);
		// remove(Integer) removes the value, not the element at that position. It returns false
		// when currentIndex is -1, leaving the plain shuffle. Example: 4 items, current 2,
		// shuffled [3,0,2,1] becomes [3,0,1]; currentFirst gives [2,3,0,1] and a wrap gives
		// [3,0,1,2].
		if (shuffled.remove(Integer.valueOf(currentIndex))) {
			shuffled.add(currentFirst ? 0 : shuffled.size(), currentIndex);
		}
		int[] order = new int[shuffled.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
		return order;
	}

	/**
	 * An expandable list has a "folder" row, whose files are listed from the assets by the playlist
	 * manager. Any other list is built at once from the arrays.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Only rows present in both arrays count, so a folder code past the end of the files array
		// is ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_FOLDER.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four resource arrays (files, titles, descriptions, type codes).
	 * A "folder" row lists the asset sub-folder path + "/" + file and adds its files as asset
	 * tracks. expand() runs on the manager's worker thread; cancel() may come from another thread.
	 */
	public static class PlaylistExpander {
		/**
		 * The asset folder that folder rows are listed under. It is also the built playlist's
		 * folder, and the fallback for its id and name.
		 */
		public String path;
		public FolderType folderType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		private final Context context;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * expanding and busy let another thread poll progress, and cancelled is read between rows.
		 * failed is written only by the expanding thread.
		 */
		private volatile boolean expanding;
		private volatile boolean busy;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
			this(context, null, null);
		}

		/** The manager's expander: the Context lists the asset folders of "folder" rows. */
		public PlaylistExpander(Context context, String id, String name) {
			this.context = context;
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
					res.getStringArray(types));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] typeCodes) {
			expanding = true;
			try {
				// Arrays of unequal length fail the whole build at once, before any track is
				// added.
				if (files.length != titles.length || files.length != descriptions.length || files.length != typeCodes.length) {
					failed = true;
					return this;
				}
				// A cancel takes effect at the next row. A folder row that is already being listed
				// finishes first, and rows already added stay in the list.
				for (int i = 0; i < files.length && !cancelled; i++) {
					String code = typeCodes[i];
					if (TYPE_FOLDER.equals(code)) {
						addFolder(files[i], titles[i], descriptions[i]);
					} else if (TYPE_ASSET.equals(code)) {
						items.add(new AudioItem(AudioItem.Type.ASSET, files[i], titles[i], descriptions[i]));
					} else if (TYPE_REMOTE.equals(code)) {
						items.add(new AudioItem(AudioItem.Type.REMOTE, files[i], titles[i], descriptions[i]));
					} else if (TYPE_STREAM.equals(code)) {
						items.add(new AudioItem(AudioItem.Type.STREAM, files[i], titles[i], descriptions[i]));
					} else {
						// An unknown code marks the build as failed, but the loop still adds the
						// remaining rows.
						failed = true;
					}
				}
			} finally {
				expanding = false;
			}
			return this;
		}

		private void addFolder(String sub, String title, String description) {
			busy = true;
			try {
				// Without a Context nothing can be listed, and that counts as a failure, like an
				// empty or missing folder.
				String[] names = context == null ? null : context.getAssets().list(path + "/" + sub);
				if (names == null || names.length == 0) {
					failed = true;
					return;
				}
				// Sorted by name so a folder's tracks always come in the same order, whatever
				// order the asset listing returns.
				Arrays.sort(names);
				for (String file : names) {
					// Example: sub "intro", file "b.mp3" and title "Songs" give uri "intro/b.mp3"
					// and title "Songs: b". The test dot > 0 keeps a name such as ".mp3" whole.
					int dot = file.lastIndexOf('.');
					String base = dot > 0 ? file.substring(0, dot) : file;
					items.add(new AudioItem(AudioItem.Type.ASSET, sub + "/" + file, title + ": " + base, description));
				}
			} catch (IOException e) {
				failed = true;
			} finally {
				busy = false;
			}
		}

		/** The playlist, or null when a row could not be expanded. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(items);
			// Example: with no id or name and path "music/jazz", the id is "music/jazz" and the
			// name is "jazz". A path with no slash is used whole as the name.
			playlist.id = id != null ? id : path;
			playlist.name = name != null ? name : (path == null ? null : path.substring(path.lastIndexOf('/') + 1));
			playlist.folder = path;
			playlist.folderType = folderType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			return playlist;
		}

		public boolean isExpanding() {
			return expanding;
		}

		/** True while an asset folder is being listed. */
		public boolean isBusy() {
			return busy;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. lastModified is the file's
	 * time. mode may be set to CANCELLED from another thread; a cancelled load keeps no playlist.
	 */
	public static class PlaylistLoader {
		public enum PlaylistLoaderMode { IDLE, LOADING, LOADED, SAVING, SAVED, INVALID, CANCELLED }

		/**
		 * volatile because another thread writes CANCELLED while load reads it inside its read
		 * loop.
		 */
		public volatile PlaylistLoaderMode mode = PlaylistLoaderMode.IDLE;
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException; unreadable JSON throws IOException. */
		public void load(Context context, String filename) throws IOException {
			mode = PlaylistLoaderMode.LOADING;
			// lastModified is recorded before reading, so it is set even when the read or the
			// parse fails later.
			File file = context.getFileStreamPath(filename);
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			lastModified = file.lastModified();
			String text;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancellation is checked once per 8192-byte chunk. A cancelled read returns
				// before parsing, with mode left at CANCELLED.
				for (int n; (n = in.read(buffer)) > 0 && mode != PlaylistLoaderMode.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
			if (mode == PlaylistLoaderMode.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// A missing or non-array items key gives INVALID rather than an exception, so
				// well-formed JSON of another shape is not reported as unreadable.
				JSONArray array = json.optJSONArray("items");
				if (array == null) {
					mode = PlaylistLoaderMode.INVALID;
					return;
				}
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// An unknown type name makes valueOf throw IllegalArgumentException, which is
					// caught below and rethrown as an IOException.
					AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")), get(o, "uri"),
							get(o, "title"), get(o, "description"));
					item.artist = get(o, "artist");
					item.album = get(o, "album");
					item.year = get(o, "year");
					item.composers = get(o, "composers");
					item.conductors = get(o, "conductors");
					item.genres = get(o, "genres");
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = get(json, "id");
				result.name = get(json, "name");
				result.folder = get(json, "folder");
				result.ownerClassName = get(json, "ownerClassName");
				String folderType = get(json, "folderType");
				result.folderType = folderType == null ? null : FolderType.valueOf(folderType);
				// shuffleMode and repeatMode are required: getString throws when either one is
				// missing or null.
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// setCurrentIndex turns a missing or out-of-range saved index into -1.
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				playlist = result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist file: " + filename, e);
			}
			// Moves to LOADED only from LOADING, so a cancel that arrives during parsing stays
			// visible.
			if (mode == PlaylistLoaderMode.LOADING) {
				mode = PlaylistLoaderMode.LOADED;
			}
		}

		private static String get(JSONObject o, String key) {
			// isNull is true both for a missing key and for a JSON null, so either one gives null
			// rather than the text "null".
			return o.isNull(key) ? null : o.optString(key);
		}

		public void save(Context context, String filename) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to save");
			}
			mode = PlaylistLoaderMode.SAVING;
			String text;
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					// JSONObject.put removes the key when the value is null, so null fields are
					// left out of the file and read back as null through get.
					array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("composers", item.composers).put("conductors", item.conductors)
							.put("genres", item.genres));
				}
				text = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
						.put("ownerClassName", playlist.ownerClassName)
						.put("folderType", playlist.folderType == null ? null : playlist.folderType.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", array).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			// Read after the stream is closed, so it matches the finished write.
			lastModified = context.getFileStreamPath(filename).lastModified();
			mode = PlaylistLoaderMode.SAVED;
		}

		public boolean isCancelled() {
			return mode == PlaylistLoaderMode.CANCELLED;
		}

		/** The file parsed but holds no track list. */
		public boolean isInvalid() {
			return mode == PlaylistLoaderMode.INVALID;
		}

		public boolean isLoading() {
			return mode == PlaylistLoaderMode.LOADING;
		}

		public boolean isSaving() {
			return mode == PlaylistLoaderMode.SAVING;
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}
	}
}
