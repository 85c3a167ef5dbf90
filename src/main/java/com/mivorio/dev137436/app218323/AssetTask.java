/*
 * Reads metadata for a packaged asset. doInBackground hands the descriptor's byte range to a
 * retriever, TrackInfoTask.readTags builds the result, and onPostExecute passes it to the callback
 * on the UI thread.
 */
package com.mivorio.dev137436.app218323;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a bundled asset's tags (execute with its open descriptor, which the task closes); the
 * callback gets them, or null when they can't be read, on the main thread.
 */
public class AssetTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancellable {

    private final InfoCallback callback;

    public AssetTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // With no descriptor passed, the task gives null instead of throwing.
        AssetFileDescriptor afd = descriptors.length > 0 ? descriptors[0] : null;
        if (afd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor covers a slice of the
            // packaged file, not a whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after success and failure alike, so the retriever and the descriptor are
            // released even when reading throws.
            TrackInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
