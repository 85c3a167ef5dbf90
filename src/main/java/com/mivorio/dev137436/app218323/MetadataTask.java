/*
 * Runs the status page request for one stream on a background thread, using
 * ListenerStatsDownloader to build the address and parse the page, and delivers the outcome to a
 * DownloadListener on the main thread. doInBackground records any failure in errorText and
 * errorCode and returns null; onPostExecute reads that pair back, so the two fields only mean
 * something when the result is null.
 */
package com.mivorio.dev137436.app218323;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its server's status page (execute with the stream
 * address). On the main thread the listener then gets onInfo with the statistics; when they can't
 * be had it first gets onError (RESULT_CONNECTION_FAILED with the stream address when its server
 * can't be reached, RESULT_UNREADABLE_PAGE with the page when it can't be read) and then onInfo
 * with ListenerStats.empty(), so the screen still shows the item. A cancelled task reports nothing.
 */
public class MetadataTask extends AsyncTask<String, Void, ListenerStats> implements Cancellable {

    private static final int TIMEOUT_MILLIS = 10000;

    private final ListenerStatsDownloader.DownloadListener listener;
    private String errorText;
    private int errorCode;

    public MetadataTask(ListenerStatsDownloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        // Extra arguments are ignored; no argument, or an address without a host, counts as a
        // connection failure.
        String streamUri = uris.length > 0 ? uris[0] : null;
        String pageUrl = ListenerStatsDownloader.getStatusPageUrl(streamUri);
        if (pageUrl == null) {
            return fail(streamUri, ListenerStatsDownloader.RESULT_CONNECTION_FAILED);
        }
        String html;
        HttpURLConnection connection = null;
        try {
            // The address keeps the stream's scheme, so a non-HTTP scheme makes this cast throw
            // ClassCastException, caught below as a connection failure.
            connection = (HttpURLConnection) new URL(pageUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers answer the status page only to browser-like agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Only 200 is accepted; any other status, including another 2xx, is a connection
            // failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(streamUri, ListenerStatsDownloader.RESULT_CONNECTION_FAILED);
            }
            html = read(connection.getInputStream());
        } catch (IOException | RuntimeException e) {
            // The finally block still disconnects after this and the earlier return inside the
            // try.
            return fail(streamUri, ListenerStatsDownloader.RESULT_CONNECTION_FAILED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        ListenerStats stats = ListenerStatsDownloader.parse(html);
        return stats != null ? stats : fail(html, ListenerStatsDownloader.RESULT_UNREADABLE_PAGE);
    }

    private ListenerStats fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // AsyncTask makes fields set in doInBackground visible in onPostExecute, which is how
        // errorText and errorCode reach the listener.
        if (listener == null) {
            return;
        }
        if (stats == null) {
            listener.onError(errorText, errorCode);
            stats = ListenerStats.empty();
        }
        listener.onInfo(stats);
    }
}
