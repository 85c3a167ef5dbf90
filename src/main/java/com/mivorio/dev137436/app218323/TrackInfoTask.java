/*
 * Reads artist, album and year tags for a remote audio address off the main thread. doInBackground
 * opens a MediaMetadataRetriever, fills a TrackInfo through readTags and always frees the
 * retriever through release. onPostExecute then passes the result to the callback. The result is
 * null when no address is given or the source cannot be read, so callbacks must accept null.
 */
package com.mivorio.dev137436.app218323;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads a remote file's tags (execute with its address); the callback gets them on the main thread. */
public class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancellable {

    private final InfoCallback callback;

    public TrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        if (uris.length == 0 || uris[0] == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload treats the string as a network address rather than a local
            // file path; the map is empty.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // With no callback the result is simply dropped.
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Errors while releasing are swallowed so the finally block cannot replace the task's result
     * with an exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
