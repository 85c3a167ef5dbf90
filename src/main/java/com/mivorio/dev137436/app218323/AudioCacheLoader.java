/*
 * Loads the index on the IntentService worker thread, one intent at a time, and reports by
 * broadcast rather than by a return value. The outcome is one of three suffixes added to a fixed
 * action prefix, so receivers must filter on the full action string. onDestroy only sets a flag,
 * which is checked after the read has finished.
 */
package com.mivorio.dev137436.app218323;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache index file (extra FILENAME, in the app's files folder) and broadcasts
 * AudioCacheLoader.broadcast.LOADED with the AudioCacheMap in extra AUDIO_CACHE. A file that does
 * not exist yet is an empty cache. An unreadable file gives ERROR; a stop while reading gives
 * CANCELLED. Every broadcast carries FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent != null ? intent.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME") : null;
        // Without a file name there is nothing to report against, so such an intent gets no
        // broadcast at all.
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        AudioCacheMap cache;
        try {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                cache = new AudioCacheMap();
            } else {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    cache = AudioCacheMap.readFrom(in);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendResult("ERROR", fileName, null);
            return;
        }
        // Checked only after the read, so a stop never interrupts reading. A finished read is
        // discarded if the service was destroyed in the meantime.
        if (cancelled) {
            sendResult("CANCELLED", fileName, null);
            return;
        }
        sendResult("LOADED", fileName, cache);
    }

    private void sendResult(String result, String fileName, AudioCacheMap cache) {
        Intent intent = new Intent("com.mivorio.dev137436.app218323.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FILENAME", fileName);
        if (cache != null) {
            intent.putExtra("com.mivorio.dev137436.app218323.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(intent);
    }
}
