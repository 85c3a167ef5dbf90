/*
 * Keeps the audio cache store for the app, answers queries and updates against it, and coordinates
 * three helper services through broadcasts. Download requests start FileDownloader, and its
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR replies update item states in cacheStore.
 * AudioCacheSaver writes the store to a named file and AudioCacheLoader restores it. switchCache
 * chains the two by saving the loaded file first and loading pendingFileName when the save reply
 * arrives. The receivers registered in onCreate match each reply against savingFileName or
 * loadingFileName, and every state change or outcome is rebroadcast under the AudioCache.broadcast
 * actions.
 */
package com.mivorio.dev137436.app218323;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the file whose save is in flight, or empty. saveCache uses it to avoid resending a
     * save for the same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the file whose load is in flight, or empty. loadCache uses it to skip a repeat
     * request, and the loader receiver drops replies that carry a different name.
     */
    private String loadingFileName;

    /**
     * Name of the file the current store was loaded from; empty means nothing is loaded yet. In
     * that case switchCache loads directly instead of saving first, and the save in onDestroy does
     * nothing because saveCache ignores empty names.
     */
    private String loadedFileName = "";
    /**
     * Load requested by switchCache that must wait for the current save. The saver receiver starts
     * it on any save outcome: SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";

    /**
     * Starts as a fresh map, is replaced by the map carried in a LOADED reply, and is set to null
     * in onDestroy.
     */
    private AudioCacheStore cacheStore = new AudioCacheMap();

    /**
     * Single external listener set through setListener. The listener installed on cacheStore calls
     * it after broadcasting each status change.
     */
    private CacheStateListener listener;

    private final Handler handler = new Handler();

    /**
     * Handles replies from AudioCacheLoader and acts on a reply only when its file name equals
     * loadingFileName, so a late reply for an earlier load request is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if("com.mivorio.dev137436.app218323.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map replaces the whole store, so the status listener is set on
                    // the new object below; the one installed in onCreate belonged to the previous
                    // store.
                    cacheStore = (AudioCacheMap) data.getParcelableExtra("com.mivorio.dev137436.app218323.extra.AUDIO_CACHE");
                    // A load for the pending name has completed, so that switch is no longer
                    // pending.
                    if(fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cacheStore.setListener(new CacheStateListener() {
                        @Override
                        public void onStatusChanged(final String file, final CacheItem.CacheState state) {
                            sendStatusBroadcast(file, state);
                            if(listener != null) {
                                listener.onStatusChanged(file, state);
                            }
                            return;
                        }
                    });
                    sendBroadcast(getLoadedBroadcast(fileName));
                    // Clearing loadingFileName lets a later loadCache call for the same name start
                    // a new load.
                    loading = false;
                    loadingFileName = "";
                    return;
                }
            } else if("com.mivorio.dev137436.app218323.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    // Cancellation and error leave loadedFileName and the current store untouched.
                    sendCancelledBroadcast(fileName);
                    loading = false;
                    loadingFileName = "";
                    return;
                }
            } else if("com.mivorio.dev137436.app218323.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    // No message is carried over from the loader, so the rebroadcast ERROR has an
                    // empty message.
                    sendErrorBroadcast();
                    loading = false;
                    loadingFileName = "";
                    return;
                }
            }
            return;
        }
    }

    /**
     * Handles replies from AudioCacheSaver, matched against savingFileName. Whatever the outcome,
     * a load left in pendingFileName by switchCache is started afterwards, so a failed or
     * cancelled save does not block the switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if("com.mivorio.dev137436.app218323.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    sendBroadcast(getSavedBroadcast(fileName));
                    saving = false;
                    savingFileName = "";

                    // Example: with a.dat loaded, switchCache("b.dat") sets pending to b.dat and
                    // saves a.dat. SAVED for a.dat then arrives here, and loadCache("b.dat")
                    // starts the loader.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache already clears a matching pending name when it starts a load.
                        // This clear also covers the cases where loadCache returns early, such as
                        // a null store or b.dat already being loaded.
                        pendingFileName = "";
                    }
                    return;
                }
            } else if("com.mivorio.dev137436.app218323.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    sendCancelledBroadcast(fileName);
                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                    return;
                }
            } else if("com.mivorio.dev137436.app218323.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    sendErrorBroadcast();
                    saving = false;
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * Starts AudioCacheSaver with the current store and the target name, and the outcome comes
     * back through AudioCacheSaverReceiver. Null or empty names and a null store are ignored, and
     * a repeat request for the name already being saved is not sent again.
     */
    private void saveCache(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheStore == null) return;
            if(!fileName.equals(savingFileName)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                // The cast needs cacheStore to be an AudioCacheMap, which holds for every value
                // this class assigns to it.
                saver.putExtra("com.mivorio.dev137436.app218323.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
                saver.putExtra("com.mivorio.dev137436.app218323.extra.FILENAME", fileName);

                // The in-flight name is recorded before the service is started, so the reply can
                // be matched against it.
                saving = true;
                savingFileName = fileName;

                startService(saver);
            }
        }
        return;
    }

    /**
     * Starts AudioCacheLoader for the given name, and the result arrives later through
     * AudioCacheLoaderReceiver, which swaps in the loaded map. Null or empty names, a null store
     * and a name already being loaded are ignored.
     */
    void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(cacheStore == null) return;
            if(!fileName.equals(loadingFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.mivorio.dev137436.app218323.extra.FILENAME", fileName);

                loading = true;
                loadingFileName = fileName;

                startService(loader);

                // A pending switch to this name is being served now, so it is no longer pending.
                if(fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
        return;
    }

    // The current cache is saved first; the requested one is loaded once saving has finished.
    public void switchCache(String fileName) {
        if(fileName.length() > 0) {
            // With nothing loaded there is nothing to save, so the requested file is loaded at
            // once.
            if(loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
                return;
            }
            if(!fileName.equals(loadedFileName)) {
                // The pending name is stored before saveCache runs so the saver receiver finds it
                // when the reply arrives. If saveCache sends nothing because a save of the same
                // name is already running, that earlier save's reply still triggers the load.
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                // Asking for the file that is already loaded cancels any switch still pending from
                // an earlier call.
                pendingFileName = "";
            }
        }
        return;
    }

    /**
     * Mirrors FileDownloader progress into the store, updating only entries the store already
     * contains, so replies for unknown URIs change nothing. DOWNLOADING and DOWNLOADED are
     * rebroadcast with their paths, CANCELLED only updates the status, and ERROR also sends an
     * error broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if ("com.mivorio.dev137436.app218323.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(cacheStore.contains(fromUri)) {
                        final String toPath = data.getStringExtra("com.mivorio.dev137436.app218323.extra.TO_PATH");
                        cacheStore.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        sendBroadcast(getDownloadingBroadcast(fromUri, toPath));
                    }
                }
            }
            // This is a separate if rather than else-if, but each action matches at most one
            // branch, so a DOWNLOADING reply never reaches the checks below.
            if ("com.mivorio.dev137436.app218323.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(cacheStore.contains(fromUri)) {
                        final String toPath = data.getStringExtra("com.mivorio.dev137436.app218323.extra.TO_PATH");
                        // The completed flag is set before the status, so the item is already
                        // marked complete when DOWNLOADED is recorded.
                        cacheStore.setCompleted(fromUri, true);
                        cacheStore.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Read from the downloader's reply, defaulting to false when the extra is
                        // absent.
                        boolean autoplay = data.getBooleanExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", false);
                        sendBroadcast(getDownloadedBroadcast(fromUri, toPath, autoplay));
                    }
                }
            } else if ("com.mivorio.dev137436.app218323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(cacheStore.contains(fromUri)) {
                        // No separate AudioCache broadcast is sent for a cancelled download here.
                        cacheStore.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev137436.app218323.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = data.getStringExtra("com.mivorio.dev137436.app218323.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(cacheStore.contains(fromUri)) {
                        cacheStore.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        final String message = data.getStringExtra("com.mivorio.dev137436.app218323.extra.ERROR_MESSAGE");
                        // A missing or empty downloader message falls back to an error broadcast
                        // with an empty message.
                        if(message != null && message.length() > 0) {
                            sendBroadcast(getErrorBroadcast(message));
                        } else {
                            sendErrorBroadcast();
                        }
                    }
                }
            }

            return;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already supplies a map, so this only replaces a null store or
        // AudioCacheMap.EMPTY.
        if(cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }
        // Every status change in the store becomes a STATUS_CHANGE broadcast and is then passed to
        // the external listener, if one is set.
        cacheStore.setListener(new CacheStateListener() {
            @Override
            public void onStatusChanged(final String name, final CacheItem.CacheState state) {
                sendStatusBroadcast(name, state);
                if(listener != null) {
                    listener.onStatusChanged(name, state);
                }
                return;
            }
        });
        // These receivers are the only place where replies from the downloader, saver and loader
        // are handled, so they are registered here before any request can start those services.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218323.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app218323.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app218323.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218323.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218323.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app218323.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218323.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // Save state starts clear, so no reply is matched until saveCache records a name.
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218323.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app218323.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app218323.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so replies that arrive later cannot touch the
        // store that is about to be cleared.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Requests a save of the loaded file, and saveCache does nothing when no file was loaded.
        // The saver receiver is already unregistered, so the outcome of this save is not observed
        // by this instance.
        saveCache(loadedFileName);
        if(cacheStore != null) {
            // Removing the listener stops status changes on the store from reaching this service's
            // broadcasts.
            cacheStore.setListener(null);
        }
        // With the store null, the delegating methods below return defaults, and download,
        // cancelDownload and deleteCachedFile return early.
        cacheStore = null;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START only gets the service running. Every other known action is dispatched below, and
        // an unknown action is ignored.
        String action = intent.getAction();
        if(!action.equals("com.mivorio.dev137436.app218323.AudioCache.action.START")) {
            if(action.equals("com.mivorio.dev137436.app218323.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME");
                if(fileName == null || fileName.length() == 0) {
                    // A missing or empty name falls back to the default cache file name.
                    fileName = "com.mivorio.dev137436.app218323_cache.dat";
                }
                saveCache(fileName);
            } else if(action.equals("com.mivorio.dev137436.app218323.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.FILENAME");
                if(fileName == null || fileName.length() == 0) {
                    fileName = "com.mivorio.dev137436.app218323_cache.dat";
                }
                loadCache(fileName);
            } else if(action.equals("com.mivorio.dev137436.app218323.AudioCache.action.SET_ITEM")) {
                // Setting a single item is not handled here.
            } else if(action.equals("com.mivorio.dev137436.app218323.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app218323.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", false);
                // The returned flag is not used here; outcomes are reported through broadcasts.
                download(fromUri, overwrite, autoplay);
            } else if(action.equals("com.mivorio.dev137436.app218323.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }

        // With START_NOT_STICKY, if the process is killed the service is not restarted until it is
        // started again explicitly.
        return Service.START_NOT_STICKY;
    }

    /**
     * The AudioCacheStore queries delegate to cacheStore and return neutral values when it is
     * null: an empty item, false, NONE or an empty string.
     */
    @Override
    public CacheItem getItem(String fileName) {
        if(cacheStore == null) {
            return CacheItem.empty();
        } else {
            return cacheStore.getItem(fileName);
        }
    }

    @Override
    public boolean contains(String fileName) {
        if(cacheStore == null) return false;
        else return cacheStore.contains(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        if(cacheStore == null) return false;
        else return cacheStore.isCached(fileName);
    }

    @Override
    public CacheItem.CacheState getStatus(String fileName) {
        if(cacheStore == null) return CacheItem.CacheState.NONE;
        else return cacheStore.getStatus(fileName);
    }

    @Override
    public String getFilePath(String fileName) {
        if(cacheStore == null) return "";
        else return cacheStore.getFilePath(fileName);
    }

    @Override
    public String getTempPath(String fileName) {
        if(cacheStore == null) return "";
        else return cacheStore.getTempPath(fileName);
    }

    @Override
    public String generateFilePath(String fileName) {
        if(cacheStore == null) return "";
        else return cacheStore.generateFilePath(fileName);
    }

    @Override
    public String getCacheDirectory() {
        if(cacheStore == null) return "";
        else return cacheStore.getCacheDirectory();
    }

    @Override
    public void setListener(CacheStateListener listener) {
        this.listener = listener;
        return;
    }

    @Override
    public void setProgress(String fileName, int progress) {
        if(cacheStore != null) cacheStore.setProgress(fileName, progress);
    }

    @Override
    public void setStatusWithProgress(String fileName, int progress, CacheItem.CacheState status) {
        if(cacheStore != null) cacheStore.setStatusWithProgress(fileName, progress, status);
    }

    @Override
    public void setStatus(String fileName, CacheItem.CacheState status) {
        if(cacheStore != null) cacheStore.setStatus(fileName, status);
    }

    @Override
    public void setFilePath(String fileName, String path) {
        if(cacheStore != null) cacheStore.setFilePath(fileName, path);
    }

    @Override
    public void setCompleted(String fileName, boolean completed) {
        if(cacheStore != null) cacheStore.setCompleted(fileName, completed);
    }

    /**
     * Starts a download of fromUri into the cache. Returns true when a download was started or the
     * file is already on disk, and false for a null store, an empty URI or unwritable storage.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if(cacheStore == null || fromUri == null || fromUri.length() == 0) return false;
        // Without overwrite, a cached item is reused only if its file still exists. Example:
        // cached with the file present gives READY plus ALREADY_IN_CACHE and no downloader is
        // started; cached with the file gone falls through to a new download.
        if(!overwrite) {
            if(cacheStore.isCached(fromUri)) {
                String path = cacheStore.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheStore.setStatus(fromUri, CacheItem.CacheState.READY);
                    sendBroadcast(getAlreadyInCacheBroadcast(fromUri, path, autoplay));
                    return true;
                }
            }
        }
        if(!CacheSettings.isStorageWritable()) {
            return false;
        }
        // QUEUED is set before the directory and path are prepared. DOWNLOADING follows only when
        // the downloader reports it.
        cacheStore.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // mkdirs also returns false when the directory already exists, so its result is not used
        // to decide anything.
        new File(cacheStore.getCacheDirectory()).mkdirs();
        String toPath = cacheStore.generateFilePath(fromUri);
        // The generated path is stored on the item and then read back for the TO_PATH extra, so
        // the downloader and later getFilePath calls use the same path.
        cacheStore.setFilePath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.TO_PATH", cacheStore.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev137436.app218323.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev137436.app218323.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(intent);
        return true;
    }

    /**
     * Sends a CANCEL action to FileDownloader only when the item is DOWNLOADING, so a QUEUED or
     * other item gets no cancel request. The status changes later, through the downloader's
     * CANCELLED broadcast.
     */
    public void cancelDownload(String fromUri) {
        if(cacheStore == null || fromUri == null || fromUri.length() == 0) return;

        CacheItem.CacheState status = cacheStore.getStatus(fromUri);
        if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev137436.app218323.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the item is cached: when the file will be deleted later, was already
     * missing, or has no recorded path. Returns false when a precondition fails or the item is not
     * cached, so true does not mean the file is gone yet.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if(cacheStore == null || fromUri == null || fromUri.length() == 0 || !CacheSettings.isStorageWritable()) return false;

        if(cacheStore.isCached(fromUri)) {
            final String filePath = cacheStore.getFilePath(fromUri);
            // A cached item with no recorded path is reported as handled without changing its
            // state.
            if(filePath == null || filePath.length() == 0) {
                return true;
            }
            File file = new File(filePath);
            if(file.exists()) {
                // DeleteFileTask runs the deletion, and its result arrives in the callback after
                // this method has returned.
                DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        // The service may have been destroyed while the file was being deleted.
                        if(cacheStore == null) return;
                        if(deleted) {
                            // The item stays in the store, marked incomplete and READY, the same
                            // state as when the file was already missing.
                            cacheStore.setCompleted(fromUri, false);
                            cacheStore.setStatus(fromUri, CacheItem.CacheState.READY);
                            sendBroadcast(getDeletedBroadcast(fromUri, filePath));
                        } else {
                            // The failure broadcast carries both the URI and a message naming the
                            // path.
                            String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                            sendBroadcast(getErrorBroadcast(fromUri, errorMessage));
                        }
                    }
                });
                deleter.execute(filePath);
            } else {
                cacheStore.setCompleted(fromUri, false);
                cacheStore.setStatus(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Used by the store listeners to announce each state change.
     */
    void sendStatusBroadcast(String fromUri, CacheItem.CacheState state) {
        sendBroadcast(getStatusChangeBroadcast(fromUri, state));
    }

    /**
     * Sends an error broadcast with an empty message, used when a reply had no message to pass on.
     */
    void sendErrorBroadcast() {
        sendBroadcast(getErrorBroadcast(""));
    }

    /**
     * Used for both loader and saver cancellations, which is why the name goes under the FILENAME
     * extra.
     */
    void sendCancelledBroadcast(String fromUri) {
        sendBroadcast(getCancelledBroadcast(fromUri));
    }

    /**
     * All builders set CATEGORY_DEFAULT and an AudioCache.broadcast action, but their extra keys
     * differ. Load, save and cancel results use FILENAME, download results use FROM_URI and
     * TO_PATH, and status changes use FILE.
     */
    private static Intent getLoadedBroadcast(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FILENAME", fromUri);
        return intent;
    }

    private static Intent getSavedBroadcast(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FILENAME", fromUri);
        return intent;
    }

    private static Intent getDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.TO_PATH", toPath);
        return intent;
    }

    private static Intent getDownloadedBroadcast(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", autoPlay);
        return intent;
    }

    private static Intent getStatusChangeBroadcast(String fromUri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string, so a receiver can rebuild it with
        // CacheState.valueOf.
        intent.putExtra("com.mivorio.dev137436.app218323.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FILE", fromUri);
        return intent;
    }

    private static Intent getErrorBroadcast(String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.ERROR_MESSAGE", message);
        return intent;
    }

    /**
     * Same action as the message-only overload, plus the FILE extra naming the item.
     */
    private static Intent getErrorBroadcast(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FILE", fromUri);
        return intent;
    }

    private static Intent getCancelledBroadcast(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FILENAME", fromUri);
        return intent;
    }

    /**
     * Carries the same extras as the DOWNLOADED broadcast, but under its own action.
     */
    private static Intent getAlreadyInCacheBroadcast(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", autoPlay);
        return intent;
    }

    /**
     * Reports a deleted file with its URI and the path that was removed.
     */
    private static Intent getDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.TO_PATH", toPath);
        return intent;
    }
}
