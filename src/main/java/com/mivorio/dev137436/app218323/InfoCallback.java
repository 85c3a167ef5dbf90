/*
 * Receives the result of reading a track's tags as a TrackInfo.
 */
package com.mivorio.dev137436.app218323;

public interface InfoCallback {
    /** Called on the main thread; info is null when the file's tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
