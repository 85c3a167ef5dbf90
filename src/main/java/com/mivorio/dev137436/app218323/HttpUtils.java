/*
 * Opens checked HTTP connections and streams response bodies to files, for FileDownloader. A
 * caller first calls openConnection, which sends the request and rejects non-2xx answers, may then
 * test the media type with hasUnacceptableContentType, and finally passes the connection to
 * download, which writes the body, reports progress through DownloadCallback and always
 * disconnects the connection.
 */
package com.mivorio.dev137436.app218323;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP helpers for FileDownloader. */
public final class HttpUtils {

    /** Told of each block written by download; onProgress returning true stops the download. */
    public interface DownloadCallback {
        /** Bytes written so far; returns true to cancel. */
        boolean onProgress(long progressBytes);

        /** Size of the block just written. */
        void onBytesWritten(long byteCount);
    }

    private HttpUtils() {
    }

    /**
     * Opens an HTTP(S) connection with the given Accept header, extra request headers (may be null)
     * and timeouts in milliseconds, and checks the answer: anything but a 2xx status is an
     * IOException naming the status. Never returns null.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        // The URL's own protocol handler decides the connection type, so a file: or ftp: address
        // is rejected here rather than failing at the cast.
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Set after Accept, so a caller's Accept entry in headers replaces the accept
                // argument.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request, so every header and timeout must be set before this
        // line; a 304 and a 404 both end in the IOException.
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            String message = "HTTP " + status + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the answer's media type (parameters left off) is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "Audio/MPEG; charset=binary" becomes "audio/mpeg"; a missing header above
        // counts as acceptable, as does an empty collection.
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptableTypes) {
            if (type != null && type.trim().toLowerCase(Locale.ROOT).equals(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the answer's body into target. Returns true when the whole body was written; false
     * when the callback cancelled. A cancelled or failed download deletes the partial file, so a
     * file found at the target is always complete.
     */
    public static boolean download(HttpURLConnection connection, File target, DownloadCallback callback) throws IOException {
        boolean complete = false;
        // Resources close before the finally block runs, so the output file is already closed when
        // a partial file is deleted.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long written = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (callback != null) {
                    callback.onBytesWritten(count);
                    // With reads that fill the 8192-byte buffer, a 20000-byte body reports 8192,
                    // 16384 and 20000; returning true leaves complete false, so the file is
                    // removed.
                    if (callback.onProgress(written)) {
                        return false;
                    }
                }
            }
            complete = true;
            return true;
        } finally {
            // The connection is always released here, so it cannot be read again after download
            // returns or throws.
            connection.disconnect();
            if (!complete) {
                target.delete();
            }
        }
    }
}
