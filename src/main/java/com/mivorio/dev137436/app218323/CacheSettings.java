/*
 * Reports whether the audio cache and automatic downloads may run; both answers come from the same
 * external storage check, so they always agree.
 */
package com.mivorio.dev137436.app218323;

import android.os.Environment;

/**
 * Whether the audio cache can be used. The cache lives on external storage (AudioCacheMap's
 * cache directory), so it is enabled while that storage is mounted writable.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return isStorageWritable();
    }

    /** Downloads left QUEUED are started again while the cache is enabled. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }

    public static boolean isStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or removed
        // storage disables the cache.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
