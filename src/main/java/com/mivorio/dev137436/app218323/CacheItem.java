/*
 * Holds one mutable audio cache index entry: its file path, completion flag, cache state and
 * download progress, all public fields written directly by the cache code.
 */
package com.mivorio.dev137436.app218323;

/** One entry of the audio cache index, keyed by the track's source URI in AudioCacheMap. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Path of the cached file, "" until one is chosen. */
    public String filePath = "";
    /** True once the download finished; cleared when the file is deleted or found missing. */
    public boolean completed;
    public CacheState state = CacheState.NONE;
    public int progress;

    /** A fresh entry with no file, not completed, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
