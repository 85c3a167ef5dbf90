/*
 * Builds the status page address for a stream and turns that page's text into a ListenerStats;
 * MetadataTask fetches the page in between and reports the two result codes to a DownloadListener.
 */
package com.mivorio.dev137436.app218323;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reads the status page of a SHOUTCAST-style stream server ("7.html" at the server root). Its body
 * is one comma-separated line: current listeners, status, peak, max, unique listeners, bitrate,
 * song title (the title may itself hold commas).
 */
public final class ListenerStatsDownloader {

    /** Result code: the server could not be reached or did not answer with a page. */
    public static final int RESULT_CONNECTION_FAILED = -1;
    /** Result code: the page came back but could not be read as statistics. */
    public static final int RESULT_UNREADABLE_PAGE = -3;

    public interface DownloadListener {
        void onInfo(ListenerStats stats);

        /**
         * text is the unreadable page (RESULT_UNREADABLE_PAGE) or the stream address whose server
         * failed (RESULT_CONNECTION_FAILED).
         */
        void onError(String text, int result);
    }

    private ListenerStatsDownloader() {
    }

    /** "http://host:8000/stream" gives "http://host:8000/7.html"; null for an address without a host. */
    public static String getStatusPageUrl(String streamUri) {
        try {
            URI uri = new URI(streamUri);
            // Relative or opaque addresses such as "stream/live" or "mailto:x" have no host and
            // give null.
            if (uri.getHost() == null || uri.getScheme() == null) {
                return null;
            }
            // Port -1 (none given) is left out of the result, and the stream's path, query and
            // fragment are all dropped.
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), "/7.html", null, null).toString();
        } catch (URISyntaxException | NullPointerException e) {
            return null;
        }
    }

    /** The statistics in a status page, or null when the page does not hold them. */
    public static ListenerStats parse(String html) {
        if (html == null) {
            return null;
        }
        String text = html;
        // The tag search ignores case; a page without <body> is parsed whole, and one without
        // </body> keeps everything after <body>.
        int body = text.toLowerCase().indexOf("<body>");
        if (body >= 0) {
            text = text.substring(body + "<body>".length());
            int end = text.toLowerCase().indexOf("</body>");
            if (end >= 0) {
                text = text.substring(0, end);
            }
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives the title "A,
        // B".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
