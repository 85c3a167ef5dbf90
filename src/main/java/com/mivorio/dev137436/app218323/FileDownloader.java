/*
 * Downloads one URL per queued intent to a file or directory on a background worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED through broadcasts that carry the
 * source URI extra. onHandleIntent reads the extras and calls downloadFile, which holds a Wi-Fi
 * lock, opens the connection through HttpUtils and passes the transfer a ProgressListener.
 * Cancellation arrives on the main thread through onStartCommand or onDestroy, which set the
 * shared volatile cancelled flags. The listener hands its flag back on each progress callback, and
 * onHandleIntent checks the service flag once downloadFile returns.
 */
package com.mivorio.dev137436.app218323;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Callback for one URL: it keeps a running sum of written bytes and turns each progress call
     * into a broadcast until it is cancelled.
     */
    private final class ProgressListener implements HttpUtils.DownloadCallback
    {
        private String fromUri;
        /**
         * Written from the main thread by onStartCommand or onDestroy and read during the
         * transfer, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Running sum of every onBytesWritten count, sent as the TOTAL_BYTES extra.
         */
        private long downloadedBytes;

        ProgressListener(String fromUri)
        {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
                sendProgressBroadcast(fromUri, progressBytes, downloadedBytes);

            // Returns the cancel flag to the caller of the callback, so once cancelled no further
            // PROGRESS broadcast is sent and true is reported on every call.
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long byteCount)
        {
            downloadedBytes += byteCount;
        }
    }

    /**
     * URL of the download being handled, which onStartCommand matches against a CANCEL request.
     */
    private volatile String sourceUri;
    private volatile boolean cancelled;
    volatile ProgressListener listener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or an IOException occurs; the
     * IOException path also sends an ERROR broadcast.
     */
    private File downloadFile(String fileUrl, String targetPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite)
    {
        if (fileUrl == null || targetPath == null)
            return null;

        File targetFile = new File(targetPath);
        // A directory target gets a file name guessed from the URL appended, so for example a
        // directory /music and a URL ending in song.mp3 give /music/song.mp3.
        if (targetFile.isDirectory())
        {
            String fileName = URLUtil.guessFileName(fileUrl, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            targetFile = new File(targetFile, fileName);
        }

        // if we've already got the file, don't continue
        if (!overwrite && targetFile.exists())
            return targetFile;

        WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // Without reference counting, the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    // If acquiring is refused, the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String targetFilePath = targetFile.getAbsolutePath();
            {
                // DOWNLOADING carries the resolved absolute path, which differs from the TO_PATH
                // extra when a directory was given.
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app218323.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fileUrl);
                intent.putExtra("com.mivorio.dev137436.app218323.extra.TO_PATH", targetFilePath);
                sendBroadcast(intent);
            }

            // Stored in the field before the transfer starts, so a CANCEL arriving on the main
            // thread can flag this listener.
            listener = new ProgressListener(fileUrl);
            if (fileUrl == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection connection = HttpUtils.openConnection(fileUrl, acceptHeader, null, 30000, 60000);
            if (connection != null)
            {
                // FileNotFoundException is an IOException, so an unacceptable type ends in the
                // catch below and broadcasts ERROR with the message Unacceptable content-type.
                if (unacceptableTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableTypes))
                {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpUtils.download(connection, targetFile, listener);
            }
            return targetFile;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            sendErrorBroadcast(fileUrl, e.getMessage());
        }
        finally
        {
            // Released only if held, because acquire may have failed above.
            if (wifiLock != null)
            {
                if (wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return null;
    }

    @Override
    public void onDestroy()
    {
        // Both flags are set, so a running transfer stops at its next progress callback and
        // onHandleIntent then reports CANCELLED.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL was acted on in onStartCommand; queued here it is no download.
        if ("com.mivorio.dev137436.app218323.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        sourceUri = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.FROM_URI");
        String targetPath = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app218323.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is downloaded again unless the sender
        // passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app218323.extra.OVERWRITE", true);

        if (sourceUri == null || targetPath == null)
        {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File targetFile = downloadFile(sourceUri, targetPath, accept, unacceptableTypes, overwrite);
        // Checked after downloadFile returns, so a cancel during the transfer yields CANCELLED
        // instead of DOWNLOADED even when a file was returned.
        if (cancelled)
        {
            sendCancelledBroadcast(sourceUri);
            return;
        }

        // Both arguments are non-null here, so null means downloadFile hit an IOException and has
        // already broadcast ERROR.
        if (targetFile == null)
            return;

        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", false);
        String targetFilePath = targetFile.getAbsolutePath();
        Intent retIntent = new Intent();
        retIntent.setAction("com.mivorio.dev137436.app218323.FileDownloader.broadcast.DOWNLOADED");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        retIntent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", sourceUri);
        retIntent.putExtra("com.mivorio.dev137436.app218323.extra.TO_PATH", targetFilePath);
        retIntent.putExtra("com.mivorio.dev137436.app218323.extra.AUTOPLAY", autoPlay);
        sendBroadcast(retIntent);
    }

    private void sendCancelledBroadcast(String fileUrl)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fileUrl);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fileUrl, String errorMsg)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fileUrl);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.ERROR_MESSAGE", errorMsg);
        sendBroadcast(intent);
    }

    /**
     * PROGRESS_BYTES carries the callback's value and TOTAL_BYTES the listener's running sum of
     * written bytes.
     */
    private void sendProgressBroadcast(String fileUrl, long progress, long total)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218323.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.FROM_URI", fileUrl);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.mivorio.dev137436.app218323.extra.TOTAL_BYTES", total);
        sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with the current download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app218323.FileDownloader.action.CANCEL"))
            {
                String fileUrl = intent.getStringExtra("com.mivorio.dev137436.app218323.extra.FROM_URI");
                // && binds tighter than ||: a null FROM_URI cancels whatever is running, a
                // non-empty one must equal sourceUri, and an empty string cancels nothing.
                if (fileUrl == null || fileUrl.length() > 0 && fileUrl.equals(sourceUri))
                {
                    cancelled = true;
                    // A running download sends its own CANCELLED once its loop has stopped.
                    if (listener != null)
                        listener.cancelled = true;
                    else
                        sendCancelledBroadcast(sourceUri);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
