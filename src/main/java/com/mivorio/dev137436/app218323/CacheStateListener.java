/*
 * Has one method, so a lambda or method reference can implement it.
 */
package com.mivorio.dev137436.app218323;

/** Told by an AudioCacheStore when an entry's state changes. */
public interface CacheStateListener {
    void onStatusChanged(String file, CacheItem.CacheState state);
}
