/*
 * Runs on the IntentService worker, one save at a time. The parcelled map is written to
 * "<name>.tmp", which is renamed over the target only when writing finished and the service was
 * not destroyed. Any exception, a missing map included, deletes the partial file and reports
 * ERROR.
 */
package com.mivorio.dev137436.app218323;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra AUDIO_CACHE to the cache index file named by extra FILENAME
 * (in the app's files folder) and broadcasts AudioCacheSaver.broadcast.SAVED. The file is written
 * beside the old one and then put in its place, so a failed (ERROR) or stopped (CANCELLED) save
 * leaves the old index as it was. Every broadcast carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread and the worker reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME") : null;
        if (fileName == null || fileName.length() == 0) {
            // Without a name no broadcast is sent, so receivers never hear about such an intent.
            return;
        }
        File temp = null;
        try {
            AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app218323.extra.AUDIO_CACHE");
            if (cache == null) {
                // Thrown so that a missing map takes the same ERROR path as a failed write.
                throw new IOException("No cache to save");
            }
            File target = getFileStreamPath(fileName);
            temp = getFileStreamPath(fileName + ".tmp");
            // try-with-resources flushes and closes the buffered stream before the cancel check
            // and the rename, so only a fully written file is ever renamed.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                cache.writeTo(out);
            }
            // Checked between writing and renaming, the last point at which the old index can
            // still be kept untouched.
            if (cancelled) {
                temp.delete();
                sendResult("CANCELLED", fileName);
                return;
            }
            // renameTo signals failure by returning false rather than by throwing, so it is turned
            // into an IOException to reach the ERROR path.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to replace " + target);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (temp != null) {
                temp.delete();
            }
            sendResult("ERROR", fileName);
            return;
        }
        sendResult("SAVED", fileName);
    }

    private void sendResult(String result, String fileName) {
        Intent intent = new Intent("com.mivorio.dev137436.app218323.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
