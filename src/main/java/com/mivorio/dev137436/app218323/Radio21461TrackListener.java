/*
 * Passes ListenerStatsDownloader callbacks for one AudioItem on to the Radio21461 activity. A
 * result goes to showTrackInfo with that item, and for some failures the page text is kept in
 * lastBadHtml.
 */
package com.mivorio.dev137436.app218323;

/**
 * Receives the result of a metadata lookup for one item and passes it to the activity.
 */
final class Radio21461TrackListener implements ListenerStatsDownloader.DownloadListener
{
    final Radio21461 radio;
    final AudioItem item;

    Radio21461TrackListener(final Radio21461 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfo(final ListenerStats stats)
    {
        // Passes the item captured at construction, not whichever track is current when the result
        // arrives.
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(final String lastBadHtml, final int resultCode)
    {
        switch (resultCode)
        {
            default: {
                break;
            }
            // Only these two result codes store the HTML on the activity; every other code is
            // ignored.
            case ListenerStatsDownloader.RESULT_CONNECTION_FAILED:
            case ListenerStatsDownloader.RESULT_UNREADABLE_PAGE: {
                this.radio.lastBadHtml = lastBadHtml;
            }
        }
    }
}
