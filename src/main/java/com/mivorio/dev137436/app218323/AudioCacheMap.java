/*
 * A LinkedHashMap keyed by source URI stores each entry's path, completed flag, state and
 * progress. It keeps insertion order, so the index file and the parcel list entries in the order
 * they were first added. Readers return defaults (an empty item, NONE, "") for unknown URIs, while
 * every setter creates the entry on first use through itemFor. Map access is synchronized on the
 * instance, and the state listener is called outside that lock. The file and parcel formats write
 * the same five fields per entry in the same order, and their readers must read them in that
 * order.
 */
package com.mivorio.dev137436.app218323;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per source URI. It travels as a Parcelable to AudioCacheSaver
 * and back from AudioCacheLoader, which keep it in the index file through writeTo / readFrom.
 * Cached files go to the app's own folder on external storage (see getCacheDirectory).
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** Stands for "no cache"; AudioCacheService replaces it by a new map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first in the index file, and readFrom rejects any other value, so changing the entry
     * layout needs a new number.
     */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Guarded by this. It is read under the lock and called only after the lock is released.
     */
    private CacheStateListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // Never null: an unknown URI gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public synchronized boolean isCached(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null && item.completed;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    @Override
    public String getTempPath(String fileName) {
        String path = getFilePath(fileName);
        // Derived from the stored path: ".../ab12_song.mp3" gives ".../ab12_song.mp3.part".
        // Without a stored path there is no temp path either.
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The URI's last path segment (made safe as a file name) behind a hash of the whole URI. */
    @Override
    public String generateFilePath(String fileName) {
        String name = Uri.parse(fileName).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The hash prefix keeps apart two URIs that share a last segment. The regex turns every
        // character other than letters, digits, dot, underscore and hyphen into "_", so "a b.mp3"
        // becomes "a_b.mp3". The result depends only on the URI, so the same URI always gets the
        // same path.
        name = Integer.toHexString(fileName.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getPath();
    }

    /** The app's own cache folder on external storage (Android/data/<package>/cache/audio). */
    @Override
    public String getCacheDirectory() {
        // Built on every call from the external storage root; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app218323/cache/audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheStateListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fileName, int progress) {
        itemFor(fileName).progress = progress;
    }

    @Override
    public void setStatusWithProgress(String fileName, int progress, CacheItem.CacheState status) {
        CacheStateListener notify = null;
        synchronized (this) {
            CacheItem item = itemFor(fileName);
            item.progress = progress;
            // Only a real change notifies. Setting the same state again still stores the progress
            // but calls no listener.
            if (item.state != status) {
                item.state = status;
                // The listener is copied inside the lock and called after it, so the callback
                // never runs while the map's lock is held.
                notify = listener;
            }
        }
        if (notify != null) {
            notify.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setStatus(String fileName, CacheItem.CacheState status) {
        int progress;
        synchronized (this) {
            // Keeps the stored progress, so a state change alone does not reset it. The read and
            // the later write take the lock separately.
            progress = itemFor(fileName).progress;
        }
        setStatusWithProgress(fileName, progress, status);
    }

    @Override
    public synchronized void setFilePath(String fileName, String path) {
        // Null is stored as "", which getFilePath and writeTo also treat as having no path.
        itemFor(fileName).filePath = path != null ? path : "";
    }

    @Override
    public synchronized void setCompleted(String fileName, boolean completed) {
        itemFor(fileName).completed = completed;
    }

    /**
     * Callers must hold the lock. readFrom and the parcel creator call it on a new map that no
     * other thread can see yet.
     */
    private CacheItem itemFor(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    /** Writes the index file's content: a version, the count, then each entry. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF cannot take null, hence "" for a missing path.
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeBoolean(item.completed);
            // Stored by enum name, so renaming a CacheState constant makes existing index files
            // fail in readFrom.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads what writeTo wrote; an unknown version or state is an IOException. */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache index version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String fileName = in.readUTF();
            // A URI that appears twice in the file keeps the fields of its last occurrence.
            CacheItem item = map.itemFor(fileName);
            item.filePath = in.readUTF();
            item.completed = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as writeTo, but without a version number, and the path is written as is
        // (null allowed).
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.completed ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(source.readString());
                item.filePath = source.readString();
                item.completed = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
