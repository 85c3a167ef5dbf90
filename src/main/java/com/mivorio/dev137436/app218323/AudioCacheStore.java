/*
 * Every method takes the source URI as its key, even where the parameter is called fileName.
 * AudioCacheMap answers unknown keys with defaults and creates missing entries in its setters, so
 * callers can set fields on a URI without adding it first.
 */
package com.mivorio.dev137436.app218323;

/**
 * The audio cache index as AudioCacheService sees it: one entry per source URI, with the cached
 * file's path, a completed flag, a state and a progress value.
 */
public interface AudioCacheStore {

    /** The entry for a source URI, or CacheItem.empty() when there is none. */
    CacheItem getItem(String fileName);

    /**
     * True for any entry, even one whose download has not completed; isCached also checks the
     * completed flag.
     */
    boolean contains(String fileName);

    /** True when the entry exists and its download completed. */
    boolean isCached(String fileName);

    /** The entry's state, NONE when there is no entry. */
    CacheItem.CacheState getStatus(String fileName);

    /** The cached file's path, "" when there is no entry or no path. */
    String getFilePath(String fileName);

    /** The path a download in progress may write to ("" without a file path). */
    String getTempPath(String fileName);

    /** A new path in the cache directory for the source URI. */
    String generateFilePath(String fileName);

    String getCacheDirectory();

    /** Told of every state change; null removes the listener. */
    void setListener(CacheStateListener listener);

    void setProgress(String fileName, int progress);

    /**
     * Updates progress and state in one call, so a listener told of the new state finds the
     * progress that came with it already stored.
     */
    void setStatusWithProgress(String fileName, int progress, CacheItem.CacheState status);

    void setStatus(String fileName, CacheItem.CacheState status);

    void setFilePath(String fileName, String path);

    void setCompleted(String fileName, boolean completed);
}
